package com.minetra.dom.interfaces;

/**
 * <p> An MinetraPointIf represents a point within a document. </p>
 *
 * <p> A point consists of a node and an index into this node. The
 * node is a container node, or a text node. The index is then the
 * offset into the text node or the index-th child node of the
 * container node. </p>
 *
 * @see MinetraLocationIf
 */
public interface MinetraPointIf
{
	/**
	 * @return the node of this point.
	 */
	public MinetraNodeIf getContainerNode();

	/**
	 * @return the index into the node.
	 */
	public int getIndex();
}
