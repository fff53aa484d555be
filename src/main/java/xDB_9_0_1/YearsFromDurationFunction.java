/*
 * Defines a function that takes exactly one argument, reads it as a duration and returns the
 * duration's year component as an integer. Its argument and result types are fixed schema type
 * codes, each with a cardinality.
 */
package xDB_9_0_1;

/**
 * fn:years-from-duration: the years component of a duration, negative for a negative duration.
 */
public class YearsFromDurationFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 336, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // The result is whatever getYear returns on the converted duration, so its sign comes from
        // the duration itself.
        return new IntegerValue(args[0].asDuration().getYear());
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 305, (short) 3);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        // The shared array is returned for every argc, because only one argument is ever accepted.
        return ARG_TYPES;
    }
}
