package xDB_9_0_1;

public class MonthFunction2 extends TypedFunctionBase {

    public boolean acceptsArity(int nargs) {
        return nargs == 1;
    }

    /**
     * Returns the month part of the single year-month duration argument as an integer.
     */
    @Override
    public Item evaluate(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        YearMonthDuration v = args[0].getYearMonthDuration();
        return new IntegerValue(v.getMonth());
    }

    private final static SequenceType[] argumentTypes = { SequenceType.ofSchemaTypeCardinality((short) 336, (short) 3) };

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argumentTypes;
    }
}
