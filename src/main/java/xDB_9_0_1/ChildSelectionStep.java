package xDB_9_0_1;

/**
 * child::prefix:*: the child elements of the context node in one namespace.
 */
public class ChildSelectionStep extends ChildIteratorStep {

    public ChildSelectionStep(String namespaceUri) throws QueryException {
        super(PRINCIPAL, namespaceUri, null);
    }
}
