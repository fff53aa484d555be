package xDB_9_0_1;

/**
 * fn:default-collation: the URI of the default collation of the query.
 */
public class DefaultCollationFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = {  };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // A query without its own default collation uses the Unicode code point collation.
        StringCollation collation = context.getEvalState().getDefaultCollation();
        return new StringAtomicValue(collation == null ? CodepointCollations.CODEPOINT_URI : CollationRegistry.uriOf(collation));
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
