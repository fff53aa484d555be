package com.minetra.dom.interfaces;

import org.w3c.dom.Node;

/**
 * <p> Interface for functions that can be applied to XML nodes.</p>
 *
 * <p> This class includes definition of Functions for doing complicated actions in
 * a single traversal of nodes. Functions should be used with Minetra specific
 * methods MinetraNodeIf#apply</p>
 *
 * @see MinetraNodeIf
 */
public interface MinetraFunctionIf
{
	/**
	 * <p> The method to check if this function is done.
	 * For instance some Functions count children nodes. In this case, when the function encounters
	 * the first child, and finds out that parent has more than X children, isDone returns true,
	 * and the traversal stops.</p>
	 *
	 * @return true when no more nodes need to be processed.
	 */
	public boolean isDone(Node n);

	/**
	 * <p> Test if a particular node is supposed to be processed.</p>
	 *
	 * <p> The typical test is to only process Element Nodes in the document,
	 * which is done by checking if the node NodeType is ELEMENT</p>
	 *
	 * @return true when a node needs to be processed.
	 */
	public boolean test(Node n);

	/**
	 * <p> Do action with n that goes your way.</p>
	 */
	public void process(Node n);
}
