package xDB_9_0_1;

/**
 * child::name: the child elements of the context node with the given expanded name.
 */
public class ChildAxisStep extends ChildIteratorStep {

    public ChildAxisStep(NameTest name) throws QueryException {
        super(PRINCIPAL, name.getNamespaceUri(), name.getLocalPart());
    }
}
