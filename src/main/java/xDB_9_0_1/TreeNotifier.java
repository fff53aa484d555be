package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * Receives the progress of a document build, so that errors can be related to the node being
 * built.
 */
public interface TreeNotifier {

    /**
     * A node was built or is being built.
     *
     * @param node      the node, or null for text that is still buffered
     * @param postponed true when the node is not yet in the tree
     */
    public void onNode(Node node, boolean postponed);

    /**
     * The name of an attribute that is being added to the current element.
     */
    public void reportAttributeName(QualifiedName name);
}
