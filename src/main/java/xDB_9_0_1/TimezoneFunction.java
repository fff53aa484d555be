/*
 * A one-argument function that returns the timezone of a date-time value as a DayTimeDuration, or
 * null when the value has none.
 */
package xDB_9_0_1;

public class TimezoneFunction extends FunctionCallExpr
{

    private static final SequenceType[] argumentTypes =
    {SequenceType.ofSchemaTypeCardinality((short) 337, (short) 3)};

    public boolean acceptsArgCount(int nargs)
    {
        return nargs == 1;
    }
    
    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args)
    {
        // The offset is split by / 60 and % 60, and both parts keep its sign, so -330 gives -5 and
        // -30.
        final DateTimeKey dateTime = args[0].asDateTime();
        if(dateTime.hasTimezone())
            return new DayTimeDuration(0, dateTime.getTimezoneOffset() / 60, dateTime.getTimezoneOffset() % 60, 0,
                    0);
        return null;
    }

    public SequenceType getSignature()
    {
        return SequenceType.ofSchemaTypeCardinality((short) 346, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc)
    {
        return argumentTypes;
    }
}
