package xDB_9_0_1;

/**
 * fn:base-uri: the base URI of a node.
 */
public class DynamicBaseUriFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofNodeType((short) 502, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // The base URI property of the node, or the empty sequence when it has none.
        String base = args[0].getNode().getBaseURI();
        return base == null ? null : new AnyUriValue(base);
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 331, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
