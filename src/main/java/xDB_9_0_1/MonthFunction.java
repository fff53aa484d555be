/*
 * One-argument function that returns the month component of its date/time argument as an integer
 * value. Its argument and result types are declared through SequenceType schema-type and
 * cardinality codes.
 */
package xDB_9_0_1;

public class MonthFunction extends FunctionCallExpr
{
    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args)
    {
        // args[0] exists because acceptsArgCount admits exactly one argument.
        DateTimeKey dateTime = args[0].asDateTime();
        return new IntegerValue(dateTime.getMonth());
    }

    private static final SequenceType[] signatures = new SequenceType[]{
            SequenceType.ofSchemaTypeCardinality((short) 337, (short) 3),
    };

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc)
    {
        // The same one-entry signature array is returned whatever argc is.
        return signatures;
    }
}
