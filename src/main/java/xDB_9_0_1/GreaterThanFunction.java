/*
 * A two-argument function that returns true exactly when DocumentOrder.compare gives a positive
 * result for its first node argument against its second; the argTypes array asks for exactly one
 * node in each position.
 */
package xDB_9_0_1;

public class GreaterThanFunction extends FunctionCallExpr {
	private static final SequenceType[] argTypes;
	
	public boolean acceptsArgCount(int nargs) {
		return nargs==2;
	}
	
	@Override
	public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
    	return BooleanValue.of(DocumentOrder.compare(args[0], args[1]) > 0);
    }

	public SequenceType getSignature() {
		return SequenceType.BOOLEAN_ONE;
	}
	
	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		return argTypes;
	}

	static {
		argTypes = new SequenceType[] { SequenceType.NODE_ONE, SequenceType.NODE_ONE };
	}

}
