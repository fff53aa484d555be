package xDB_9_0_1;

import java.nio.charset.StandardCharsets;

/**
 * fn:encode-for-uri (constructed with false) and fn:iri-to-uri (constructed with true). Both
 * percent-encode the UTF-8 bytes of every character outside their allowed set with upper-case
 * hex digits. encode-for-uri keeps only the unreserved characters A-Z a-z 0-9 - _ . ~;
 * iri-to-uri keeps every printable ASCII character except the few that are never allowed in a
 * URI (space, &lt; &gt; " { } | \ ^ `).
 */
public class UriEncodeFunction extends FunctionCallExpr {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ofSchemaTypeCardinality((short) 318, (short) 3) };

    private final boolean iri;

    public UriEncodeFunction(boolean iri) {
        this.iri = iri;
    }

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1;
    }

    @Override
    public Item compute(XQueryStackTraceElementImpl info, XQueryContext context, Item[] args) {
        if (args[0] == null) {
            return new StringAtomicValue("");
        }
        String s = args[0].asString();
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (isKept(cp)) {
                result.append((char) cp);
            } else {
                byte[] bytes = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                for (byte b : bytes) {
                    result.append('%');
                    result.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
                    result.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                }
            }
        }
        return new StringAtomicValue(result.toString());
    }

    private boolean isKept(int c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_'
                || c == '.' || c == '~') {
            return true;
        }
        if (!iri) {
            return false;
        }
        return c > 0x20 && c < 0x7f && "<>\"{}|\\^`".indexOf(c) < 0;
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
