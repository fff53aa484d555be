package xDB_9_0_1;

/**
 * fn:normalize-space: the argument with whitespace collapsed; the empty sequence gives "".
 */
public class NormalizeSpaceFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return new StringAtomicValue("");
        }
        return new StringAtomicValue(normalize(args[0].asString()));
    }

    /**
     * Strips leading and trailing whitespace (space, tab, line feed, carriage return) and
     * replaces each inner run of whitespace by one space.
     */
    static String normalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        boolean pendingSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x20 || c == 0x9 || c == 0xA || c == 0xD) {
                pendingSpace = sb.length() > 0;
            } else {
                if (pendingSpace) {
                    sb.append(' ');
                    pendingSpace = false;
                }
                sb.append(c);
            }
        }
        return sb.toString();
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
