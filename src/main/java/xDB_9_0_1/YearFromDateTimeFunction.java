/*
 * Defines a function that takes exactly one argument, reads it as a date/time value and returns
 * that value's year as an integer. Its argument and result types are fixed schema type codes, each
 * with a cardinality.
 */
package xDB_9_0_1;

/**
 * Returns the year of its one date/time argument as an integer.
 */
public class YearFromDateTimeFunction extends FunctionCallExpr
{
	public boolean acceptsArgCount(int nargs)
	{
		return (nargs == 1);
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args)
	{
		DateTimeKey dateTime = args[0].asDateTime();
		return new IntegerValue(dateTime.getYear());
	}

	private static final SequenceType[] signatures = { SequenceType
			.ofSchemaTypeCardinality((short) 337, (short) 3) };

	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
	}


	@Override
	public SequenceType[] getArgumentTypes(int argc)
	{
		// The same one-element array is returned for any argc, because acceptsArgCount allows only
		// a single argument.
		return signatures;
	}
}
