/*
 * Multiplies the first argument by the second through the first argument's own multiply method, so
 * argument order picks the implementation; getSignature declares the same schema type as the first
 * entry of the shared argument array.
 */
package xDB_9_0_1;

public class MultiplyYearMonthDuration extends FunctionCallExpr {
	private static final SequenceType[] argumentTypes = {
        SequenceType.ofSchemaType((short) 345),
        SequenceType.ofSchemaType((short) 303)
    };
	
	public boolean acceptsArgCount(int nargs) {
		return nargs == 2;
	}

	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
		// Returns the first argument multiplied by the second. accepts allows exactly two
		// arguments.
		return args[0].multiply(info, args[1]);
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 345);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argumentTypes;
	}

}
