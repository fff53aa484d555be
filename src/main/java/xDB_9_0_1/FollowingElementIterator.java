package xDB_9_0_1;

/**
 * FollowingElementIterator: 
 * get all elements following a node
 * 
 */
public class FollowingElementIterator extends AbstractNodeSet {
    /**
     * Default constructor
     * @exception QueryException if an error occurs
     */
    public FollowingElementIterator() throws QueryException {
        super();
    }
    /**
     * get first node
     * @return the node
     * @exception QueryException if an error occurs
     */
    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }
    /**
     * get anchor node for this algorithm
     * @return the anchor
     */
    private XmlNode getStartNode() throws QueryException {
        // Yields the first node after the context in document order, skipping the context's own
        // descendants. Returns null when the context is the root itself.
        XmlNode cNode = contextNode;
        if (cNode.equals(rootNode)) {
            return null;
        }
        
        // Node types 301, 302, 2 and 202 are first replaced by their owner, start-location owner,
        // parent element or parent node.
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwnerNode();
        } else if (cNode.getNodeType() == 302) {
            cNode = contextNode.getStartLocation().getOwnerNode();
        } else if (cNode.getNodeType() == 2) {
            cNode = ((StoredAttribute) cNode).getOwnerElement();
        } else if (cNode.getNodeType() == 202) {
            cNode = (XmlNode) cNode.getParentNode();
        }
        
        // upward iteration:
        for (; !cNode.equals(rootNode); cNode = cNode.getParentWithinRoot(rootNode)) {
            if (cNode.getNextSibling() != null) {
                return (XmlNode) cNode.getNextSibling();
            }
        }
        return null;
    }
    /**
     * get first node
     * @return the first node
     * @exception QueryException if an error occurs
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // Resets the position and returns the first type-1 node, which then has index 1.
        cachedIndex = 0;
        cachedNode = getStartNode();
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == 1) {
                cachedIndex++;
                break;
            } else {
                cachedNode = nextNode(cachedNode);
            }
        }
        return cachedNode;
    }
    /**
     * get next node
     * @return the next node
     * @exception QueryException if an error occurs
     */
    @Override
    public XmlNode getLastNode() throws QueryException {
        // Continues from cachedNode, so getFirstNode or getNodeForBoolean must have set it to a
        // non-null node first.
        cachedNode = nextNode(cachedNode);
        
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == 1) {
                cachedIndex++;
                break;
            } else {
                cachedNode = nextNode(cachedNode);
            }
        }
        return cachedNode;
    }
    /**
     * get number of nodes for this axis
     * @return the size
     */
    @Override
    public int getSize() throws QueryException {
        // size is -1 until computed. Counts type-1 nodes in a separate walk that leaves cachedNode
        // and cachedIndex untouched.
        if (size != -1) {
            return size;
        }
        
        // else do work:
        size = 0;
        XmlNode cNode = getStartNode();
        while (cNode != null) {
            if (cNode.getNodeType() == 1) {
                size++;
            }
            cNode = nextNode(cNode);
        }
        return size;
    }
    /**
     * get next
     * @param aNode  current
     * @return       next in scope
     * @exception QueryException if an error occurs
     */
    private XmlNode nextNode(XmlNode aNode) throws QueryException {
        // downward:
        if (aNode.hasChildNodes()) {
            return (XmlNode) aNode.getFirstChild();
        }
        
        // upward:
        for (; !aNode.equals(rootNode); aNode = aNode.getParentWithinRoot(rootNode)) {
            if (aNode.getNextSibling() != null) {
                return (XmlNode) aNode.getNextSibling();
            }
        }
        return null;
    }
    /**
     * return a simple copy of itself
     * @return the copy
     * @exception QueryException if an error occurs
     */
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // Returns a fresh iterator; no position or context is carried over.
        return new FollowingElementIterator();
    }
}
