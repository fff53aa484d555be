/*
 * Extracts the months part of its only argument: compute converts it with asYearMonthDuration and
 * wraps getMonth in an IntegerValue, while acceptsArgCount rejects any count but one.
 */
package xDB_9_0_1;

public class MonthsFromDurationFunction extends FunctionCallExpr {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    /**
     * Returns the month part of the single year-month duration argument as an integer.
     */
    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        YearMonthDuration v = args[0].asYearMonthDuration();
        return new IntegerValue(v.getMonth());
    }

    private final static SequenceType[] argumentTypes = { SequenceType.ofSchemaTypeCardinality((short) 336, (short) 3) };

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The same static array serves every argc, so callers must not modify it.
        return argumentTypes;
    }
}
