/*
 * Builds a node set of the context node's preceding siblings, in document order from the parent's
 * first child up to the node just before the context node. getNodeForBoolean moves to the first
 * sibling and sets cachedIndex to the count. getLastNode then steps forward with getNextSibling
 * until it reaches the context node. getSize counts by walking back with getPreviousSibling and
 * caches the count in size.
 */
package xDB_9_0_1;

public class PrecedingSiblingIterator extends AbstractNodeSet {

    public PrecedingSiblingIterator () throws QueryException {
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean () throws QueryException {

        cachedIndex = 0;

        // Node types 2, 302, 301 and 202, and the root node itself, give an empty set here.
        if (contextNode.getNodeType() == 2) {
            cachedNode = null;
        }
        else if (contextNode.getNodeType() == 302) {
            cachedNode = null;
        }
        else if (contextNode.getNodeType() == 301) {
            cachedNode = null;
        }
        else if (contextNode.getNodeType() == 202) {
            cachedNode = null;
        }
        else if (contextNode.equals(rootNode)) {
            cachedNode = null;
        }
        else {
            cachedNode = (XmlNode) contextNode.getParentWithinRoot(rootNode).getFirstChild();

            // A context node that is its parent's first child has no preceding siblings.
            if (contextNode.equals(cachedNode)) {
                cachedNode = null;
            }
            else {
                // Example: for the third child, getSize gives 2, so cachedIndex starts at 2 and
                // drops to 1 after one step.
                cachedIndex = getSize();
            }
        }

        return cachedNode;
    }

    @Override
    public XmlNode getLastNode () throws QueryException {
        // Precondition: cachedNode must be non-null, that is, the previous call must have returned
        // a node.
        cachedNode = (XmlNode) cachedNode.getNextSibling();

        if (contextNode.equals(cachedNode)) {
            cachedNode = null;
        }
        else {
            cachedIndex--;
        }

        return cachedNode;
    }

    @Override
    public int getSize () throws QueryException {
        // A size of -1 means not yet counted, and the first count is kept for later calls.
        if (size != -1) {
            return size;
        }
        else {
            size = 0;
        }

        if (contextNode.getNodeType() == 2) {
            return size;
        }
        else if (contextNode.getNodeType() == 302) {
            return size;
        }
        else if (contextNode.getNodeType() == 301) {
            return size;
        }
        else if (contextNode.getNodeType() == 202) {
            return size;
        }
        else if (contextNode.equals(rootNode)) {
            return size;
        }

        XmlNode cNode = (XmlNode) contextNode.getPreviousSibling();
        while (cNode != null) {
            size++;
            cNode = (XmlNode) cNode.getPreviousSibling();
        }
        return size;
    }

    /**
     * Create a fresh copy of this node set (with a position before the first node).
     */
    @Override
    public AbstractNodeSet copyNodeSet () throws QueryException {
        return new PrecedingSiblingIterator();
    }
}
