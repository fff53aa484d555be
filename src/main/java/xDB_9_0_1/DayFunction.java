/*
 * An XQuery function that takes exactly one argument, reads it as a date-time in compute and
 * returns its day component as an IntegerValue; the argTypes array, built once in the static
 * block, is returned for any argument count.
 */
package xDB_9_0_1;

public class DayFunction extends FunctionCallExpr {
	private static final SequenceType[] argTypes;
	
	public boolean acceptsArgCount(int nargs) {
		return nargs==1;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
    	DateTimeKey v = args[0].asDateTime();
		return new IntegerValue(v.getDay());
	}
	
	public SequenceType getSignature() {
		return SequenceType.ofSchemaTypeCardinality((short)305, (short)3);
	}
	
	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argTypes;
	}

	static {
		argTypes = new SequenceType[] { SequenceType.ofSchemaTypeCardinality((short)337, (short)3) };
	}
}
