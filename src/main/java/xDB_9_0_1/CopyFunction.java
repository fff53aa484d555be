package xDB_9_0_1;

/**
 * fn:copy($node): a deep copy of a node, held in a new temporary document, with its own
 * identity; for a document node the copy is the new document holding copies of its children.
 */
public class CopyFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofNodeType((short) 502, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        Item item = args[0].nextItem();
        if (item == null) {
            return new EmptyNodeIterator(info);
        }
        StoredNode node = item.getNode();
        StoredDocument copyDocument = context.getSession().getTemporaryDOMImplementation().createDocument();
        StoredNode copy;
        if (node.getNodeType() == 9) {
            for (StoredNode child : node.getChildren()) {
                copyDocument.addChild(copyDocument.importNode(child, true));
            }
            copy = copyDocument;
        } else {
            copy = copyDocument.importNodeCopy(node, true, true);
        }
        return ResultFactory.singleton(info, copy);
    }

    public SequenceType getSignature() {
        return SequenceType.ofNodeType((short) 502, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
