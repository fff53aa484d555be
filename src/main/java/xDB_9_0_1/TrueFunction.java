/*
 * Implements a zero-argument function that always returns the boolean true, with an empty
 * parameter list and the result type of code 301.
 */
package xDB_9_0_1;

public class TrueFunction extends FunctionCallExpr {
    /**
     * One empty array is shared by every call of getArgumentTypes.
     */
    private static final SequenceType[] EMPTY_TYPES = new SequenceType[0];

    public boolean acceptsArgCount(int nargs) {
        return nargs == 0;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return BooleanValue.of(true);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 301);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return EMPTY_TYPES;
    }
}
