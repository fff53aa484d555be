/*
 * A function call of exactly two arguments whose value is the first argument item's plus applied
 * to the second; the result type is declared with the first parameter's schema type code, 337.
 */
package xDB_9_0_1;

public class AddDayTimeToDateTime extends FunctionCallExpr {

    /**
     * Returned as it is for any argc, so all callers share this one array.
     */
    private static final SequenceType[] argTypes = {
        SequenceType.ofSchemaType((short) 337),
        SequenceType.ofSchemaType((short) 346),};

    public boolean acceptsArgCount(int nargs) {
        // Takes exactly two arguments, and the result is whatever args[0].plus returns for
        // args[1].
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].plus(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 337);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }
}
