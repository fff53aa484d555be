package xDB_9_0_1;

/**
 * fn:name: the name of a node as written, with its prefix.
 */
public class NameFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofNodeType((short) 502, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // Elements, attributes and processing instructions have a name; other nodes and the
        // empty sequence give "".
        if (args[0] == null) {
            return new StringAtomicValue("");
        }
        StoredNode node = args[0].getNode();
        switch (node.getNodeType()) {
            case 1:
            case 2:
            case 7:
                return new StringAtomicValue(node.getNodeName());
            default:
                return new StringAtomicValue("");
        }
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
