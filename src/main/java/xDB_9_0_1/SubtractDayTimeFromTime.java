/*
 * Subtracts the second argument from the first by calling minus on the first item with info,
 * returning whatever that call gives.
 */
package xDB_9_0_1;

/**
 * Subtracts a dayTimeDuration from a time (op:subtract-dayTimeDuration-from-time).
 */
public class SubtractDayTimeFromTime extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 338), SequenceType.ofSchemaType((short) 346) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].minus(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 338);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
