/*
 * Repeats a string a given number of times: compute reads the first argument as a string, taking
 * the empty sequence as the empty string, and appends it to a builder once per count.
 */
package xDB_9_0_1;

/**
 * fn:string-pad: the string repeated the given number of times.
 */
public class StringPadFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 305) };

    public boolean acceptsArgCount(int nargs) {
        // Exactly two arguments, matching the two entries of ARG_TYPES.
        return nargs == 2;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        // string-pad("ab", 3) gives "ababab"; a count of zero or less gives "".
        String s = args[0] == null ? "" : args[0].asString();
        long count = args[1].asLong();
        StringBuilder sb = new StringBuilder();
        // The counter is a long like the count, and each pass appends the whole string, so the
        // result length is the string length times the count.
        for (long i = 0; i < count; i++) {
            sb.append(s);
        }
        return new StringAtomicValue(sb.toString());
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short) 318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
