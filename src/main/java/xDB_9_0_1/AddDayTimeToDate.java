/*
 * A function call of exactly two arguments whose value is whatever the first item's plus returns
 * for the second; its declared result type uses the same schema type code as its first parameter.
 */
package xDB_9_0_1;

/**
 * Adds a dayTimeDuration to a date (op:add-dayTimeDuration-to-date).
 */
public class AddDayTimeToDate extends FunctionCallExpr {
    /**
     * One array shared by all instances, which getArgumentTypes returns as it is for any argc.
     */
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 339), SequenceType.ofSchemaType((short) 346) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        return args[0].plus(info, args[1]);
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 339);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
