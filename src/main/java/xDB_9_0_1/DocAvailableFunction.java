package xDB_9_0_1;

/**
 * fn:doc-available: whether fn:doc would return a document for the URI.
 */
public class DocAvailableFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return BooleanValue.of(false);
        }
        // Resolved the way fn:doc resolves it; any failure means the document is not available.
        try {
            return BooleanValue.of(DocFunction.resolveUri(args[0].asString(), context, info, true) != null);
        } catch (RuntimeException e) {
            return BooleanValue.of(false);
        }
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
