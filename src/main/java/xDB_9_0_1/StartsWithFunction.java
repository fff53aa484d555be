/*
 * Implements a two- or three-argument XQuery prefix test, where the optional third argument
 * selects a collation. compute treats a missing argument as an empty string, returns true for an
 * empty prefix and false for an empty subject. Otherwise it uses String.startsWith when no
 * collation applies, or the collator's result when one does.
 */
package xDB_9_0_1;

public class StartsWithFunction extends FunctionCallExpr {
    private static final SequenceType[] signatures = new SequenceType[] { SequenceType.ofSchemaTypeCardinality((short)318, (short)3), SequenceType.ofSchemaTypeCardinality((short)318, (short)3), SequenceType.ofSchemaType((short)318) };


    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }


    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        String s1 = (args[0] == null) ? "" : args[0].asString();
        String s2 = (args[1] == null) ? "" : args[1].asString();

        // Checked first, so two empty strings give true: ("", "") is true while ("", "a") is
        // false.
        if (s2.length() == 0) {
            return BooleanValue.of(true);
        }
        if (s1.length() == 0) {
            return BooleanValue.of(false);
        }

        StringCollation collator = XQueryCasts.collation(info, (args.length == 3) ? args[2] : null, context);

        if (collator == null) {
            boolean result = s1.startsWith(s2);
            return BooleanValue.of(result);
        }
        return BooleanValue.of(collator.isGreater(s1, s2));
    }


    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short)301);
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }


    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same three-entry array is returned whatever argc is.
        return signatures;
    }
}
