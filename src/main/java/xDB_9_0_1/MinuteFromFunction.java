/*
 * Implements a one-argument function that reads its argument as a date-time and returns the minute
 * field as an integer. A null argument gives a null result. The argument is declared with type 337
 * and the result with type 305, both with cardinality 3.
 */
package xDB_9_0_1;

public class MinuteFromFunction extends FunctionCallExpr {
    public boolean acceptsArgCount(int nargs) {
		return nargs==1;
	}

    @Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, final Item[] args) {
		if (args[0]==null)
			return null;
		DateTimeKey v = args[0].asDateTime();
		return new IntegerValue(v.getMinute());
	}
	
	private final static SequenceType[] ARGUMENT_TYPES = {
		SequenceType.ofSchemaTypeCardinality((short) 337, (short) 3)
	};
	
	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
	}

	
    @Override
	public SequenceType[] getArgumentTypes(final int argc) {
		return ARGUMENT_TYPES;
	}
	
}
