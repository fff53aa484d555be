package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

/**
 * NodeSet of the element nodes that precede the context node within the root node,
 * in document order, leaving out the ancestors of the context node.
 */
public class PrecedingElementIterator extends AbstractNodeSet {
	/**
	 * Ancestors of the start node, outermost first. firstMatch builds this stack and nextMatch
	 * continues reading it through stackIterator.
	 */
	private transient Vector nodeStack;
	private transient Iterator stackIterator;
	/**
	 * Reaching this ancestor ends the walk under the previous one. nextMatch is only valid after
	 * firstMatch has set it.
	 */
	private transient XmlNode lastAncestor;


	public PrecedingElementIterator()
		throws QueryException {
	}

	@Override
	public XmlNode getFirstNode()
		throws QueryException {
		return getNodeForBoolean();
	}

	// Positions iterator 'thisIterator' at nearest match
	@Override
	public XmlNode getNodeForBoolean()
		throws QueryException {
		if (contextNode.equals(rootNode)) {
			cachedNode = null;
			return cachedNode;
		}

		XmlNode sentinel;
		// For these node types the preceding nodes are measured from the node that owns or
		// contains the context node.
		if (contextNode.getNodeType() == 301)
			sentinel = contextNode.getOwnerNode();
		else if (contextNode.getNodeType() == 302)
			sentinel = contextNode.getStartLocation().getOwnerNode();
		else if (contextNode.getNodeType() == 2)
			sentinel = ((StoredAttribute) contextNode).getOwnerElement();
		else if (contextNode.getNodeType() == 202)
			sentinel = (XmlNode) contextNode.getParentNode();
		else
			sentinel = contextNode;
		// Checking of limits doesn't need to be done,
		// because the ancestors are inherently limited by rootNode

		// If the highest ancestor is rootNode, then there are no nodes to return
		if (sentinel.equals(rootNode)) {
			cachedNode = null;
			return cachedNode;
		}

		/*
		   Gather all ancestors, and move across the whole document in document order.
		   For every ancestor, go across all children (between childNode and rootNode), and test for an element.
		   But: don't go across the children of an ancestor, because such a child is itself also an ancestor.
		 */
		cachedNode = sentinel;
		nodeStack = new Vector();
		while (cachedNode != null) {
			// Inserting at index 0 leaves the outermost node first. For c under b under a, the
			// stack is a, b, c.
			nodeStack.insertElementAt(cachedNode, 0);
			cachedNode = cachedNode.getParentWithinRoot(rootNode);
		}
		cachedIndex = 0;
		stackIterator = nodeStack.iterator();
		if (stackIterator.hasNext())
			cachedNode = (XmlNode) stackIterator.next();
		while (stackIterator.hasNext()) {
			lastAncestor = (XmlNode) stackIterator.next();
			// Walks from the first child of the previous ancestor up to the next ancestor. The
			// ancestors themselves are never tested.
			cachedNode = (XmlNode) cachedNode.getFirstChild();
			while (!lastAncestor.equals(cachedNode)) {
				if (cachedNode.getNodeType() == 1) {
					// cachedIndex starts at the total count and is decremented for each later
					// match.
					cachedIndex = getSize();
					return cachedNode;
				}
				cachedNode = nextNode(cachedNode);
			}
			cachedNode = lastAncestor;
		} // end for ancestor loop
		cachedNode = null;
		return cachedNode;
	} // end >>>firstMatch<<<

	// Move the 'thisIterator' one node ahead, and return the new node it points to
	@Override
	public XmlNode getLastNode()
		throws QueryException {
		// Resumes after the last node returned. It finishes the current ancestor first, then the
		// remaining ancestors.
		cachedNode = nextNode(cachedNode);
		while (!lastAncestor.equals(cachedNode)) {
			if (cachedNode.getNodeType() == 1) {
				cachedIndex--;
				return cachedNode;
			}
			cachedNode = nextNode(cachedNode);
		} // end while within last ancestor
		cachedNode = lastAncestor;
		while (stackIterator.hasNext()) {
			lastAncestor = (XmlNode) stackIterator.next();
			cachedNode = (XmlNode) cachedNode.getFirstChild();
			while (!lastAncestor.equals(cachedNode)) {
				if (cachedNode.getNodeType() == 1) {
					cachedIndex--;
					return cachedNode;
				}
				cachedNode = nextNode(cachedNode);
			}
			cachedNode = lastAncestor;
		} // end for ancestor loop
		cachedNode = null;
		return cachedNode;
	} // end >>>nextMatch<<<

	// Calculate the number of element nodes
	@Override
	public int getSize()
		throws QueryException {
		// Cached version?
		if (size != -1)
			return size;

		// Check if context node is equal to rootNode: if so, there's nothing preceding it
		if (contextNode.equals(rootNode)) {
			size = 0;
			return size;
		}

		size = 0;
		XmlNode s;
		if (contextNode.getNodeType() == 301)
			s = contextNode.getOwnerNode();
		else if (contextNode.getNodeType() == 302)
			s = contextNode.getStartLocation().getOwnerNode();
		else if (contextNode.getNodeType() == 2)
			s = ((StoredAttribute) contextNode).getOwnerElement();
		else if (contextNode.getNodeType() == 202)
			s = (XmlNode) contextNode.getParentNode();
		else
			s = contextNode;

		// If the highest ancestor is rootNode, then there are no nodes to return
		if (s.equals(rootNode)) {
			size = 0;
			return size;
		}

		// Same walk as firstMatch, but counting matches. Local variables keep it from disturbing
		// the iterator state while firstMatch calls it mid-walk.
		XmlNode cNode = s;
		Vector ancestors = new Vector();
		while (cNode != null) {
			ancestors.insertElementAt(cNode, 0);
			cNode = cNode.getParentWithinRoot(rootNode);
		}
		Iterator ancestorIterator = ancestors.iterator();
		if (ancestorIterator.hasNext())
			cNode = (XmlNode) ancestorIterator.next();
		while (ancestorIterator.hasNext()) {
			XmlNode cSentinel = (XmlNode) ancestorIterator.next();
			cNode = (XmlNode) cNode.getFirstChild();
			while (!cSentinel.equals(cNode)) {
				if (cNode.getNodeType() == 1)
					size++;
				cNode = nextNode(cNode);
			} // end while within an ancestor
			cNode = cSentinel;
		} // end iterate over stack of ancestors
		return size;
	} // end >>>getSize<<<

	// Finds the next node up from a start node, up to rootNode
	// Can't just go to next sibling because range does not necessarily cover full subtree
	private XmlNode nextNode(XmlNode aNode)
		throws QueryException {
		// Return first child if it exists
		if (aNode.hasChildNodes())
			return (XmlNode) aNode.getFirstChild();

		// Else, find a next sibling
		while (!aNode.equals(rootNode)) {
			if (aNode.getNextSibling() != null)
				return (XmlNode) aNode.getNextSibling();
			// Climbing stops at rootNode, so the walk stays inside the root's subtree.
			aNode = aNode.getParentWithinRoot(rootNode);
		}
		return null;
	} // end >>>nextNode<<<

	@Override
	public AbstractNodeSet copyNodeSet()
		throws QueryException {
		// Carries no state; the next firstMatch rebuilds the walk.
		return new PrecedingElementIterator();
	}

}
