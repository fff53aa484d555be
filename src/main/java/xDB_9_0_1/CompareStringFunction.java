package xDB_9_0_1;

/**
 * fn:compare: -1, 0 or 1 as the first string sorts before, equal to or after the second under the collation.
 */
public class CompareStringFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 318) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // An empty argument gives the empty sequence before compute is reached.
        String s1 = args[0].asString();
        String s2 = args[1].asString();
        StringCollation collator = XQueryCasts.collation(info, (args.length == 3) ? args[2] : null, context);
        int cmp = (collator == null) ? s1.compareTo(s2) : collator.compare(s1, s2);
        return new IntegerValue(cmp < 0 ? -1 : (cmp > 0 ? 1 : 0));
    }

    @Override
    public boolean acceptsNullArgs() {
        return true;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
