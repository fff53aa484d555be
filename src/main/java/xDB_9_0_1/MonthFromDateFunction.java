/*
 * Returns the month of its single argument as an IntegerValue by reading it through
 * asDateTimeValue; the one-element argument-type array is static and returned for any argc, so
 * callers must not modify it.
 */
package xDB_9_0_1;

/**
 * fn:month-from-date: the month component of a date.
 */
public class MonthFromDateFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 339, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return new IntegerValue(args[0].asDateTimeValue().getMonth());
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
