/*
 * Adds the second argument item to the first through the first item's plus and returns that
 * result; the declared result type repeats the first parameter's schema type code.
 */
package xDB_9_0_1;

/**
 * Adds a yearMonthDuration to a dateTime (op:add-yearMonthDuration-to-dateTime).
 */
public class AddYearMonthToDateTime extends FunctionCallExpr {
    /**
     * The same array serves every argc and every instance.
     */
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaType((short) 337), SequenceType.ofSchemaType((short) 345) };

    public boolean acceptsArgCount(int nargs) {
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
        return ARG_TYPES;
    }
}
