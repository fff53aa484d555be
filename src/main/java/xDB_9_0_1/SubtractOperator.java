/*
 * Two-argument function that returns the first argument's minus applied to the second, passing the
 * stack-trace element along; both arguments are declared with schema type 339 and the result with
 * 346.
 */
package xDB_9_0_1;

/**
 * Subtracts one date from another, giving the dayTimeDuration between them (op:subtract-dates).
 */
public class SubtractOperator extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 339), SequenceType.ofSchemaType((short) 339) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].minus(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 346);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The one shared static array is returned whatever argc is, so a caller that changed it
        // would change the types for every call.
        return ARG_TYPES;
    }
}
