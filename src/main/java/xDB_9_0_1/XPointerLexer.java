/*
 * Splits an XPointer character stream into tokens for the ANTLR Lexer base class, which calls
 * mTokens once per token and builds the token from the type left in state.type. mTokens picks the
 * token kind from the first character alone, then consumes the longest run that kind allows. Only
 * SCHEMEDATA tracks nesting, through a depth counter.
 */
package xDB_9_0_1;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Lexer of the XPointer framework, feeding {@link XPointerParser}. Its token types are those the
 * parser's token names list: 4 NCNAME, 5 NUMBER, 6 WS, 7 SCHEMEDATA (the parenthesized data of a
 * scheme part, parentheses included; '^' escapes the next character and nested parentheses must
 * balance), 11 '/' and 12 ':'. NAMESTART, NAMECHAR and ESCAPEDDATA (8 to 10) are fragments and
 * are never emitted.
 */
public class XPointerLexer extends Lexer {

    public static final int NCNAME = 4;
    public static final int NUMBER = 5;
    public static final int WS = 6;
    public static final int SCHEMEDATA = 7;
    public static final int NAMESTART = 8;
    public static final int NAMECHAR = 9;
    public static final int ESCAPEDDATA = 10;
    public static final int SLASH = 11;
    public static final int COLON = 12;

    /**
     * Leaves the input stream unset, so one must be supplied through setCharStream before any
     * tokens are read.
     */
    public XPointerLexer() {
    }

    public XPointerLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }

    public XPointerLexer(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    @Override
    public String getGrammarFileName() {
        return "com/minetra/xpath/parser/XPointer.g";
    }

    @Override
    public void mTokens() throws RecognitionException {
        int c = input.LA(1);
        if (c == '/') {
            input.consume();
            state.type = SLASH;
        } else if (c == ':') {
            input.consume();
            state.type = COLON;
        } else if (c == '(') {
            mSCHEMEDATA();
        } else if (isWhitespace(c)) {
            while (isWhitespace(input.LA(1))) {
                input.consume();
            }
            state.type = WS;
        } else if (c >= '0' && c <= '9') {
            while (input.LA(1) >= '0' && input.LA(1) <= '9') {
                input.consume();
            }
            state.type = NUMBER;
        } else if (isNameStart(c)) {
            input.consume();
            // After the first character, digits, '-' and '.' are also taken, so "a-1.b" is one
            // NCNAME. ':' is not taken, so "x:y" gives NCNAME, COLON, NCNAME.
            while (isNameChar(input.LA(1))) {
                input.consume();
            }
            state.type = NCNAME;
        } else {
            // recover skips the offending character before the exception propagates.
            NoViableAltException nvae = new NoViableAltException("", 0, 0, input);
            recover(nvae);
            throw nvae;
        }
        state.channel = DEFAULT_TOKEN_CHANNEL;
    }

    /** '(' ( '^' . | ~('(' | ')' | '^') | nested scheme data )* ')' */
    private void mSCHEMEDATA() throws RecognitionException {
        match('(');
        // Counts the parentheses still open: "(a(b)c)" goes 1, 2, 1, 0 and stops after the last
        // ')', which is part of the token.
        int depth = 1;
        while (depth > 0) {
            int c = input.LA(1);
            if (c == CharStream.EOF) {
                throw new MismatchedTokenException(')', input);
            }
            input.consume();
            // '^' consumes the next character whatever it is, so an escaped parenthesis leaves
            // depth unchanged: in "(a^)b)" only the final ')' closes.
            if (c == '^') {
                if (input.LA(1) == CharStream.EOF) {
                    throw new MismatchedTokenException(')', input);
                }
                input.consume();
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        state.type = SCHEMEDATA;
    }

    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isNameStart(int c) {
        return c != CharStream.EOF && (Character.isLetter(c) || c == '_');
    }

    private static boolean isNameChar(int c) {
        return c != CharStream.EOF
                && (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == 0xB7
                        || Character.getType(c) == Character.NON_SPACING_MARK
                        || Character.getType(c) == Character.COMBINING_SPACING_MARK);
    }
}
