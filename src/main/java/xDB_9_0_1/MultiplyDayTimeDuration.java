/*
 * Function taking exactly two arguments that hands the work to the first argument's multiply, with
 * the second as operand; the argument and result types are fixed schema type codes.
 */
package xDB_9_0_1;

/**
 * Multiplies its first argument by its second.
 */
public class MultiplyDayTimeDuration extends FunctionCallExpr {

    private static final SequenceType[] ARG_TYPES = {
            SequenceType.ofSchemaType((short) 346),
            SequenceType.ofSchemaType((short) 303)
    };


    public boolean acceptsArgCount(int argCount) {
        return (argCount == 2);
    }

    @Override
    public Item compute (XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].multiply(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 346);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argCount) {
        // The same shared array is returned for any count, so callers must not modify it.
        return ARG_TYPES;
    }
}
