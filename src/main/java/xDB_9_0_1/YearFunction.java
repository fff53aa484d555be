/*
 * Computes the year of its single date-time argument as an integer value, declaring one argument
 * type and a possibly empty result type.
 */
package xDB_9_0_1;

/*
 * The year(date) function.
 */
public class YearFunction extends FunctionCallExpr {

    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        DateTimeValue date = args[0].asDateTimeValue();
        return new IntegerValue(date.getYear());
    }

    /**
     * Cardinality code 3 lets the argument be empty; the same array is returned whatever argument
     * count is passed.
     */
    private static final SequenceType[] ARG_TYPES = {SequenceType.ofSchemaTypeCardinality((short) 339, (short) 3)};

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argCount) {
        return ARG_TYPES;
    }
}
