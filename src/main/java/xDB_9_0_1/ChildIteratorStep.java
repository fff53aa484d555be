package xDB_9_0_1;

/**
 * A step along the child axis: the children of the context node that pass a node test, in
 * document order.
 */
public class ChildIteratorStep extends StepNodeSet {

    public ChildIteratorStep(short testType, String namespaceUri, String localName) throws QueryException {
        super(CHILD, testType, namespaceUri, localName);
    }
}
