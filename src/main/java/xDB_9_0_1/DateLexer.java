package xDB_9_0_1;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.Lexer;

/**
 * Lexer for the lexical forms of the date, time and duration types: a run of digits is a NUMBER
 * (4), and each punctuation or designator letter is a token of its own, numbered as in
 * {@link DateParser#tokenNames}. Any other character becomes an invalid token (type 0), so the
 * parser rejects the value.
 */
public class DateLexer extends Lexer {

    public static final int NUMBER = 4;

    /** The single characters, indexed by token type minus 5. */
    private static final String PUNCTUATION = "-T:.Z+PYMDHS";

    public DateLexer() {
    }

    public DateLexer(CharStream input) {
        this(input, new RecognizerSharedState());
    }

    public DateLexer(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

    public String getGrammarFileName() {
        return "com/minetra/xquery/datetime/Date.g";
    }

    public void mTokens() {
        int c = input.LA(1);
        if (c >= '0' && c <= '9') {
            do {
                input.consume();
                c = input.LA(1);
            } while (c >= '0' && c <= '9');
            state.type = NUMBER;
            return;
        }
        input.consume();
        int index = c == CharStream.EOF ? -1 : PUNCTUATION.indexOf(c);
        state.type = index >= 0 ? index + 5 : Token.INVALID_TOKEN_TYPE;
    }
}
