package xDB_9_0_1;

/**
 * child::*: the child elements of the context node, whatever their name.
 */
public class ChildFilterStep extends ChildIteratorStep {

    public ChildFilterStep() throws QueryException {
        super(PRINCIPAL, null, null);
    }
}
