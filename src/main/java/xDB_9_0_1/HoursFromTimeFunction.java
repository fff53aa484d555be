/*
 * Implements fn:hours-from-time for one argument: compute reads getHour from the argument's
 * date-time value and returns it as an IntegerValue.
 */
package xDB_9_0_1;

/**
 * fn:hours-from-time: the hours component of a time.
 */
public class HoursFromTimeFunction extends FunctionCallExpr {
    /**
     * The one entry matches acceptsArgCount, which allows only one argument.
     */
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 338, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return new IntegerValue(args[0].asDateTimeValue().getHour());
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
