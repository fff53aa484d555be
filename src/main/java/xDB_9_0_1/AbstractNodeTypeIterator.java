package xDB_9_0_1;

/**
 * Base of the node sets that walk an axis and keep the nodes of one node type. The type is a DOM
 * node type (1 element, 3 text, 7 processing instruction, 8 comment, ...), or the kind of step
 * the subclass takes.
 */
public abstract class AbstractNodeTypeIterator extends AbstractNodeSet {

    /** The node type (or step kind) this iterator selects. */
    public short nodeType;

    public AbstractNodeTypeIterator(short nodeType) throws QueryException {
        this.nodeType = nodeType;
    }
}
