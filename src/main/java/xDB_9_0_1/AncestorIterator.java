package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

/**
 * For ancestor iteration. This class manages the state of where we are in an iteration.
 */
public class AncestorIterator extends AbstractNodeSet {
	/*
	 * Ancestors, collected outermost first.
	 */
	private transient Vector ancestors;

	private transient Iterator ancestorIterator;

	/**
	 * Create ancestor axis selector.
	 */
	public AncestorIterator() throws QueryException {
	}

	/**
	 * Get the first node in this axis.
	 * @return First node, or null.
	 * @throws QueryException When a dynamic error occurs.
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException {
		return getNodeForBoolean();
	}

	/**
	 * Collect the ancestors and return the first one.
	 *  
	 * @throws QueryException when a dynamic error occurs.
	 * @return First node, or null.
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		ancestors= new Vector();
		XmlNode cNode= null;
		// these node types start from their owner node
		if (contextNode.getNodeType() == 301) {
			cNode= contextNode.getOwnerNode();
		} else if (contextNode.getNodeType() == 302) {
			cNode= contextNode.getStartLocation().getOwnerNode();
		} else {
			// Starting at the parent excludes the context node. For types 301 and 302 the owner
			// node is the first ancestor instead.
			cNode= contextNode.getParentWithinRoot(rootNode);
		}
		while (cNode != null) {
			// Inserting at 0 gives outermost first. For example, for the chain doc > a > b with
			// context b, the list is [doc, a].
			ancestors.insertElementAt(cNode, 0);
			cNode= cNode.getParentWithinRoot(rootNode);

		}
		cachedIndex= 0;
		ancestorIterator= ancestors.iterator();
		if (ancestorIterator.hasNext())
			cachedNode= (XmlNode) ancestorIterator.next();
		if (cachedNode != null)
			cachedIndex= ancestors.size();
		return cachedNode;
	}

	/**
	 * Get the next node.
	 *  
	 * @return Next node, or null if there is none. 
	 * @throws QueryException When a dynamic error occurs.
	 */
	@Override
	public XmlNode getLastNode() throws QueryException {
		// Requires getFirstNode to have run, because ancestorIterator is only set there.
		if (ancestorIterator.hasNext()) {
			cachedNode= (XmlNode) ancestorIterator.next();
			cachedIndex= cachedIndex - 1;
			return cachedNode;
		} else {
			cachedNode= null;
			return cachedNode;
		}
	}

	/**
	 * Axis's set size.
	 * @return int, the resulting size.
	 * @throws QueryException when an error occurs.
	 */
	@Override
	public int getSize() throws QueryException {
		// -1 means not yet counted. The walk starts from the same node as getNodeForBoolean.
		if (size != -1) {
			return size;
		} else {
			size= 0;
			XmlNode cNode= null;
			if (contextNode.getNodeType() == 301) {
				cNode= contextNode.getOwnerNode();
			} else if (contextNode.getNodeType() == 302) {
				cNode= contextNode.getStartLocation().getOwnerNode();
			} else {
				cNode= contextNode.getParentWithinRoot(rootNode);
			}
			while (cNode != null) {
				size++;
				cNode= cNode.getParentWithinRoot(rootNode);
			}
			return size;
		}
	}

	/**
	 * Create another node iterator of the same type to iterate in parallel. 
	 *  
	 * @return {@link AbstractNodeSet}, the new node iterator.
	 * @throws QueryException when a dynamic error occurs.
	 */
	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		// The copy starts with no iteration state.
		return new AncestorIterator();
	}
}
