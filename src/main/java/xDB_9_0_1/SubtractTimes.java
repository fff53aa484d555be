/*
 * Two-argument function that subtracts one type-338 value from another through Item.minus and
 * declares a result of type 346.
 */
package xDB_9_0_1;

public class SubtractTimes extends FunctionCallExpr {
    private static final SequenceType[] argTypes = {
        SequenceType.ofSchemaType((short) 338),
        SequenceType.ofSchemaType((short) 338),
    };

    public boolean acceptsArgCount(int nargs) {
	return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info,
			XQueryContext context, Item[] args) {
	return args[0].minus(info, args[1]);
    }

    public SequenceType getSignature() {
	return SequenceType.ofSchemaType((short) 346);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
	return argTypes;
    }
}
