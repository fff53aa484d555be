package xDB_9_0_1;

/**
 * fn:substring: the part of a string given by a start position and an optional length, both rounded.
 */
public class SubstringFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 303), SequenceType.ofSchemaType((short) 303) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return new StringAtomicValue("");
        }
        String s = args[0].asString();
        // Characters at positions p (counted from 1 in code points) with
        // round(start) <= p < round(start) + round(length) are kept.
        double start = Math.floor(args[1].asDouble() + 0.5);
        double end = (args.length == 3) ? start + Math.floor(args[2].asDouble() + 0.5) : Double.POSITIVE_INFINITY;
        StringBuilder sb = new StringBuilder();
        int position = 0;
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            position++;
            if (position >= start && position < end) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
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
