/*
 * Percent-escapes a string character by character. Printable ASCII passes through unchanged, and
 * every other code point is written as its UTF-8 bytes, each in the form %XX with uppercase hex
 * digits.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class EscapeHtmlUriFunction extends FunctionCallExpr {
    private static final SequenceType[] signatures = new SequenceType[]{SequenceType.ofSchemaTypeCardinality((short)318, (short)3)};

    @Override
    public Item compute(XQueryStackTraceElementImpl stackInfo, XQueryContext cc, Item[] args) {
        // A null argument gives an empty result string rather than an error.
        String uri = args[0] == null?"":args[0].asString();
        StringBuilder result = new StringBuilder(uri.length());

        try {
            int i = 0;
            int cp;

            // Steps by code point rather than by char, so a surrogate pair is encoded as one
            // character instead of two broken halves.
            for(int n = uri.length(); i < n; i += Character.charCount(cp)) {
                cp = uri.codePointAt(i);
                // Code points 32 through 126, space to tilde, are copied as they are.
                if(cp >= 32 && cp <= 126) {
                    result.append((char)cp);
                } else {
                    byte[] utf8bytes = (new String(Character.toChars(cp))).getBytes("UTF-8");

                    for(byte utf8byte : utf8bytes) {
                        result.append('%');
                        // Masking with 255 turns the signed byte into 0..255. Values below 16 get
                        // a leading zero. For example é (U+00E9) becomes bytes C3 A9, written
                        // %C3%A9.
                        String hex = Integer.toHexString(utf8byte & 255);
                        if(hex.length() < 2) {
                            result.append('0');
                        }
                        result.append(hex.toUpperCase(Locale.ENGLISH));
                    }
                }
            }
        } catch (UnsupportedEncodingException ue) {
            // Every Java platform must support UTF-8, so this path is not expected to run.
            throw new MinetraException(2, ue, new Object[]{"UTF-8 unsupported"});
        }

        return new StringAtomicValue(result.toString());
    }

    public boolean acceptsArgCount(int argCount) {
        return argCount == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaType((short)318);
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return signatures;
    }

    @Override
    public boolean acceptsNullArgs() {
        return false;
    }
}
