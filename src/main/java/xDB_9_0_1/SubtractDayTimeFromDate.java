/*
 * Two-argument function that subtracts the second argument, of type 346, from the first, of type
 * 339, through Item.minus, and declares a result of type 339.
 */
package xDB_9_0_1;

public class SubtractDayTimeFromDate extends FunctionCallExpr {
    private static final SequenceType[] argTypes = {
        SequenceType.ofSchemaType((short) 339),
        SequenceType.ofSchemaType((short) 346) };

    public boolean acceptsArgCount(int nargs) {
	return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info,
			XQueryContext context, Item[] args) {
	return args[0].minus(info, args[1]);
    }

    public SequenceType getSignature() {
	return SequenceType.ofSchemaType((short) 339);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
	return argTypes;
    }
}
