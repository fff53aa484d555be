package xDB_9_0_1;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;

public class TraversalFactory implements DocumentTraversal {
    /**
     * A null root is rejected with NOT_SUPPORTED_ERR. Any other root is cast to StoredNode, so a node
     * of another DOM implementation throws ClassCastException.
     */
    public NodeIteratorImpl createNodeIterator(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
        if (root == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Creating a NodeIterator with root node null is not allowed");
        }
        return new NodeIteratorImpl((StoredNode) root, whatToShow, filter, entityReferenceExpansion);
    }

    public DomTreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
        if (root == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Creating a TreeWalker with root node null is not allowed");
        }
        return new DomTreeWalker((StoredNode) root, whatToShow, filter, entityReferenceExpansion);
    }
}
