/*
 * Tokenizes content-model text with an ANTLR 3 lexer: parentheses, the marks ?, * and +, comma and
 * pipe, the literal #PCDATA, and names. mTokens looks at one character to choose a token rule.
 * Each rule matches its text and then records its token type and the default channel in the shared
 * recognizer state. nameStart and nameChar only consume single characters inside name. Mismatches
 * are reported by throwing rather than by in-line recovery.
 */
package xDB_9_0_1;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class EltDeclarationLexer extends Lexer {

        /**
     * Reports a token that does not match by throwing.
     */
    protected void mismatch(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new org.antlr.runtime.MismatchedTokenException(ttype, input);
    }

    public Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow)
            throws RecognitionException {
        // mismatch always throws, so the return after it is never reached and callers get the
        // exception instead of a recovered token.
        mismatch(input, ttype, follow);
        return null;
    }

    public EltDeclarationLexer() {
    }

    public EltDeclarationLexer(CharStream input) {
        // A fresh shared state is created, so this lexer keeps its own token type and channel
        // bookkeeping.
        this(input, new RecognizerSharedState());
    }

    public EltDeclarationLexer(CharStream input, RecognizerSharedState state) {
        super(input, state);

    }

    public String getGrammarFileName() {
        return "com/minetra/core/parser/EltDeclaration.g";
    }

    public final void lParen() throws RecognitionException {
        try {
            int _type = 15;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                // The type and channel are stored only after match succeeds; a failed match throws
                // first and leaves the state as it was. mTokens calls this only when the lookahead
                // is '(', so the match cannot fail on that path.
                match('(');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void rParen() throws RecognitionException {
        try {
            int _type = 16;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                match(')');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void question() throws RecognitionException {
        try {
            int _type = 10;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                match('?');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void star() throws RecognitionException {
        try {
            int _type = 9;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                match('*');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void plus() throws RecognitionException {
        try {
            int _type = 11;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                match('+');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void comma() throws RecognitionException {
        try {
            int _type = 12;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                // Comma and pipe get separate token types, 12 and 8, so the two separators stay
                // distinct to whatever consumes the tokens.
                match(',');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void pipe() throws RecognitionException {
        try {
            int _type = 8;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                match('|');
            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void pcdata() throws RecognitionException {
        try {
            int _type = 7;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                // Unlike the single-character rules, this can fail after mTokens chose it, because
                // mTokens saw only the '#'; input such as #PCDAT throws a mismatch from match.
                match("#PCDATA");

            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void name() throws RecognitionException {
        try {
            int _type = 6;
            int _channel = DEFAULT_TOKEN_CHANNEL;
            {
                // A name is one nameStart character followed by the longest run of nameChar
                // characters. Example: a1-b.c is a single name; 1a is not, since mTokens rejects a
                // leading '1'.
                nameStart();
                loop1:
                do {
                    int alt1 = 2;
                    int LA1_0 = this.input.LA(1);

                    // This test repeats nameChar's character set, so the loop stops at the first
                    // character nameChar would reject instead of throwing. The set is '-' and '.',
                    // '0' through ':' (digits and colon), ASCII letters, '_', 0xB7 and 0xC0
                    // through 0xFFFD.
                    if (((LA1_0 >= '-' && LA1_0 <= '.') || (LA1_0 >= '0' && LA1_0 <= ':') || (LA1_0 >= 'A' && LA1_0 <= 'Z') || LA1_0 == '_'
                            || (LA1_0 >= 'a' && LA1_0 <= 'z') || LA1_0 == 0xb7 || (LA1_0 >= 0xc0 && LA1_0 <= 0xfffd))) {
                        alt1 = 1;
                    }

                    switch (alt1) {
                        case 1: {
                            nameChar();

                        }
                            break;

                        default:
                            break loop1;
                    }
                } while (true);

            }

            this.state.type = _type;
            this.state.channel = _channel;
        } finally {
        }
    }

    public final void nameStart() throws RecognitionException {
        try {
            // The name-start set is ':', ASCII letters, '_' and 0xC0 through 0xFFFD; digits, '-',
            // '.' and 0xB7 are allowed only after the first character.
            if (this.input.LA(1) == ':' || (this.input.LA(1) >= 'A' && this.input.LA(1) <= 'Z') || this.input.LA(1) == '_'
                    || (this.input.LA(1) >= 'a' && this.input.LA(1) <= 'z') || (this.input.LA(1) >= 0xc0 && this.input.LA(1) <= 0xfffd)) {
                this.input.consume();

            } else {
                // On a character outside the set, the base-class recover is called before the
                // mismatch exception propagates.
                MismatchedSetException mse = new MismatchedSetException(null, this.input);
                recover(mse);
                throw mse;
            }
        } finally {
        }
    }

    public final void nameChar() throws RecognitionException {
        try {
            // Same set as nameStart, plus '-', '.', the digits and 0xB7.
            if ((this.input.LA(1) >= '-' && this.input.LA(1) <= '.') || (this.input.LA(1) >= '0' && this.input.LA(1) <= ':')
                    || (this.input.LA(1) >= 'A' && this.input.LA(1) <= 'Z') || this.input.LA(1) == '_'
                    || (this.input.LA(1) >= 'a' && this.input.LA(1) <= 'z') || this.input.LA(1) == 0xb7
                    || (this.input.LA(1) >= 0xc0 && this.input.LA(1) <= 0xfffd)) {
                this.input.consume();

            } else {
                MismatchedSetException mse = new MismatchedSetException(null, this.input);
                recover(mse);
                throw mse;
            }
        } finally {
        }
    }

    public void mTokens() throws RecognitionException {
        int alt2 = 9;
        // One character of lookahead decides the rule; the name branch uses nameStart's set, so a
        // name can never begin with a digit, '-' or '.'.
        int LA2_0 = this.input.LA(1);

        if ((LA2_0 == '(')) {
            alt2 = 1;
        } else if ((LA2_0 == ')')) {
            alt2 = 2;
        } else if ((LA2_0 == '?')) {
            alt2 = 3;
        } else if ((LA2_0 == '*')) {
            alt2 = 4;
        } else if ((LA2_0 == '+')) {
            alt2 = 5;
        } else if ((LA2_0 == ',')) {
            alt2 = 6;
        } else if ((LA2_0 == '|')) {
            alt2 = 7;
        } else if ((LA2_0 == '#')) {
            alt2 = 8;
        } else if ((LA2_0 == ':' || (LA2_0 >= 'A' && LA2_0 <= 'Z') || LA2_0 == '_' || (LA2_0 >= 'a' && LA2_0 <= 'z') || (LA2_0 >= 0xc0 && LA2_0 <= 0xfffd))) {
            alt2 = 9;
        } else {
            // Any other first character, whitespace included, has no token rule and raises
            // NoViableAltException for decision 2 without consuming input.
            NoViableAltException nvae = new NoViableAltException("", 2, 0, this.input);

            throw nvae;
        }

        switch (alt2) {
            case 1:
                {
                    lParen();

                }
                break;
            case 2:
            {
                rParen();

            }
                break;
            case 3:
            {
                question();

            }
                break;
            case 4:
            {
                star();

            }
                break;
            case 5:
            {
                plus();

            }
                break;
            case 6:
            {
                comma();

            }
                break;
            case 7:
            {
                pipe();

            }
                break;
            case 8:
            {
                pcdata();

            }
                break;
            case 9:
            {
                name();

            }
                break;

        }

    }

}
