package xDB_9_0_1;

/**
 * fn:translate: the string with each character of the map string replaced by the character at the same position of the translation string, or removed where the translation string is shorter.
 */
public class TranslateFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3), SequenceType.ofSchemaType((short) 318), SequenceType.ofSchemaType((short) 318) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 3;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return new StringAtomicValue("");
        }
        String s = args[0].asString();
        int[] from = args[1].asString().codePoints().toArray();
        int[] to = args[2].asString().codePoints().toArray();
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            int index = -1;
            // The first occurrence in the map string counts.
            for (int j = 0; j < from.length; j++) {
                if (from[j] == cp) {
                    index = j;
                    break;
                }
            }
            if (index < 0) {
                sb.appendCodePoint(cp);
            } else if (index < to.length) {
                sb.appendCodePoint(to[index]);
            }
            // A character of the map without counterpart in the translation is dropped.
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
