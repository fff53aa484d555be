/*
 * Iterates the element nodes of the context node's subtree, the context node included, in
 * preorder. getNodeForBoolean restarts at the first element, getLastNode steps to the next one,
 * and cachedNode and cachedIndex carry the cursor between calls.
 */
package xDB_9_0_1;

public class DescendantOrSelfElementIterator extends AbstractNodeSet {
    public DescendantOrSelfElementIterator() throws QueryException {
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // Restarts the cursor. Example: a context element A with children text t and element B
        // yields A here with index 1, then B from getLastNode with index 2, then null.
        this.cachedIndex = 0;
        this.cachedNode = this.contextNode;
        while (this.cachedNode != null) {
            if (this.cachedNode.getNodeType() == 1) {
                this.cachedIndex++;
                break;
            }
            this.cachedNode = nextNode(this.cachedNode);
        }
        return this.cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // Advances from cachedNode, so it must follow a call that returned a non-null node; text
        // and other non-element nodes are skipped.
        this.cachedNode = nextNode(this.cachedNode);
        while (this.cachedNode != null) {
            if (this.cachedNode.getNodeType() == 1) {
                this.cachedIndex++;
                break;
            }
            this.cachedNode = nextNode(this.cachedNode);
        }
        return this.cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        // A size of -1 means not yet counted; after the first count the value is cached, so later
        // calls return the same number.
        if (this.size != -1)
            return this.size;
        this.size = 0;
        XmlNode cNode = this.contextNode;
        while (cNode != null) {
            if (cNode.getNodeType() == 1)
                this.size++;
            cNode = nextNode(cNode);
        }
        return this.size;
    }

    /**
     * Takes one preorder step within the context node's subtree. It returns the first child if
     * there is one; otherwise it climbs through getParentWithinRoot to the nearest following
     * sibling. It returns null on reaching the context node, so the context node's own siblings
     * are never visited.
     */
    private XmlNode nextNode(XmlNode aNode) throws QueryException {
        if (aNode.hasChildNodes())
            return (XmlNode) aNode.getFirstChild();
        while (!aNode.equals(this.contextNode)) {
            if (aNode.getNextSibling() != null)
                return (XmlNode) aNode.getNextSibling();
            aNode = aNode.getParentWithinRoot(this.rootNode);
        }
        return null;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new DescendantOrSelfElementIterator();
    }
}
