/*
 * XQuery function of exactly one argument: reads it as a day-time duration and returns its minute
 * field as an integer value.
 */
package xDB_9_0_1;

public class MinuteFunction extends FunctionCallExpr {

	public boolean acceptsArgCount(int nargs) {
		return (nargs == 1);
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		DayTimeDuration v = args[0].asDayTimeDuration();
		return new IntegerValue(v.getMinute());
	}

	/**
	 * Type codes 336 and 305 map to duration and integer in TypeInfoImpl.typeNameFor.
	 */
	private static final SequenceType[] argTypes = new SequenceType[] 
	                             { SequenceType.ofSchemaTypeCardinality((short) 336, (short) 3) };

	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
	}


	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argTypes;
	}
}
