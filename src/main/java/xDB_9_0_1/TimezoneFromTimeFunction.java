/*
 * A single-argument function that returns a time's timezone offset as a DayTimeDuration, or null
 * when the time has no timezone.
 */
package xDB_9_0_1;

public class TimezoneFromTimeFunction extends FunctionCallExpr 
{
	private static final SequenceType[] signatures = {
	    SequenceType.ofSchemaTypeCardinality((short) 338, (short) 3),
	};
	

	public boolean acceptsArgCount(int nargs)
	{
		return nargs==1;
	}

	
	@Override
	public Item compute(
		XQueryStackTraceElementImpl info, 
		XQueryContext context, 
		Item[] args)
	{
		TimeValue value=args[0].asTime();
		if( value.hasTimezone() ) {
			// The offset is split by 60 into quotient and remainder. For -330 that gives -5 and
			// -30, both keeping the sign because Java integer division truncates toward zero.
			return new DayTimeDuration(0,value.getTimezoneOffset()/60,value.getTimezoneOffset()%60,0,0);
		} else {
			return null;
		}
	}


	public SequenceType getSignature()
	{
		return SequenceType.ofSchemaTypeCardinality((short) 346, (short) 3);
	}
	
	@Override
	public SequenceType[] getArgumentTypes(int argc)
	{
		return signatures;
	}
}
