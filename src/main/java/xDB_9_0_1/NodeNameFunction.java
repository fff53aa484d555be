package xDB_9_0_1;

/**
 * fn:node-name: the expanded name of a node as an xs:QName, or the empty sequence for a node without a name.
 */
public class NodeNameFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofNodeType((short) 502, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        StoredNode node = args[0].getNode();
        switch (node.getNodeType()) {
            case 1:
            case 2: {
                String uri = node.getNamespaceURI();
                return QNameValue.fromUriAndName(uri == null ? "" : uri, node.getNodeName());
            }
            case 7:
                return QNameValue.fromUriAndName("", node.getNodeName());
            default:
                // Documents, text and comment nodes have no name.
                return null;
        }
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 332, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
