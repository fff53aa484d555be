/*
 * Evaluates a two- or three-argument string test. An empty second argument gives true; otherwise
 * an empty first gives false. The remaining cases go to a plain substring search, or to a collator
 * call when a collation is resolved.
 */
package xDB_9_0_1;

/**
 * Supports the fn:contains function.
 */ 
public class ContainsFunction extends FunctionCallExpr {

    private static final SequenceType[] ARGUMENT_TYPES = new SequenceType[] {
        SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), // 0
        SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), // 1
        SequenceType.ofSchemaType((short) 318), // 2
    };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info,XQueryContext context,Item[] args) {
        // A null argument is read as the empty string, so a null second argument takes the true
        // branch.
        String s1 = args[0] == null ? "" : args[0].asString();
        String s2 = args[1] == null ? "" : args[1].asString();
        if (s2.length() == 0)
            return BooleanValue.of(true);
        if (s1.length() == 0)
            return BooleanValue.of(false);
        StringCollation collator = XQueryCasts.collation(info,args.length == 3 ? args[2] : null,context);
        // With no collation, the test is an exact substring search. For example, "abc" and "bc"
        // give index 1, so the result is true.
        if (collator == null) 
            return BooleanValue.of(s1.indexOf(s2) != -1);
        return BooleanValue.of(collator.isLess(s1, s2));
    }

    public SequenceType getSignature() {
        return SequenceType.BOOLEAN_ONE;
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    @Override
    public SequenceType[] getArgumentTypes(int nargs) {
        return ARGUMENT_TYPES;
    }
}
