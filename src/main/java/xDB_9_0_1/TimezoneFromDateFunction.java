/*
 * One-argument function that returns the timezone of its argument as a dayTimeDuration, or null
 * when the value has no timezone; argument and result are both declared with cardinality 3.
 */
package xDB_9_0_1;

/**
 * fn:timezone-from-date: the timezone of a date as a dayTimeDuration.
 */
public class TimezoneFromDateFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 339, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // A date without a timezone gives the empty sequence.
        DateTimeValue date = args[0].asDateTimeValue();
        if (!date.hasTimezone()) {
            return null;
        }
        int offset = date.getTimezoneOffset();
        // Dividing by 60 splits the offset into hours and a remainder: 330 gives 5 and 30, and -90
        // gives -1 and -30, because Java integer division and remainder keep the sign.
        return new DayTimeDuration(0, offset / 60, offset % 60, 0, 0);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 346, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
