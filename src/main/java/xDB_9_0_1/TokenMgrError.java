/*
 * Error that carries a message and a reason code, either LEXICAL_ERROR or INTERNAL_ERROR. The
 * seven-argument constructor builds the message from the scanner's state: the line, the column,
 * the character found or the end of input, and the text read before it. The character and that
 * text both pass through escape, so the message holds only printable ASCII.
 */
package xDB_9_0_1;

/**
 * Thrown by the query token manager when no token matches the input.
 */
public class TokenMgrError extends Error {

    private static final long serialVersionUID = 1L;

    /** No token matched the input. */
    public static final int LEXICAL_ERROR = 0;

    /** The token manager was in an inconsistent state. */
    public static final int INTERNAL_ERROR = 1;

    private final int reason;

    public TokenMgrError(final String message, final int reason) {
        super(message);
        this.reason = reason;
    }

    public TokenMgrError(final boolean eofSeen, final int lexState, final int errorLine, final int errorColumn,
            final String errorAfter, final char curChar, final int reason) {
        this(lexicalError(eofSeen, lexState, errorLine, errorColumn, errorAfter, curChar), reason);
    }

    public int getReason() {
        return reason;
    }

    private static String lexicalError(final boolean eofSeen, final int lexState, final int errorLine, final int errorColumn,
            final String errorAfter, final char curChar) {
        // With eofSeen set, the character is replaced by <EOF>; otherwise it appears escaped in
        // quotes with its numeric code, so a tab gives "\t" (9).
        return "Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
                + (eofSeen ? "<EOF> " : ("\"" + escape(String.valueOf(curChar)) + "\"") + " (" + (int) curChar + "), ")
                + "after : \"" + escape(errorAfter) + "\"";
    }

    /**
     * Writes control and non-ASCII characters of the text as escapes.
     */
    static String escape(final String text) {
        // A null text is written as nothing.
        if (text == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '\b': sb.append("\\b"); break;
                case '\t': sb.append("\\t"); break;
                case '\n': sb.append("\\n"); break;
                case '\f': sb.append("\\f"); break;
                case '\r': sb.append("\\r"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\\': sb.append("\\\\"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        final String hex = "0000" + Integer.toString(c, 16);
                        sb.append("\\u").append(hex.substring(hex.length() - 4));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
