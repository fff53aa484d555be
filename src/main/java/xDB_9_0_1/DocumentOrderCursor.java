package xDB_9_0_1;

/**
 * Walks the nodes after the context node in document order, skipping its own descendants and
 * staying within rootNode.
 */
public class DocumentOrderCursor extends AbstractNodeSet {

	/**
	 * Initializes the cursor
     */
	public DocumentOrderCursor() throws QueryException {
		super();
	}

	/**
	 * Returns the first node in this node set by first moving the cursor to
	 * this node
	 * 
	 * @return the first node in this node set
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException {

		// Restarts the cursor at the first node.
		return this.getNodeForBoolean();
	}

    /**
	 * Gets next from contextNode
	 * 
	 * @return the first node next to the context node
	 */
	private XmlNode findFirstNode() throws QueryException {

		XmlNode cNode = contextNode;

		if (cNode.equals(rootNode)) {
			return null;
		}
		else {
			// Some node types first move to a related node, so the walk starts after that node
			// instead.
			if (contextNode.getNodeType() == 301) {
				cNode = contextNode.getOwnerNode();

			} else if (cNode.getNodeType() == 302) {
				cNode = contextNode.getStartLocation().getOwnerNode();

			} else if (cNode.getNodeType() == 2) {
				// Place the cNode at the element that 'owns' the attribute
				cNode = ((StoredAttribute) cNode).getOwnerElement();

			} else if (cNode.getNodeType() == 202) {
				// Move to the parent node
				cNode = (XmlNode)cNode.getParentNode();
			}
		}

		while (!cNode.equals(rootNode)) {

			if (cNode.getNextSibling() != null) {
				// Then this node is not the last descendent
				return (XmlNode) cNode.getNextSibling();
			}
			else {
				// For easy traversal, use parent. But only within the Root
				cNode = cNode.getParentWithinRoot(rootNode);
			}
		}
		return null;
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		// Find the node
		cachedIndex = 0;
		cachedNode = this.findFirstNode();
		if (cachedNode != null) {
			cachedIndex++;
		}

		return cachedNode;
	}

	@Override
	public XmlNode getLastNode() throws QueryException {
		// Steps one node forward from cachedNode, which must be non-null, so a first node must
		// already have been found.
		cachedNode = this.nextNode(cachedNode);

		if (cachedNode != null) {
			cachedIndex++;
		}
		return cachedNode;
	}


	/**
	 * Counts the nodes by walking the cursor through all of them,
	 * so for big documents this takes a lot of time.
	 */
	@Override
	public int getSize() throws QueryException {
		// -1 means the size has not been counted yet. Counting leaves cachedNode and cachedIndex
		// unchanged.
		if (size != -1) {
			return size;
		}

		XmlNode cNode;
		size = 0;
		cNode = this.findFirstNode();
		while (cNode != null) {
			size++;
			cNode = this.nextNode(cNode);
		}
		return size;
	}

    /**
	 * Always try to go downwards; only move up when at the end of the range.
	 */
	private XmlNode nextNode(XmlNode aNode) throws QueryException {

		// Goes to children first. Otherwise it takes the next sibling of the node or of its
		// nearest ancestor below rootNode.
		if (aNode.hasChildNodes()) {
			return (XmlNode) aNode.getFirstChild();
		}

		while (!aNode.equals(rootNode)) {

			if (aNode.getNextSibling() != null) {
				// Then this node is not the absolute last descendent but a descendant
				return (XmlNode) aNode.getNextSibling();
			}
			else {
				// Move up to the parent, staying within the root
				aNode = aNode.getParentWithinRoot(rootNode);
			}
		}
		return null;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		return new DocumentOrderCursor();
	}
}
