package xDB_9_0_1;

/**
 * child::node(), child::text(), child::comment() and child::processing-instruction(): the
 * children of the context node of one node type (0 for any type).
 */
public class ChildNodeSet extends ChildIteratorStep {

    public ChildNodeSet(short nodeType) throws QueryException {
        super(nodeType, null, null);
    }
}
