/*
 * Computes a boolean from two string arguments and an optional collation. An empty second string
 * gives true, and an empty first string gives false. Otherwise the two strings are compared, using
 * String.endsWith when no collation applies.
 */
package xDB_9_0_1;

public class EndsWithFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = new SequenceType[] {
            SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
            SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3),
            SequenceType.ofSchemaType((short) 318) };

    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2 || nargs == 3);
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // Absent arguments count as empty strings; because the empty-second-string test comes
        // first, two empty strings give true.
        String s1 = (args[0] == null) ? "" : args[0].asString();
        String s2 = (args[1] == null) ? "" : args[1].asString();
        if (s2.length() == 0) {
            return BooleanValue.of(true);
        }
        if (s1.length() == 0) {
            return BooleanValue.of(false);
        }
        StringCollation collator = XQueryCasts.collation(info, (args.length == 3) ? args[2] : null, context);
        if (collator == null) {
            // Example without a collation: "report.xml" and ".xml" give true, comparing chars
            // exactly.
            return BooleanValue.of(s1.endsWith(s2));
        }
        return BooleanValue.of(collator.isLessOrEqual(s1, s2));
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 301);
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same shared array serves every argument count, so callers must not change it.
        return ARG_TYPES;
    }
}
