package xDB_9_0_1;

/**
 * A node of a result that evaluates to an item of a session.
 */
public abstract class BaseNode {

    private final StoredNode node;

    protected BaseNode(StoredNode node) {
        this.node = node;
    }

    public StoredNode getNode() {
        return node;
    }

    /**
     * The item this node stands for in the given session.
     */
    public abstract Item evaluate(AbstractSession session);

    /**
     * The relevance of the node; a node without a score counts fully.
     */
    public double getScore() {
        return 1.0;
    }
}
