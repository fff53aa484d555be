/*
 * Turns an XQuery source string into ANTLR tokens using a hand-written state machine. A current
 * state, plus a stack of saved states, decides which scan method reads the next token. scanToken
 * skips whitespace and XQuery comments in expression states, records the token's line, column and
 * start index, and dispatches on the state. It keeps looping while the scan method returns
 * BADTOKEN. Each scan method appends the token text to a shared builder, advances the position
 * through nextChar or the emit helpers, and sets the state for the following token; direct XML
 * constructors, enclosed expressions and kind tests push a return state and pop it at their
 * closing delimiter. Character classes follow XML 1.0 or 1.1 rules through Xerces, chosen by the
 * XMLVersion passed to the constructor, and malformed input throws a parse exception carrying a
 * W3C error code.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf.XMLVersion;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/** ANTLR v3 Lexer for XQuery. */
public final class XQueryLexer implements TokenSource {

    /** Token type that makes the scanner go on with the next token (e.g. after a comment). */
    private static final int BADTOKEN = 0;

    /**
     * States 0 to 17 cover prolog and expression tokens, and each maps to exactly one scan method
     * in scanToken. For all of them except STATE_PRAGMA_CONTENT, leading whitespace and "(: :)"
     * comments are skipped before the scan method runs.
     */
    private static final int STATE_INITIAL = 0;
    /**
     * Entered after "declare ordering"; scanOrderingMode accepts only "ordered" or "unordered" and
     * then returns to STATE_INITIAL.
     */
    private static final int STATE_ORDERING_MODE = 1;
    /**
     * Position after a complete operand. scanAfterOperand first tries scanOperator, then
     * punctuation and clause keywords, so a name here is a keyword and never a path step.
     */
    private static final int STATE_AFTER_OPERAND = 2;
    /**
     * Entered after the version string of "xquery version"; only an optional encoding string and
     * the closing ';' are accepted.
     */
    private static final int STATE_XML_DECL = 3;
    private static final int STATE_PROLOG_LITERAL = 4;
    private static final int STATE_COLLATION_URI = 5;
    private static final int STATE_COPY_NAMESPACES = 6;
    private static final int STATE_BOUNDARY_SPACE = 7;
    private static final int STATE_TYPE_NAME = 8;
    /**
     * Entered after "instance of", "treat as", "as", "case", and after a ')' that is followed by
     * "as". scanAfterInstanceOf reads a sequence type here, either a kind test or an atomic type
     * name.
     */
    private static final int STATE_AFTER_INSTANCEOF = 9;
    /**
     * Inside the parentheses of a kind test such as node( or element(. A ')' pops back to whatever
     * state the opening keyword pushed.
     */
    private static final int STATE_KIND_TEST_TAIL = 10;
    private static final int STATE_PI_TEST = 11;
    private static final int STATE_ATTR_TEST = 12;
    /**
     * After an item type. An optional '?', '*' or '+' is read here; anything else falls through to
     * STATE_AFTER_OPERAND without consuming input.
     */
    private static final int STATE_OCCURRENCE = 13;
    private static final int STATE_OPTION_NAME = 14;
    private static final int STATE_PRAGMA = 15;
    private static final int STATE_PRAGMA_CONTENT = 16;
    private static final int STATE_ITEM_TYPE = 17;

    /* ************************************************************************** */
    /* Constants for the directElement state group: 18 <= state <= 27 */
    /* ************************************************************************** */

    /** Inside a direct element start tag. */
    private static final int STATE_START_TAG_ATTR = 18;
    /**
     * Character data between a start tag and its end tag. Whitespace is content here, so scanToken
     * does not skip it.
     */
    private static final int STATE_ELEMENT_CONTENT = 19;
    /**
     * Despite its name, this state reads the end tag after "</": the name, optional whitespace,
     * then '>', which pops the state saved when the element's '<' was read.
     */
    private static final int STATE_START_TAG_END = 20;

    /**
     * Inside a direct "<!--" constructor, where the text runs up to "-->".
     */
    private static final int STATE_COMMENT = 21;
    /**
     * Inside an XQuery "(: :)" comment that a scan method opened itself; nested comments push this
     * state again.
     */
    private static final int STATE_XQUERY_COMMENT = 22;

    /** Initial state for direct constructor PI. */
    private static final int STATE_PI_TARGET = 23;
    private static final int STATE_PI_CONTENT = 24;

    /**
     * Inside a "<![CDATA[" section, where the text runs up to "]]>".
     */
    private static final int STATE_CDATA = 25;

    /**
     * Inside an attribute value opened by '"'; the sibling state below is for values opened by
     * '\''. Both are read by scanAttributeValue.
     */
    private static final int STATE_ATTRIBUTE_VALUE_QUOT = 26;
    private static final int STATE_ATTRIBUTE_VALUE_APOS = 27;

    /**
     * The state read by scanToken to choose the next scan method; scan methods overwrite it as
     * they recognize each token.
     */
    private int state = STATE_INITIAL;
    /**
     * States saved for return, for example the state to resume after a '}' or after an element's
     * closing '>'. The array starts with 16 slots and is grown by pushState.
     */
    private int[] stateStack = new int[16];
    /**
     * Number of saved states, which is also the index of the next free slot.
     */
    private int stackTop = 0;

    /**
     * Saves the current state so a later popState returns to it. The callers then assign the new
     * state themselves.
     */
    private void pushCurrentState() {
        pushState(state);
    }

    /**
     * Pushes the given state, not the current one, so callers may set state before or after
     * calling it. When the array is full its capacity doubles: 16, then 32, then 64, limited only
     * by memory.
     */
    private void pushState(int newState) {
        if (stackTop == stateStack.length) {
            int[] newStack = new int[2 * stackTop];
            System.arraycopy(stateStack, 0, newStack, 0, stackTop);
            stateStack = newStack;
        }
        stateStack[stackTop++] = newState;
    }

    /**
     * Restores the most recently saved state. This requires stackTop > 0: the '}' handlers check
     * that first, while the other callers rely on a matching earlier push, and an empty stack
     * would throw ArrayIndexOutOfBoundsException.
     */
    private void popState() {
        state = stateStack[--stackTop];
    }

    /**
     * Offset of the next unread char in input. Only nextChar and the emit helpers move it, and
     * scan methods otherwise look ahead with offsets relative to it.
     */
    private int index;
    /**
     * One-based line and column of the next unread char. nextChar maintains both; the emit helpers
     * only add to column.
     */
    private int line = 1;
    private int column = 1;
    private final String fileName;
    private final String input;
    /**
     * Text of the token being built. It is cleared at each attempt in scanToken, and it can differ
     * from the source because entity references are decoded, doubled quotes are collapsed and line
     * breaks are normalized.
     */
    private final StringBuilder text = new StringBuilder();
    /**
     * The token under construction. error() also reads it, so error messages report the start of
     * the current token rather than the char at fault.
     */
    private CommonToken token;
    private final XMLVersion xmlVersion;

    public XQueryLexer(String input, String fileName, XMLVersion xmlVersion) {
        this.input = input;
        this.fileName = fileName;
        this.xmlVersion = xmlVersion;
    }

    /* ************************************************************************** */
    /* Helper Methods */
    /* ************************************************************************** */

    public static boolean isNameChar(int c, XMLVersion xmlVersion) {
        // A negative code, such as the -1 that peekChar returns past the end, is never a name
        // char. XMLVersion.XML11 selects the XML 1.1 name rules, and any other value uses XML 1.0.
        if (c < 0)
            return false;
        if (xmlVersion == XMLVersion.XML11)
            return XML11Char.isXML11Name(c);
        else
            return XMLChar.isName(c);
    }

    /**
     * Same version switch as isNameChar, but for the first char of a name.
     */
    public static boolean isNameStartChar(int c, XMLVersion xmlVersion) {
        if (c < 0)
            return false;
        if (xmlVersion == XMLVersion.XML11)
            return XML11Char.isXML11NameStart(c);
        else
            return XMLChar.isNameStart(c);
    }

    /**
     * Used by scanCharRef to reject code points that are not legal XML chars in the selected
     * version.
     */
    private boolean isValid(int c) {
        if (xmlVersion == XMLVersion.XML11)
            return XML11Char.isXML11Valid(c);
        else
            return XMLChar.isValid(c);
    }

    /**
     * Shorthand for isNameChar with this lexer's own XML version.
     */
    private boolean isName(int c) {
        return isNameChar(c, xmlVersion);
    }

    /**
     * An NCName excludes ':', so a char that passes here can start a prefix or a local name but
     * never contains the colon itself.
     */
    private boolean isNCNameStart(int c) {
        if (c < 0)
            return false;
        else if (xmlVersion == XMLVersion.XML11)
            return XML11Char.isXML11NCNameStart(c);
        else
            return XMLChar.isNCNameStart(c);
    }

    /**
     * Accepts the chars allowed after the first char of an NCName; -1 at end of input is rejected.
     */
    private boolean isNCName(int c) {
        if (c < 0)
            return false;
        else if (xmlVersion == XMLVersion.XML11)
            return XML11Char.isXML11NCName(c);
        else
            return XMLChar.isNCName(c);
    }

    /**
     * Uses the XML definition of whitespace for the selected version; -1 is not whitespace.
     */
    private boolean isWhitespace(int c) {
        if (c < 0)
            return false;
        else if (xmlVersion == XMLVersion.XML11)
            return XML11Char.isXML11Space(c);
        else
            return XMLChar.isSpace(c);
    }

    /**
     * Decides whether a keyword or literal needs a separator before the next char. '-' and '.' are
     * left out so input such as "1-2" stays legal after a numeric literal, while "10div 3" or
     * "returnx" is rejected.
     */
    private boolean isNameCharNoDotOrDash(int c) {
        return c != '-' && c != '.' && isName(c);
    }

    /**
     * Looks ahead without consuming. It returns the raw char at index + pos, or -1 at or past the
     * end, and it does not fold CR LF, which nextChar does.
     */
    private int peekChar(int pos) {
        int n = index + pos;
        if (n >= input.length()) {
            return -1;
        }
        return input.charAt(n);
    }

    /**
     * Throws XPST0003 when a name char other than '-' or '.' immediately follows a just-consumed
     * keyword or literal. For example, "1e3x" fails here after the numeric literal "1e3".
     */
    private void checkNoNameCharAfter(String op) {
        int c = peekChar(0);
        if (isNameCharNoDotOrDash(c)) {
            error("XPST0003", "'" + op + "' directly followed by namechar characters, " + "separate by whitespace to fix");
        }
    }

    /**
     * Always throws, so no call to it returns normally. The reported position is taken from the
     * current token.
     */
    private void error(String w3cCode, String message) {
        throw new MinetraXQueryParseException(new XQueryStackTraceElementImpl(fileName, token), w3cCode, message);
    }

    /**
     * Consumes the offending char through nextChar so the message can quote it. At end of input,
     * nextChar raises the end-of-input error instead. Chars outside printable ASCII also get their
     * hex code: a tab becomes "(#x9)".
     */
    private void unexpectedChar() {
        int c = nextChar();
        String message = "unexpected character '" + (char) c + '\'';
        if (c < 32 || c > 126) {
            message += " (#x" + Integer.toHexString(c).toUpperCase() + ")";
        }
        error("XPST0003", message);
    }

    /**
     * Matches a keyword pattern at index without consuming anything. A ' ' in the pattern needs at
     * least one whitespace char or comment, '_' allows zero or more, and every other char must
     * match exactly. It returns the raw char count or -1. For "for $" against "for  $x":
     * 'f','o','r' give 3, ' ' skips two spaces to 5, and '$' gives 6; against "for$x" the ' '
     * finds nothing, so the result is -1.
     */
    private int matchKeywordLength(String key) {
        int len = key.length();
        int n = 0;
        for (int k = 0; k < len; k++) {
            switch (key.charAt(k)) {
            case ' ':
                int n2 = skipWhitespaceAndComments(n);
                if (n2 != n)
                    n = n2;
                else
                    return -1;
                break;
            case '_':
                n = skipWhitespaceAndComments(n);
                break;
            default:
                if (peekChar(n) == key.charAt(k))
                    n++;
                else
                    return -1;
            }
        }
        return n;
    }

    /**
     * Returns an offset relative to index, starting from the relative offset start, and never
     * consumes. Inside a comment it recurses at each step, so a nested "(:" is skipped as a whole
     * comment. After a comment closes it recurses again, so "(:a:) (:b:) x" skips both comments
     * and the spaces between them.
     */
    private int skipWhitespaceAndComments(int start) {
        int n = start;

        // skip whitespace
        while (isWhitespace(peekChar(n)))
            n++;

        // Inside the comment, every char that is neither whitespace, nor the start of a nested
        // comment, nor ":)" is passed over one at a time by the n++ below.
        if (peekChar(n) == '(' && peekChar(n + 1) == ':') {
            n += 2;
            for (;;) {
                n = skipWhitespaceAndComments(n);
                if (peekChar(n) == ':' && peekChar(n + 1) == ')') {
                    n += 2;
                    n = skipWhitespaceAndComments(n);
                    break;
                }
                if (peekChar(n) == -1) {
                    // line and column here are still the position at the token start, because
                    // skipping only peeks; an unclosed comment therefore reports where the scan
                    // began.
                    error("XPST0003", "Unclosed comment starting at " + line + ':' + column);
                    return n;
                }
                n++;
            }
        }
        return n;
    }

    /**
     * Offset-based like skipWhitespaceAndComments. If no NCName starts at start, it returns start
     * unchanged, so a caller can detect "no name" when start and end are equal.
     */
    private int scanNCName(int start) {
        int n = start;
        if (isNCNameStart(peekChar(start))) {
            do {
                n++;
            } while (isNCName(peekChar(n)));
        }
        return n;
    }

    /**
     * Accepts an optional "prefix:" part. If a colon follows but no local name does, the result
     * stops right after the colon: "a:" yields offset 2.
     */
    private int scanQName(int start) {
        int n = scanNCName(start);
        if (peekChar(n) == ':') {
            n = scanNCName(n + 1);
        }
        return n;
    }

    /**
     * The only method that moves across line breaks. A lone CR and a CR LF pair both become one
     * '\n' (the pair advances index by 2), and the line count rises while column resets to 1.
     * Reading past the end throws XPST0003 with the token's start position, which is how every
     * unterminated construct ends.
     */
    private char nextChar() {
        if (index == input.length())
            error("XPST0003", "unexpected end of input. start of token at " + fileName + ":" + token.getLine() + ":" + token.getCharPositionInLine());
        char c = input.charAt(index++);
        if (c == '\r') {
            if (peekChar(0) == '\n') {
                index++;
            }
            c = '\n';
        }
        if (c == '\n') {
            line++;
            column = 1;
        }
        else {
            column++;
        }
        return c;
    }

    /** Skips up to index + number, so that a CR LF pair counts as the two chars it spans. */
    private void skipChars(int number) {
        skipTo(index + number);
    }

    /**
     * Because nextChar can advance index by two for CR LF, the loop tests with '<' and may stop
     * one past newIndex when a pair straddles it.
     */
    private void skipTo(int newIndex) {
        while (index < newIndex) {
            nextChar();
        }
    }

    /**
     * Each char must match exactly. On the first mismatch, the found char is consumed for the
     * message and XPST0003 is thrown.
     */
    private void expect(String string) {
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (peekChar(0) == c) {
                nextChar();
            }
            else {
                error("XPST0003", "expected '" + c + "', found '" + nextChar() + '\'');
            }
        }
    }

    /**
     * Appends the char after nextChar has normalized it, so a CR LF in content becomes one '\n' in
     * the token text.
     */
    private void consume() {
        char c = nextChar();
        text.append(c);
    }

    /** Consumes up to index + number, so that a CR LF pair counts as the two chars it spans. */
    private void consumeChars(int number) {
        // The end is fixed at index + number before the loop, so a CR LF pair counts as two of the
        // requested chars.
        int end = index + number;
        while (index < end) {
            consume();
        }
    }

    /**
     * Moves index and column by the string's length without nextChar, so the line count never
     * changes. Callers pass only single-line literals whose presence they have already checked
     * with peekChar.
     */
    private void emitString(String f) {
        text.append(f);
        int skip = f.length();
        index += skip;
        column += skip;
    }

    /**
     * The one-char form of emitString, with the same rule: the caller has already peeked at c, and
     * c is not a line break.
     */
    private void emitChar(char c) {
        text.append(c);
        index++;
        column++;
    }

    /**
     * Decodes one reference starting at '&' into text. The five names lt, gt, amp, apos and quot
     * map to their chars, and "&#" hands off to scanCharRef. For example, "&amp;" appends '&' and
     * consumes five chars. Any other name fails at its first unexpected char.
     */
    private void scanEntityRef() {
        expect("&");
        switch (peekChar(0)) {
        case 'l':
            nextChar();
            expect("t;");
            text.append('<');
            break;
        case 'g':
            nextChar();
            expect("t;");
            text.append('>');
            break;
        case 'a':
            nextChar();
            switch (peekChar(0)) {
            case 'm':
                nextChar();
                expect("p;");
                text.append('&');
                return;
            case 'p':
                nextChar();
                expect("os;");
                text.append('\'');
                return;
            default:
                unexpectedChar();
                return;
            }
        case 'q':
            nextChar();
            expect("uot;");
            text.append('"');
            break;
        case '#':
            nextChar();
            scanCharRef();
            break;
        default:
            unexpectedChar();
            break;
        }
    }

    /**
     * Called just after "&#"; an 'x' selects hex digits. Code points from 0x10000 are written as a
     * surrogate pair: for 0x1F600, bits is 0xF600, the high unit is 0xD800 + 0x3D = 0xD83D, and
     * the low unit is 0xDC00 + 0x200 = 0xDE00.
     */
    private void scanCharRef() {
        int value;
        if (peekChar(0) == 'x') {
            nextChar();
            value = scanHexRef();
        }
        else {
            value = scanDecimalRef();
        }
        if (!isValid(value))
            error("XQST0090", "XML character reference to an illegal character, codepoint " + value);
        if (value < 0x10000) {
            text.append((char) value);
        }
        else if (value < 0x110000) {
            int bits = value - 0x10000;
            text.append((char) (0xD800 + (bits >> 10)));
            text.append((char) (0xDC00 + (bits & 0x3FF)));
        }
        else {
            String message = "illegal character reference " + value;
            error("XPST0003", message);
        }
    }

    /**
     * Needs at least one digit: "&#;" fails on the ';'. The value is a long, so "&#99999999999;"
     * is rejected once it passes Integer.MAX_VALUE, before the int cast could wrap.
     */
    private int scanDecimalRef() {
        // The loop runs at least once and stops only at ';', so any non-digit before the ';'
        // fails. For example, "65;" yields 65, and the ';' is consumed.
        long value = 0;
        do {
            int c = peekChar(0);
            if (c >= '0' && c <= '9') {
                nextChar();
                value = value * 10 + (c - '0');

                // check that the value is not too big
                if (value > Integer.MAX_VALUE) {
                    error("XQST0090", "XML character reference to an illegal character, codepoint " + value);
                }
            }
            else {
                unexpectedChar();
            }
        } while (peekChar(0) != ';');
        nextChar(); // skip ';'
        return (int) value;
    }

    /**
     * Digits may be upper or lower case. For example, "41;" gives 4 * 16 + 1 = 65. As in the
     * decimal form, the running value is checked against Integer.MAX_VALUE after each digit, and
     * "&#x;" fails on the ';'.
     */
    private int scanHexRef() {
        long value = 0;
        int c = peekChar(0);
        do {
            int d;
            if (c >= '0' && c <= '9')
                d = c - '0';
            else if (c >= 'a' && c <= 'f')
                d = c - 'a' + 10;
            else if (c >= 'A' && c <= 'F')
                d = c - 'A' + 10;
            else {
                unexpectedChar();
                return -1;
            }
            nextChar(); // skip digit
            value = value * 16 + d;

            if (value > Integer.MAX_VALUE) {
                error("XQST0090", "XML character reference to an illegal character, codepoint " + value);
            }

            c = peekChar(0);
        } while (c != ';');
        nextChar(); // skip ;
        return (int) value;
    }

    /**
     * Consumes an NCName into text. The first char must be an NCName start char, otherwise
     * unexpectedChar throws.
     */
    private void scanNCNameToken() {
        if (!isNCNameStart(peekChar(0))) {
            unexpectedChar();
        }
        do {
            consume();
        } while (isNCName(peekChar(0)));
    }

    /**
     * Consumes digits, an optional '.' with digits, and an optional exponent. The return depends
     * only on the form: "12" gives 206, "1.5", ".5" and "1." give 207, and "1e3" or "2.5E-1" gives
     * 208. An exponent needs at least one digit, so "1e" fails, and the trailing separator check
     * rejects "12abc".
     */
    private int scanNumericLiteral() {
        boolean dotSeen = false;
        boolean dotFirst = true;
        int c = peekChar(0);
        while (c >= '0' && c <= '9') {
            consume();
            c = peekChar(0);
            dotFirst = false;
        }
        if (c == '.') {
            dotSeen = true;
            consume();
            c = peekChar(0);
            if (c >= '0' && c <= '9') {
                do {
                    consume();
                    c = peekChar(0);
                } while (c >= '0' && c <= '9');
            }
            else if (dotFirst) {
                unexpectedChar();
            }
        }
        if (c == 'e' || c == 'E') {
            consume();
            c = peekChar(0);
            if (c == '+' || c == '-') {
                consume();
                c = peekChar(0);
            }
            if (c < '0' || c > '9') {
                unexpectedChar();
            }
            do {
                consume();
                c = peekChar(0);
            } while (c >= '0' && c <= '9');
            checkNoNameCharAfter("numeric literal");
            return 208;
        }
        else {
            checkNoNameCharAfter("numeric literal");
            return (dotSeen) ? 207 : 206;
        }
    }

    /**
     * A colon, when present, must be followed by a local name, so "a:" fails here. The "prefix:*"
     * wildcard is handled separately by scanInitial.
     */
    private void scanQNameToken() {
        scanNCNameToken();
        if (peekChar(0) == ':') {
            emitChar(':');
            scanNCNameToken();
        }
    }

    /**
     * At least one whitespace char is required. The whitespace is consumed into text because in
     * direct constructors it is a token in its own right.
     */
    private void scanWhitespace() {
        if (!isWhitespace(peekChar(0)))
            unexpectedChar();
        do {
            consume();
        } while (isWhitespace(peekChar(0)));
    }

    /**
     * The delimiting quotes are not put into text. A doubled delimiter becomes one char, the other
     * quote kind is plain text, and entity references are decoded: 'it''s' yields it's. A missing
     * closing quote ends in the end-of-input error from nextChar. The guard also rejects a start
     * char that is not a quote, which scanCollationUri relies on.
     */
    private void scanStringLiteral(int quote) {
        if (peekChar(0) != quote || (quote != '\'' && quote != '\"')) {
            unexpectedChar();
        }
        nextChar();
        for (;;) {
            int c1 = peekChar(0);
            if (c1 == quote) {
                if (peekChar(1) == quote) {
                    consume();
                    nextChar();
                    continue;
                }
                else {
                    nextChar();
                }
                break;
            }
            else if (c1 == '&') {
                scanEntityRef();
                continue;
            }
            else
                consume();
        }
    }

    /* ************************************************************************** */
    /* Functions matchXXX */
    /* ************************************************************************** */

    private boolean matchAxis(String axis) {
        // Matches an axis name, optional whitespace or comments, and "::". Only the name and "::"
        // go into text, so "child :: x" gives the text "child::". Offsets use axis.length(), which
        // is safe because no axis name contains a space or '_'. If "::" does not follow, nothing
        // is consumed.
        if (matchKeywordLength(axis) == -1) {
            return false;
        }
        int length = axis.length();
        int k = skipWhitespaceAndComments(length);
        if (peekChar(k) == ':' && peekChar(k + 1) == ':') {

            // emit the axis name
            emitString(axis);
            // skip whitespace and comments
            skipChars(k - length);
            // lex ::
            emitString("::");
            return true;
        }
        else
            return false;
    }

    /**
     * On success, the whole matched span is consumed into text, including any whitespace or
     * comments inside the pattern. A keyword ending in a name char then requires a separator, and
     * a failed check throws instead of returning false. That is why longer keywords must be tried
     * before their prefixes: "delete node" tried first on "delete nodes" would throw on the 's'.
     */
    private boolean matchKeyword(String key) {
        int length = matchKeywordLength(key);
        if (length == -1)
            return false;
        consumeChars(length);

        // if the key ends with a namechar other than '-' or '.', no namechar may follow
        if (isNameCharNoDotOrDash(key.charAt(key.length() - 1)))
            checkNoNameCharAfter(key);

        return true;
    }

    /**
     * A keyword followed, after optional whitespace or comments, by a string literal. The keyword
     * and the gap are skipped, so the token text is only the string's content: xquery version 'x'
     * yields x. If no quote follows, it returns false and consumes nothing.
     */
    private boolean matchKeywordString(String key) {
        int length = matchKeywordLength(key);
        if (length == -1)
            return false;
        length = skipWhitespaceAndComments(length);
        int quote = peekChar(length);
        if (quote != '"' && quote != '\'')
            return false;
        skipTo(index + length);
        scanStringLiteral(quote);
        return true;
    }

    /**
     * A keyword, then optional whitespace or comments, then '{'. All of it is skipped, so the
     * token text is empty. When exprRequired is set, "{ }" holding only whitespace or comments
     * throws XPST0003. Offsets use key.length(), which suits the single-word keys its callers
     * pass.
     */
    private boolean matchKeywordBrace(String key, boolean exprRequired) {
        if (matchKeywordLength(key) == -1)
            return false;
        int length = key.length();
        int k = skipWhitespaceAndComments(length);
        if (peekChar(k) != '{') {
            return false;
        }
        if (exprRequired) {
            int k2 = skipWhitespaceAndComments(k + 1);
            if (peekChar(k2) == '}')
                error("XPST0003", "The enclosed expression is not optional.");
        }
        skipChars(k + 1);
        return true;
    }

    /**
     * A computed constructor with a literal name, such as "element foo {". The keyword and the
     * gaps are skipped, only the QName goes into text, and the '{' is consumed. Without a '{'
     * after the name, nothing is consumed; the callers try the brace-only form first, which covers
     * "element {".
     */
    private boolean matchKeywordQName(String key) {
        if (matchKeywordLength(key) == -1)
            return false;
        int startQName = skipWhitespaceAndComments(key.length());
        int endQName = scanQName(startQName);
        int k = skipWhitespaceAndComments(endQName);
        if (peekChar(k) != '{') {
            return false;
        }
        skipChars(startQName);
        consumeChars(endQName - startQName);
        skipChars(k - endQName + 1); // include {

        return true;
    }

    /**
     * Puts the keyword, whatever lies between it and '(', and the '(' itself into text: "node ( )"
     * gives the text "node (". The ')' is left for the kind test states.
     */
    private boolean matchKeywordParen(String key) {
        if (matchKeywordLength(key) == -1)
            return false;
        int length = key.length();
        int k = skipWhitespaceAndComments(length);
        if (peekChar(k) != '(') {
            return false;
        }
        // emit the keyword
        emitString(key);
        // consume whitespace, comments and the opening parenthesis
        consumeChars(k - length + 1);
        return true;
    }

    /* ************************************************************************** */
    /* Scanner Macros */
    /* ************************************************************************** */

    /** Match an operator; returns -1 if none matches. */
    private int scanOperator() {

        // Shared by STATE_AFTER_OPERAND and STATE_AFTER_INSTANCEOF. Most operators set
        // STATE_INITIAL because an operand must follow. When the method returns -1, no input has
        // been consumed: keyword attempts only peek on failure, and the one consuming branch, '!',
        // throws unless '=' follows.
        switch (peekChar(0)) {
        case '$':
            emitChar('$');
            // The variable name after '$' is read by scanItemType, which returns to operator
            // position afterwards.
            state = STATE_ITEM_TYPE;
            return 73;
        case ',':
            emitChar(',');
            state = STATE_INITIAL;
            return 47;
        case '=':
            emitChar('=');
            state = STATE_INITIAL;
            return 34;
        case '<':
            switch (peekChar(1)) {
            case '=':
                emitString("<=");
                state = STATE_INITIAL;
                return 112;
            case '<':
                emitString("<<");
                state = STATE_INITIAL;
                return 122;
            default:
                emitChar('<');
                state = STATE_INITIAL;
                return 111;
            }
        case '>':
            switch (peekChar(1)) {
            case '=':
                emitString(">=");
                state = STATE_INITIAL;
                return 114;
            case '>':
                emitString(">>");
                state = STATE_INITIAL;
                return 123;
            default:
                emitChar('>');
                state = STATE_INITIAL;
                return 113;
            }
        case '!':
            consume();
            if (peekChar(0) == '=') {
                consume();
            }
            else {
                error("XPST0003", "expected '!=', found '!" + (char) peekChar(0) + '\'');
                break;
            }
            state = STATE_INITIAL;
            return 110;
        case '-':
            emitChar('-');
            state = STATE_INITIAL;
            return 127;
        case 'd':
            if (matchKeyword("div")) {
                state = STATE_INITIAL;
                return 129;
            }
            break;
        case 'i':
            // The second char picks which keywords to try. "intersect" is tried before "instance
            // of", and both fail without consuming on other input.
            switch (peekChar(1)) {
            case 'n':
                if (matchKeyword("intersect")) {
                    state = STATE_INITIAL;
                    return 134;
                }
                if (matchKeyword("instance of")) {
                    // "instance of" is followed by a sequence type, which STATE_AFTER_INSTANCEOF
                    // reads.
                    state = STATE_AFTER_INSTANCEOF;
                    return 136;
                }
                break;
            case 'd':
                if (matchKeyword("idiv")) {
                    state = STATE_INITIAL;
                    return 130;
                }
                break;
            case 's':
                if (matchKeyword("is")) {
                    state = STATE_INITIAL;
                    return 121;
                }
                break;
            }
            break;
        case '|':
            emitChar('|');
            state = STATE_INITIAL;
            return 132;
        case 'u':
            if (matchKeyword("union")) {
                state = STATE_INITIAL;
                return 133;
            }
            break;
        case 't':
            switch (peekChar(1)) {
            case 'o':
                if (matchKeyword("to")) {
                    state = STATE_INITIAL;
                    return 125;
                }
                break;
            case 'h':
                if (matchKeyword("then")) {
                    state = STATE_INITIAL;
                    return 106;
                }
                break;
            case 'r':
                if (matchKeyword("treat as")) {
                    state = STATE_AFTER_INSTANCEOF;
                    return 137;
                }
                break;
            }
            break;
        case 'g':
            switch (peekChar(1)) {
            case 't':
                if (matchKeyword("gt")) {
                    state = STATE_INITIAL;
                    return 119;
                }
                break;
            case 'e':
                if (matchKeyword("ge")) {
                    state = STATE_INITIAL;
                    return 120;
                }
                break;
            }
            break;
        case 'f':
            if (matchKeyword("ftcontains")) {
                state = STATE_INITIAL;
                return 124;
            }
            break;
        case ';':
            emitChar(';');
            state = STATE_INITIAL;
            return 31;
        case ':':
            if (peekChar(1) == '=') {
                emitString(":=");
                state = STATE_INITIAL;
                return 62;
            }
            break;
        case '(':
            // Opens an XQuery comment. The current state is saved so the closing ":)" resumes
            // operator scanning, and BADTOKEN makes scanToken loop.
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;

        case 'w':
            if (matchKeyword("where")) {
                state = STATE_INITIAL;
                return 78;
            }
            break;

        case 'l':
            switch (peekChar(1)) {
            case 't':
                if (matchKeyword("lt")) {
                    state = STATE_INITIAL;
                    return 117;
                }
                break;

            case 'e':
                // Without this guard, "let $x" after an operand would match "le" and then throw on
                // the 't' during the separator check, instead of reaching the "let $" branch in
                // scanAfterOperand.
                if (peekChar(2) != 't') {
                    if (matchKeyword("le")) {
                        state = STATE_INITIAL;
                        return 118;
                    }
                }
                break;
            }
            break;

        case 'r':
            if (matchKeyword("return")) {
                state = STATE_INITIAL;
                return 70;
            }
            break;
        case 's':
            if (matchKeyword("satisfies")) {
                state = STATE_INITIAL;
                return 88;
            }
            break;
        case '[':
            emitChar('[');
            state = STATE_INITIAL;
            return 144;
        case 'n':
            if (matchKeyword("ne")) {
                state = STATE_INITIAL;
                return 116;
            }
            break;
        }
        // Reached for any char that starts no operator; the caller decides what else the input can
        // be.
        return -1; // no operator found, could be anything else
    }

    /** Scans a token at the start of an expression. */
    private int scanInitial() {

        // Keyword dispatch keyed on the first one to three chars. Anything unmatched falls through
        // to the name scan at the end of the method, which yields a function name, a QName or a
        // wildcard. Branches that return without assigning state leave it at STATE_INITIAL,
        // because another operand token follows.
        int c = peekChar(0);
        switch (c) {
        case 'x':
            // The version string becomes this token's text; STATE_XML_DECL then reads an optional
            // encoding.
            if (matchKeywordString("xquery version")) {
                state = STATE_XML_DECL;
                return 36;
            }
            break;
        case 'm':
            if (matchKeyword("module namespace")) {
                state = STATE_PROLOG_LITERAL;
                return 32;
            }
            break;
        case 'd':
            switch (peekChar(1)) {
            case 'e':
                switch (peekChar(2)) {
                case 'c':
                    // The "declare ..." alternatives are checked in order. Each needs real
                    // whitespace between its words, and none is a prefix of a later one that could
                    // throw on a name char.
                    if (matchKeyword("declare boundary-space")) {
                        state = STATE_BOUNDARY_SPACE;
                        return 222;
                    }
                    if (matchKeyword("declare construction")) {
                        state = STATE_AFTER_OPERAND;
                        return 224;
                    }
                    if (matchKeyword("declare copy-namespaces")) {
                        state = STATE_COPY_NAMESPACES;
                        return 44;
                    }
                    if (matchKeyword("declare default element")) {
                        state = STATE_COPY_NAMESPACES;
                        return 58;
                    }
                    if (matchKeyword("declare default function")) {
                        state = STATE_COPY_NAMESPACES;
                        return 212;
                    }
                    if (matchKeyword("declare option")) {
                        state = STATE_OPTION_NAME;
                        return 39;
                    }
                    if (matchKeyword("declare default collation")) {
                        state = STATE_PROLOG_LITERAL;
                        return 213;
                    }
                    if (matchKeyword("declare ft-option")) {
                        state = STATE_AFTER_OPERAND;
                        return 38;
                    }
                    if (matchKeyword("declare namespace")) {
                        state = STATE_PROLOG_LITERAL;
                        return 211;
                    }
                    if (matchKeyword("declare ordering")) {
                        state = STATE_ORDERING_MODE;
                        return 41;
                    }
                    if (matchKeyword("declare default order")) {
                        state = STATE_AFTER_OPERAND;
                        return 50;
                    }
                    // No state change: the function name and its parameter list are read as
                    // ordinary names and parentheses in STATE_INITIAL.
                    if (matchKeyword("declare function")) {
                        return 225;
                    }
                    if (matchKeyword("declare base-uri")) {
                        state = STATE_PROLOG_LITERAL;
                        return 40;
                    }
                    if (matchKeyword("declare revalidation strict")) {
                        return 53;
                    }
                    if (matchKeyword("declare revalidation lax")) {
                        return 54;
                    }
                    if (matchKeyword("declare revalidation skip")) {
                        return 55;
                    }
                    if (matchKeyword("declare validation lax")) {
                        // STATE_AFTER_OPERAND is pushed for the kind test states to pop back to;
                        // the other validation modes below do the same.
                        pushState(STATE_AFTER_OPERAND);
                        state = STATE_KIND_TEST_TAIL;
                        return 65;
                    }
                    if (matchKeyword("declare validation strict")) {
                        pushState(STATE_AFTER_OPERAND);
                        state = STATE_KIND_TEST_TAIL;
                        return 66;
                    }
                    if (matchKeyword("declare validation skip")) {
                        pushState(STATE_AFTER_OPERAND);
                        state = STATE_KIND_TEST_TAIL;
                        return 67;
                    }
                    // The '$' is part of the keyword, so STATE_ITEM_TYPE reads the variable name
                    // next.
                    if (matchKeyword("declare variable $")) {
                        state = STATE_ITEM_TYPE;
                        return 61;
                    }
                    if (matchKeyword("declare updating function")) {
                        return 226;
                    }
                    break;
                case 's':
                    // "descendant" has ten letters, so offset 10 is the char right after it; a '-'
                    // there selects "descendant-or-self". If that axis does not match, the breaks
                    // fall through to the plain name scan.
                    if (peekChar(10) == '-') {
                        if (matchAxis("descendant-or-self"))
                            return 153;
                        break;
                    }
                    if (matchAxis("descendant"))
                        return 152;
                    break;
                case 'l':
                    // "delete nodes" is tried first, because "delete node" would match its prefix
                    // and then throw on the trailing 's'.
                    if (matchKeyword("delete nodes") || matchKeyword("delete node")) {
                        state = STATE_INITIAL;
                        return 95;
                    }
                    break;
                }
                break;
            case 'o':
                // "document-node(" is the kind test. It is tried before the "document {"
                // constructor, whose keyword is a prefix of it.
                if (matchKeywordParen("document-node")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 217;
                }
                if (matchKeywordBrace("document", false)) {
                    pushState(STATE_AFTER_OPERAND);
                    return 201;
                }
                break;
            }
            break;
        case 'o':
            switch (peekChar(1)) {
            case 'r':
                // '_' allows whitespace before the brace, and the '{' is part of the token.
                // STATE_AFTER_OPERAND is pushed so the matching '}' returns to operator position,
                // while the enclosed expression itself is read in STATE_INITIAL.
                if (matchKeyword("ordered_{")) {
                    pushState(STATE_AFTER_OPERAND);
                    return 168;
                }
                break;
            }
            break;
        case 'v':
            // The three validate forms are tried from plain to strict. "validate_{" cannot match
            // "validate lax {" because 'l' is neither whitespace nor '{'.
            if (matchKeyword("validate_{")) {
                pushState(STATE_AFTER_OPERAND);
                return 169;
            }
            if (matchKeyword("validate lax_{")) {
                pushState(STATE_AFTER_OPERAND);
                return 171;
            }
            if (matchKeyword("validate strict_{")) {
                pushState(STATE_AFTER_OPERAND);
                return 170;
            }
            break;
        case 'u':
            if (matchKeyword("unordered_{")) {
                pushState(STATE_AFTER_OPERAND);
                return 167;
            }
            break;
        case '(':
            if (peekChar(1) == '#') {
                emitString("(#");
                state = STATE_PRAGMA;
                return BADTOKEN;
            }

            if (peekChar(1) == ':') {
                emitString("(:");
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            else {
                // An ordinary parenthesis; the state stays STATE_INITIAL because an expression
                // follows.
                emitChar('(');
                return 209;
            }
        // Looks ahead past whitespace and comments for "as" after ')'. Then a type follows, as
        // after a parameter list. The check looks at the two letters and the char after them.
        case ')':
            emitChar(')');
            int k = skipWhitespaceAndComments(0);
            // For example, "f($a) as xs:int" enters the type state after ')', while "(1)
            // ascending" does not, because the 'c' after "as" is a name char.
            if (peekChar(k) == 'a' && peekChar(k + 1) == 's' && !isNameCharNoDotOrDash(peekChar(k + 2))) {
                state = STATE_AFTER_INSTANCEOF;
            }
            else {
                state = STATE_AFTER_OPERAND;
            }

            return 84;
        case '*':
            // A '*' at the start of an operand is a wildcard. "*:name" continues as a single token
            // returning 161, and the local name is required.
            consume();
            state = STATE_AFTER_OPERAND;
            if (peekChar(0) == ':') {
                consume();
                scanNCNameToken();
                return 161;
            }
            return 128;
        case '+':
            emitChar('+');
            return 126;
        case ',':
            emitChar(',');
            return 47;
        case ';':
            emitChar(';');
            return 31;
        case '.':
            // The char after the '.' separates ".." from a decimal such as ".5", which goes to
            // scanNumericLiteral with the dot not yet consumed, and from a single '.'.
            int dot1 = peekChar(1);
            state = STATE_AFTER_OPERAND;
            if (dot1 == '.') {
                emitString("..");
                checkNoNameCharAfter("..");
                return 148;
            }
            else if (dot1 >= '0' && dot1 <= '9') {
                return scanNumericLiteral();
            }
            else {
                emitChar('.');
                return 147;
            }
        case '/':
            // After '/' or '//', the state changes to STATE_AFTER_OPERAND only when whitespace
            // follows, as in a lone "/ "; otherwise a path step follows in STATE_INITIAL.
            if (peekChar(1) == '/') {
                emitString("//");
                if (isWhitespace(peekChar(0))) {
                    state = STATE_AFTER_OPERAND;
                }
                return 143;
            }
            emitChar('/');
            if (isWhitespace(peekChar(0))) {
                state = STATE_AFTER_OPERAND;
            }
            return 142;
        case '@':
            emitChar('@');
            return 149;
        case '{':
            emitChar('{');
            // STATE_AFTER_OPERAND is saved so the matching '}' resumes operator scanning after the
            // enclosed expression.
            pushState(STATE_AFTER_OPERAND);
            state = STATE_INITIAL;
            return 68;
        case '}':
            emitChar('}');
            // The guard leaves the state unchanged when a '}' arrives with nothing saved, rather
            // than underflowing the stack.
            if (stackTop > 0)
                popState();
            return 69;

        case '<':
            // Direct constructors. Each form pushes STATE_AFTER_OPERAND so its closing delimiter
            // pops back to operator position. A "<!" that starts neither a comment nor CDATA falls
            // out of the inner switch to the start-tag branch below.
            switch (peekChar(1)) {
            case '?':
                emitString("<?");
                pushState(STATE_AFTER_OPERAND);
                state = STATE_PI_TARGET;
                return 193;
            case '!':
                if (peekChar(2) == '-' && peekChar(3) == '-') {
                    emitString("<!--");
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_COMMENT;
                    return 190;
                }
                if (peekChar(2) == '[' && peekChar(3) == 'C' && peekChar(4) == 'D' && peekChar(5) == 'A' && peekChar(6) == 'T' && peekChar(7) == 'A'
                        && peekChar(8) == '[') {
                    emitString("<![CDATA[");
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_CDATA;
                    return 187;
                }
                break;
            }
            // Here state is assigned before the push; since pushState pushes the constant given to
            // it, the order does not matter.
            emitChar('<');
            state = STATE_START_TAG_ATTR;
            pushState(STATE_AFTER_OPERAND);
            return 172;

        case '$':
            emitChar('$');
            state = STATE_ITEM_TYPE;
            return 73;
        case '-':
            emitChar('-');
            return 127;
        case 'f':
            // The third char separates "for $" ('r') from the following axes ('l'). Offset 9 is
            // the char after "following", where '-' selects "following-sibling". Any other 'f'
            // word still gets the "ftnot" check.
            switch (peekChar(2)) {
            case 'r':
                if (matchKeyword("for $")) {
                    state = STATE_ITEM_TYPE;
                    return 71;
                }
                break;
            case 'l':
                if (peekChar(9) == '-') {
                    if (matchAxis("following-sibling"))
                        return 158;
                    break;
                }
                if (matchAxis("following"))
                    return 157;
                break;
            }
            if (matchKeyword("ftnot")) {
                return 231;
            }
            break;
        case 'l':
            // Both let forms end in '$', so the variable name is read by scanItemType. "let $"
            // fails without consuming on "let score $x" because 's' is not '$'.
            if (matchKeyword("let $")) {
                state = STATE_ITEM_TYPE;
                return 76;
            }
            if (matchKeyword("let score $")) {
                state = STATE_ITEM_TYPE;
                return 77;
            }
            break;
        case 's':
            switch (peekChar(1)) {
            case 'c':
                // "schema-attribute(" and "schema-element(" differ after "schema-", so neither
                // attempt can throw on the other's input.
                if (matchKeywordParen("schema-attribute")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 221;
                }
                if (matchKeywordParen("schema-element")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 219;
                }
                break;
            case 'e':
                if (matchAxis("self"))
                    return 146;
                break;
            case 'o':
                if (matchKeyword("some $")) {
                    state = STATE_ITEM_TYPE;
                    return 86;
                }
                break;
            }
            break;
        case 'e':
            switch (peekChar(1)) {
            case 'v':
                if (matchKeyword("every $")) {
                    state = STATE_ITEM_TYPE;
                    return 87;
                }
                break;
            case 'l':
                // The three element forms are tried from most to least specific: kind test
                // "element(", constructor "element {", then "element name {", whose QName becomes
                // the token text.
                if (matchKeywordParen("element")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 218;
                }
                if (matchKeywordBrace("element", false)) {
                    pushState(STATE_AFTER_OPERAND);
                    return 198;
                }
                if (matchKeywordQName("element")) {
                    // the QName has already been scanned
                    pushState(STATE_AFTER_OPERAND);
                    return 197;
                }
                break;
            default:
                break;
            }
            break;
        case 'i':
            switch (peekChar(1)) {
            case 'f':
                // Including the '(' in the pattern lets a name such as "iffy" fall through to the
                // name scan: the match fails at the second 'f' before any separator check.
                if (matchKeyword("if_(")) {
                    return 105;
                }
                break;

            case 'n':
                // The plural form is tried first for the same prefix reason as "delete nodes".
                if (matchKeyword("insert nodes") || matchKeyword("insert node")) {
                    state = STATE_INITIAL;
                    return 89;
                }
                break;

            case 'm':
                // Both import forms move to STATE_COPY_NAMESPACES, which accepts the "namespace"
                // keyword, the URI string and the following "at".
                if (matchKeyword("import module")) {
                    state = STATE_COPY_NAMESPACES;
                    return 60;
                }
                if (matchKeyword("import schema")) {
                    state = STATE_COPY_NAMESPACES;
                    return 56;
                }
                break;
            }
            break;

        case '\'':
        case '"':
            // The string's content, without its quotes, becomes the token text, and an operator is
            // expected next.
            scanStringLiteral(c);
            state = STATE_AFTER_OPERAND;
            return 35;
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
            state = STATE_AFTER_OPERAND;
            // Numeric literals are operands, so the state is set before scanning.
            return scanNumericLiteral();
        case 'c':
            switch (peekChar(1)) {
            case 'o':
                if (matchKeyword("copy $")) {
                    state = STATE_ITEM_TYPE;
                    return 100;
                }
                if (matchKeywordParen("comment")) {
                    // Same state pattern as the other kind tests; pushState stores the constant,
                    // so setting state first is harmless.
                    state = STATE_KIND_TEST_TAIL;
                    pushState(STATE_AFTER_OPERAND);
                    return 163;
                }
                // A computed comment must enclose an expression, so "comment { }" throws.
                if (matchKeywordBrace("comment", true)) {
                    pushState(STATE_AFTER_OPERAND);
                    return 205;
                }
                break;
            case 'h':
                if (matchAxis("child")) {
                    return 151;
                }
                break;
            }
            break;
        case 'p':
            switch (peekChar(1)) {
            case 'a':
                if (matchAxis("parent")) {
                    return 154;
                }
                break;
            case 'r':
                switch (peekChar(2)) {
                case 'e':
                    // Offset 9 is the char after "preceding", where '-' selects
                    // "preceding-sibling".
                    if (peekChar(9) == '-') {
                        if (matchAxis("preceding-sibling"))
                            return 160;
                        break;
                    }
                    if (matchAxis("preceding"))
                        return 159;
                    break;
                case 'o':
                    // The brace form is tried first, then "processing-instruction name {", then
                    // the kind test, which switches to STATE_PI_TEST.
                    if (matchKeywordBrace("processing-instruction", false)) {
                        pushState(STATE_AFTER_OPERAND);
                        return 204;
                    }
                    if (matchKeywordQName("processing-instruction")) {
                        // the QName has already been scanned
                        pushState(STATE_AFTER_OPERAND);
                        return 203;
                    }
                    if (matchKeywordParen("processing-instruction")) {
                        pushState(STATE_AFTER_OPERAND);
                        state = STATE_PI_TEST;
                        return 162;
                    }
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        case 'a':
            switch (peekChar(1)) {
            case 't':
                // The attribute axis ("attribute::") is checked first, then the kind test, both
                // constructor forms, and finally "at" followed by a string.
                if (matchAxis("attribute"))
                    return 150;
                if (matchKeywordParen("attribute")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 220;
                }
                if (matchKeywordBrace("attribute", false)) {
                    pushState(STATE_AFTER_OPERAND);
                    return 200;
                }
                if (matchKeywordQName("attribute")) {
                    pushState(STATE_AFTER_OPERAND);
                    return 199;
                }
                if (matchKeywordString("at")) {
                    state = STATE_PROLOG_LITERAL;
                    return 59;
                }
                break;
            case 'n':
                // Offset 8 is the char after "ancestor", where '-' selects "ancestor-or-self".
                if (peekChar(8) == '-') {
                    if (matchAxis("ancestor-or-self"))
                        return 156;
                    break;
                }
                if (matchAxis("ancestor"))
                    return 155;
                break;
            }
            break;
        case 'n':
            if (peekChar(1) == 'o') {
                // Any other name starting with "no" goes to the name scan.
                if (matchKeywordParen("node")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 165;
                }
                break;
            }
            break;
        case 't':
            switch (peekChar(1)) {
            case 'e':
                if (matchKeywordParen("text")) {
                    pushState(STATE_AFTER_OPERAND);
                    state = STATE_KIND_TEST_TAIL;
                    return 164;
                }
                if (matchKeywordBrace("text", true)) {
                    pushState(STATE_AFTER_OPERAND);
                    return 202;
                }
                break;
            case 'y':
                if (matchKeyword("typeswitch_(")) {
                    return 102;
                }
                break;
            }
            break;

        case 'r':
            // "replace value of node" is tried before "replace node"; they differ at the second
            // word, so neither can throw on the other.
            if (matchKeyword("rename node")) {
                state = STATE_INITIAL;
                return 96;
            }
            if (matchKeyword("replace value of node")) {
                state = STATE_INITIAL;
                return 98;
            }
            if (matchKeyword("replace node")) {
                state = STATE_INITIAL;
                return 97;
            }
            break;
        }

        // The fallback for names. A prefix followed by ":*" is a wildcard, returning 161.
        // Whitespace and comments after the name are skipped without entering text, so "count
        // ($x)" yields "count" as a function name, returning 210 and staying in STATE_INITIAL for
        // the arguments. Otherwise the result is a plain QName, returning 33, with an operator
        // expected next.
        scanNCNameToken();
        if (peekChar(0) == ':') {
            emitChar(':');
            if (peekChar(0) == '*') {
                emitChar('*');
                state = STATE_AFTER_OPERAND;
                return 161;
            }
            scanNCNameToken();
        }
        // Consuming the gap here also moves the token's stop index past it, since the stop index
        // is taken from index afterwards.
        skipTo(index + skipWhitespaceAndComments(0)); // skip whitespace inbetween QName and (
        if (peekChar(0) == '(' && peekChar(1) != ':' && peekChar(1) != '#') {
            return 210;
        }
        state = STATE_AFTER_OPERAND;
        return 33;
    }

    /**
     * Valid only right after "declare ordering"; any other input fails with XPST0003.
     */
    private int scanOrderingMode() {
        switch (peekChar(0)) {
        case 'o':
            if (matchKeyword("ordered")) {
                state = STATE_INITIAL;
                return 42;
            }
            break;
        case 'u':
            if (matchKeyword("unordered")) {
                state = STATE_INITIAL;
                return 43;
            }
            break;
        default:
            break;
        }
        unexpectedChar();
        return BADTOKEN;
    }

    /**
     * Operators are tried first, and when none matches no input has been consumed. Several
     * modifier keywords, such as "ascending" and "empty greatest", return without changing state,
     * because more modifiers or operators may follow. Any char that matches nothing is an error
     * here.
     */
    private int scanAfterOperand() {
        int result = scanOperator();
        if (result != -1) {
            return result;
        }

        int c = peekChar(0);
        switch (c) {
        case '{':
            emitChar('{');
            // Same rule as in STATE_INITIAL: the saved state resumes operator scanning after the
            // matching '}'.
            pushState(STATE_AFTER_OPERAND);
            state = STATE_INITIAL;
            return 68;
        case '}':
            emitChar('}');
            if (stackTop > 0)
                popState();
            return 69;
        case '\'':
        case '"':
            // The state stays here, so a string can follow an operand-level keyword without an
            // intervening operator.
            scanStringLiteral(c);
            return 35;
        case '(':
            emitChar('(');
            return 209;
        case ')':
            emitChar(')');
            return 84;
        case ']':
            emitChar(']');
            return 145;
        case '/':
            state = STATE_INITIAL;
            if (peekChar(1) == '/') {
                emitString("//");
                return 143;
            }
            emitChar('/');
            return 142;
        case '*':
            emitChar('*');
            state = STATE_INITIAL;
            return 128;
        case '+':
            emitChar('+');
            state = STATE_INITIAL;
            return 126;
        case '?':
            emitChar('?');
            return 214;
        case 'a':
            switch (peekChar(1)) {
            case 's':
                // A 'c' as the third char selects the "ascending" forms. "as last into" and "as
                // first into" are tried before the bare "as", which starts a sequence type.
                if (peekChar(2) == 'c') {
                    if (matchKeyword("ascending if_(")) {
                        state = STATE_INITIAL;
                        return 83;
                    }
                    if (matchKeyword("ascending")) {
                        return 81;
                    }
                    break;
                }
                if (matchKeyword("as last into")) {
                    state = STATE_INITIAL;
                    return 91;
                }
                if (matchKeyword("as first into")) {
                    state = STATE_INITIAL;
                    return 90;
                }
                if (matchKeyword("as")) {
                    state = STATE_AFTER_INSTANCEOF;
                    return 64;
                }
                break;

            case 'n':
                if (matchKeyword("and")) {
                    state = STATE_INITIAL;
                    return 109;
                }
                if (matchKeyword("any")) {
                    return 232;
                }
                break;
            case 'f':
                if (matchKeyword("after")) {
                    state = STATE_INITIAL;
                    return 93;
                }
                break;
            case 't':
                // The two-word "at" forms come before the bare "at", which would otherwise match
                // their prefix and throw on the following name char.
                if (matchKeyword("at start")) {
                    return 247;
                }
                if (matchKeyword("at end")) {
                    return 248;
                }
                if (matchKeyword("at least")) {
                    state = STATE_INITIAL;
                    return 240;
                }
                if (matchKeyword("at most")) {
                    state = STATE_INITIAL;
                    return 241;
                }
                if (matchKeyword("at")) {
                    state = STATE_INITIAL;
                    return 72;
                }
                break;

            case 'l':
                if (matchKeyword("all")) {
                    return 234;
                }
                break;
            }
            break;

        case 'b':
            if (matchKeyword("before")) {
                state = STATE_INITIAL;
                return 94;
            }
            break;

        case 'c':
            // "co" can only be "collation". The check on offset 3 then separates "cast"/"castable"
            // ('t') from "case" ('e').
            if (peekChar(1) == 'o') {
                if (matchKeyword("collation")) {
                    state = STATE_COLLATION_URI;
                    return 85;
                }
                break;
            }
            if (peekChar(3) == 't') {
                if (matchKeyword("castable as")) {
                    state = STATE_TYPE_NAME;
                    return 138;
                }
                if (matchKeyword("cast as")) {
                    state = STATE_TYPE_NAME;
                    return 139;
                }
                break;
            }
            // The case-sensitivity phrases are tried before the bare "case", which starts a
            // typeswitch clause type.
            if (matchKeyword("case insensitive")) {
                return 265;
            }
            if (matchKeyword("case sensitive")) {
                return 264;
            }
            if (matchKeyword("case")) {
                state = STATE_AFTER_INSTANCEOF;
                return 104;
            }
            break;
        case 'd':
            if (matchKeyword("default")) {
                return 103;
            }
            if (matchKeyword("descending")) {
                return 82;
            }
            if (matchKeyword("diacritics insensitive")) {
                return 269;
            }
            if (matchKeyword("diacritics sensitive")) {
                return 268;
            }
            if (matchKeyword("distance")) {
                return 244;
            }
            if (matchKeyword("different")) {
                return 246;
            }
            break;
        case 'f':
            // "ft" selects the full-text connectives. They return to STATE_INITIAL because an
            // operand follows each of them.
            if (peekChar(1) == 't') {
                if (matchKeyword("ftor")) {
                    state = STATE_INITIAL;
                    return 228;
                }
                if (matchKeyword("ftand")) {
                    state = STATE_INITIAL;
                    return 229;
                }
                if (matchKeyword("ftnot")) {
                    state = STATE_INITIAL;
                    return 231;
                }
                break;
            }
            if (matchKeyword("for $")) {
                state = STATE_ITEM_TYPE;
                return 71;
            }
            if (matchKeyword("from")) {
                state = STATE_INITIAL;
                return 242;
            }
            break;
        case 'e':
            switch (peekChar(1)) {
            case 'l':
                if (matchKeyword("else")) {
                    state = STATE_INITIAL;
                    return 107;
                }
                break;
            case 'n':
                if (matchKeyword("entire content")) {
                    return 249;
                }
                break;
            case 'x':
                switch (peekChar(2)) {
                case 't':
                    if (matchKeyword("external")) {
                        state = STATE_INITIAL;
                        return 63;
                    }
                    break;
                case 'a':
                    if (matchKeyword("exactly")) {
                        state = STATE_INITIAL;
                        return 239;
                    }
                    break;
                case 'c':
                    if (matchKeyword("except")) {
                        state = STATE_INITIAL;
                        return 135;
                    }
                }
                break;
            case 'm':
                if (matchKeyword("empty greatest")) {
                    return 51;
                }
                if (matchKeyword("empty least")) {
                    return 52;
                }
                break;
            case 'q':
                if (matchKeyword("eq")) {
                    state = STATE_INITIAL;
                    return 115;
                }
                break;
            }
            break;

        case 'i':
            switch (peekChar(1)) {
            case 'n':
                // "into" must be tried before "in", which would match its prefix and then throw on
                // the 't'.
                if (matchKeyword("into")) {
                    state = STATE_INITIAL;
                    return 92;
                }
                if (matchKeyword("in")) {
                    state = STATE_INITIAL;
                    return 75;
                }
                break;
            }
            break;

        case 'l':
            if (matchKeyword("language")) {
                return 254;
            }
            if (matchKeyword("levels")) {
                return 272;
            }
            if (matchKeyword("lowercase")) {
                return 266;
            }
            if (matchKeyword("let $")) {
                state = STATE_ITEM_TYPE;
                return 76;
            }
            if (matchKeyword("let score $")) {
                state = STATE_ITEM_TYPE;
                return 77;
            }
            break;

        case 'm':
            // "modify" is tried before "mod" for the same prefix reason.
            if (matchKeyword("modify")) {
                state = STATE_INITIAL;
                return 101;
            }
            if (matchKeyword("mod")) {
                state = STATE_INITIAL;
                return 131;
            }
            break;

        case 'n':
            if (matchKeyword("not in")) {
                state = STATE_INITIAL;
                return 230;
            }
            break;

        case 'o':
            switch (peekChar(1)) {
            case 'c':
                if (matchKeyword("occurs")) {
                    return 237;
                }
                break;
            case 'r':
                switch (peekChar(2)) {
                case 'd':
                    // A 'd' at offset 2 means "order by" or "ordered". Otherwise only "or" is
                    // tried, so input such as "other" fails the separator check.
                    if (matchKeyword("order by")) {
                        state = STATE_INITIAL;
                        return 80;
                    }
                    if (matchKeyword("ordered")) {
                        return 42;
                    }
                    break;
                default:
                    if (matchKeyword("or")) {
                        state = STATE_INITIAL;
                        return 108;
                    }
                    break;
                }
                break;
            case 'p':
                if (matchKeyword("option")) {
                    state = STATE_INITIAL;
                    return 270;
                }
                break;
            default:
                break;
            }
            break;

        case 'p':
            switch (peekChar(1)) {
            case 'h':
                if (matchKeyword("phrase")) {
                    return 236;
                }
                break;
            case 'r':
                if (matchKeyword("preserve")) {
                    state = STATE_INITIAL;
                    return 45;
                }
                break;
            case 'a':
                // Plural before singular, because "paragraph" would match the prefix of
                // "paragraphs" and throw. The same ordering is used for sentences and words below.
                if (matchKeyword("paragraphs")) {
                    return 251;
                }
                if (matchKeyword("paragraph")) {
                    return 253;
                }
                break;
            default:
                break;
            }
            break;

        case 'r':
            if (matchKeyword("relationship")) {
                return 271;
            }
            break;

        case 's':
            switch (peekChar(1)) {
            case 'a':
                if (matchKeyword("same")) {
                    return 245;
                }
                break;
            case 't':
                if (matchKeyword("stable order by")) {
                    state = STATE_INITIAL;
                    return 79;
                }
                if (matchKeyword("strip")) {
                    state = STATE_INITIAL;
                    return 223;
                }
                break;
            case 'c':
                if (matchKeyword("score")) {
                    state = STATE_INITIAL;
                    return 74;
                }
                break;
            case 'e':
                if (matchKeyword("sentences")) {
                    return 250;
                }
                if (matchKeyword("sentence")) {
                    return 252;
                }
                break;
            }
            break;

        case 't':
            switch (peekChar(1)) {
            case 'i':
                if (matchKeyword("times")) {
                    return 238;
                }
                break;
            }
            break;

        case 'u':
            if (matchKeyword("uppercase")) {
                return 267;
            }
            break;

        case 'w':
            switch (peekChar(1)) {
            case 'e':
                if (matchKeyword("weight")) {
                    state = STATE_INITIAL;
                    return 227;
                }
                break;
            case 'i':
                // The "without" forms come before "with", and the bare "with" comes last among the
                // "with" forms. "window" cannot collide, because "wit" already fails against
                // "win".
                if (matchKeyword("without wildcards")) {
                    return 260;
                }
                if (matchKeyword("without stemming")) {
                    return 261;
                }
                if (matchKeyword("without thesaurus")) {
                    return 262;
                }
                if (matchKeyword("without stop words")) {
                    return 263;
                }
                if (matchKeyword("without content")) {
                    return 273;
                }
                if (matchKeyword("with wildcards")) {
                    return 255;
                }
                if (matchKeyword("with stemming")) {
                    return 256;
                }
                if (matchKeyword("with thesaurus")) {
                    return 257;
                }
                if (matchKeyword("with stop words")) {
                    return 258;
                }
                if (matchKeyword("with default stop words")) {
                    return 259;
                }
                if (matchKeyword("with")) {
                    state = STATE_INITIAL;
                    return 99;
                }
                if (matchKeyword("window")) {
                    state = STATE_INITIAL;
                    return 243;
                }
                break;
            case 'o':
                if (matchKeyword("words")) {
                    return 235;
                }
                if (matchKeyword("word")) {
                    return 233;
                }
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }

        // Reached when nothing in either table matches, so the char is reported as unexpected.
        unexpectedChar();
        return BADTOKEN;
    }

    /**
     * An encoding string is optional, and its content becomes the token text. Either way the ';'
     * must come next; it is not consumed here, so the next call reads it in STATE_INITIAL. Without
     * an encoding, BADTOKEN makes scanToken loop straight to that ';'.
     */
    private int scanXmlDecl() {
        int result = BADTOKEN;
        if (matchKeywordString("encoding")) {
            result = 37;
        }
        if (peekChar(0) == ';') {
            state = STATE_INITIAL;
            return result;
        }
        else {
            unexpectedChar();
            return BADTOKEN;
        }
    }

    /**
     * Reads namespace-style prolog declarations: prefix names, '=', URI strings, ',' and "at" with
     * a string. Only ';' leaves the state, and anything else is scanned as an NCName.
     */
    private int scanPrologLiteral() {
        int c = peekChar(0);
        switch (c) {
        case '\'':
        case '\"':
            scanStringLiteral(c);
            return 35;
        case '=':
            emitChar('=');
            return 34;
        case ';':
            emitChar(';');
            state = STATE_INITIAL;
            return 31;
        case ',':
            emitChar(',');
            return 47;
        case 'a':
            if (matchKeywordString("at")) {
                return 59;
            }
            break;
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;
        default:
            break;
        }
        scanNCNameToken();
        return 33;
    }

    /**
     * Only a string literal is accepted after "collation"; a non-quote char fails in
     * scanStringLiteral. The state returns to operator position.
     */
    private int scanCollationUri() {
        state = STATE_AFTER_OPERAND;
        scanStringLiteral(peekChar(0));
        return 35;
    }

    /**
     * Reached after copy-namespaces, default element or function, and import module or schema. A
     * URI string switches to STATE_PROLOG_LITERAL so a following "at" is read there. "inherit" and
     * "no-inherit" end the declaration.
     */
    private int scanCopyNamespaces() {
        int c = peekChar(0);
        switch (c) {
        case 'p':
            if (matchKeyword("preserve")) {
                return 45;
            }
            break;
        case 'n':
            if (matchKeyword("namespace")) {
                state = STATE_PROLOG_LITERAL;
                return 57;
            }
            if (matchKeyword("no-preserve")) {
                return 46;
            }
            if (matchKeyword("no-inherit")) {
                state = STATE_INITIAL;
                return 49;
            }
            break;
        case 'd':
            if (matchKeyword("default element")) {
                return 58;
            }
            break;
        case 'i':
            if (matchKeyword("inherit")) {
                state = STATE_INITIAL;
                return 48;
            }
            break;
        case ',':
            consume();
            return 47;
        case '"':
        case '\'':
            scanStringLiteral(c);
            state = STATE_PROLOG_LITERAL;
            return 35;
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;
        }
        unexpectedChar();
        return BADTOKEN;
    }

    /**
     * Accepts only "strip" or "preserve" after "declare boundary-space".
     */
    private int scanBoundarySpace() {
        switch (peekChar(0)) {
        case 's':
            if (matchKeyword("strip")) {
                state = STATE_INITIAL;
                return 223;
            }
            break;
        case 'p':
            if (matchKeyword("preserve")) {
                state = STATE_INITIAL;
                return 45;
            }
            break;
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;
        default:
            break;
        }
        unexpectedChar();
        return BADTOKEN;
    }

    /**
     * Reads the single type name after "cast as" or "castable as". A trailing '?' is then read in
     * STATE_AFTER_OPERAND.
     */
    private int scanTypeName() {
        if (peekChar(0) == '(' && peekChar(1) == ':') {
            skipChars(2);
            pushCurrentState();
            state = STATE_XQUERY_COMMENT;
        }
        else {
            scanQNameToken();
            state = STATE_AFTER_OPERAND;
            return 33;
        }
        return BADTOKEN;
    }

    /**
     * Operators are tried first, so ',' or '$' can follow a type directly. Kind tests push
     * STATE_OCCURRENCE, so their ')' leads to an optional occurrence indicator. Keywords that can
     * follow a type come next, and any other input is scanned as an atomic type QName.
     */
    private int scanAfterInstanceOf() {
        int result = scanOperator();
        if (result != -1) {
            return result;
        }

        switch (peekChar(0)) {
        // No type starts with a quote: this is the new name of "rename node ... as".
        case '\'':
        // The string becomes the token text, and operator scanning resumes after it.
        case '"':
            scanStringLiteral(peekChar(0));
            state = STATE_AFTER_OPERAND;
            return 35;
        case '(':
            if (peekChar(1) == '#') {
                emitString("(#");
                state = STATE_PRAGMA;
                return BADTOKEN;
            }
            emitChar('(');
            state = STATE_INITIAL;
            return 209;
        case ')':
            // The look-ahead starts at offset 1, past the ')'. Only a ')' followed by "as" is
            // taken, and the state is kept; otherwise the QName scan below rejects the ')'.
            int k = skipWhitespaceAndComments(1);
            if (peekChar(k) == 'a' && peekChar(k + 1) == 's') {
                emitChar(')');
                return 84;
            }
            break;
        case 'i':
            // '_' allows whitespace inside the parentheses, so "item( )" also matches.
            if (matchKeyword("item(_)")) {
                state = STATE_OCCURRENCE;
                return 216;
            }
            if (matchKeyword("in")) {
                state = STATE_INITIAL;
                return 75;
            }
            break;
        case 'n':
            if (matchKeywordParen("node")) {
                state = STATE_KIND_TEST_TAIL;
                pushState(STATE_OCCURRENCE);
                return 165;
            }
            break;
        case 'a':
            if (matchKeywordParen("attribute")) {
                pushState(STATE_OCCURRENCE);
                state = STATE_KIND_TEST_TAIL;
                return 220;
            }
            // "at" followed by a string goes to STATE_PROLOG_LITERAL. If no quote follows, nothing
            // is consumed and the bare "at" is tried next.
            if (matchKeywordString("at")) {
                state = STATE_PROLOG_LITERAL;
                return 59;
            }
            if (matchKeyword("at")) {
                state = STATE_INITIAL;
                return 72;
            }
            if (matchKeyword("and")) {
                state = STATE_INITIAL;
                return 109;
            }
            if (matchKeyword("as")) {
                return 64;
            }
            break;
        case 'p':
            if (matchKeywordParen("processing-instruction")) {
                state = STATE_PI_TEST;
                pushState(STATE_OCCURRENCE);
                return 162;
            }
            break;
        case 't':
            if (matchKeywordParen("text")) {
                state = STATE_KIND_TEST_TAIL;
                pushState(STATE_OCCURRENCE);
                return 164;
            }
            break;
        case 'c':
            // "ca" means cast, castable or case; any other 'c' word can only be the comment kind
            // test.
            if (peekChar(1) == 'a') {
                if (matchKeyword("castable as")) {
                    state = STATE_TYPE_NAME;
                    return 138;
                }
                if (matchKeyword("cast as")) {
                    state = STATE_TYPE_NAME;
                    return 139;
                }
                if (matchKeyword("case")) {
                    return 104;
                }
                break;
            }
            if (matchKeywordParen("comment")) {
                pushState(STATE_OCCURRENCE);
                state = STATE_KIND_TEST_TAIL;
                return 163;
            }
            break;
        case 'd':
            if (matchKeywordParen("document-node")) {
                pushState(STATE_OCCURRENCE);
                state = STATE_KIND_TEST_TAIL;
                return 217;
            }
            break;
        case 'm':
            if (matchKeyword("mod")) {
                state = STATE_INITIAL;
                return 131;
            }
            break;
        case 'o':
            if (matchKeyword("order by")) {
                state = STATE_INITIAL;
                return 80;
            }
            if (matchKeyword("or")) {
                state = STATE_INITIAL;
                return 108;
            }
            break;
        case 'e':
            if (matchKeywordParen("element")) {
                pushState(STATE_OCCURRENCE);
                state = STATE_KIND_TEST_TAIL;
                return 218;
            }
            // empty-sequence() takes no occurrence indicator, so it goes straight to operator
            // position.
            if (matchKeyword("empty-sequence(_)")) {
                state = STATE_AFTER_OPERAND;
                return 215;
            }
            if (matchKeyword("else")) {
                state = STATE_INITIAL;
                return 107;
            }
            if (matchKeyword("external")) {
                state = STATE_INITIAL;
                return 63;
            }
            if (matchKeyword("except")) {
                state = STATE_INITIAL;
                return 135;
            }
            if (matchKeyword("eq")) {
                state = STATE_INITIAL;
                return 115;
            }
            break;
        case 's':
            if (matchKeywordParen("schema-attribute")) {
                pushState(STATE_OCCURRENCE);
                state = STATE_KIND_TEST_TAIL;
                return 221;
            }
            if (matchKeywordParen("schema-element")) {
                pushState(STATE_OCCURRENCE);
                state = STATE_KIND_TEST_TAIL;
                return 219;
            }
            if (matchKeyword("stable order by")) {
                state = STATE_INITIAL;
                return 79;
            }
            break;
        default:
            break;

        }
        scanQNameToken();
        state = STATE_OCCURRENCE;
        return 33;
    }

    /**
     * Inside kind test parentheses. ')' pops to the state pushed by the opening keyword. '*' or a
     * name moves to STATE_ATTR_TEST for what follows the name.
     */
    private int scanKindTestTail() {
        switch (peekChar(0)) {
        case ')':
            emitChar(')');
            popState();
            return 84;
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;
        case '{':
            emitChar('{');
            pushState(STATE_AFTER_OPERAND);
            state = STATE_INITIAL;
            return 68;
        case 'e':
            if (matchKeywordParen("element")) {
                // A nested element test saves this state without leaving it. For
                // "document-node(element(a))": "a" moves to STATE_ATTR_TEST, the inner ')' pops
                // back here, and the outer ')' pops to the state pushed for document-node.
                pushCurrentState();
                return 218;
            }
            break;
        case 's':
            if (matchKeywordParen("schema-element")) {
                pushCurrentState();
                return 219;
            }
            break;
        case '*':
            emitChar('*');
            state = STATE_ATTR_TEST;
            return 128;
        }
        scanQNameToken();
        state = STATE_ATTR_TEST;
        return 33;
    }

    /**
     * The PI target may be a string or an NCName, and the state is not changed after it. A '('
     * that does not start a comment is rejected.
     */
    private int scanPiTest() {
        int c = peekChar(0);
        switch (c) {
        case '"':
        case '\'':
            scanStringLiteral(c);
            return 35;
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            else {
                unexpectedChar();
            }
            break;
        case ')':
            emitChar(')');
            popState();
            return 84;
        }
        scanNCNameToken();
        return 33;
    }

    /** After the name in a kind test. */
    private int scanAttrTest() {
        // Reached after the name in a kind test. ',' returns to STATE_KIND_TEST_TAIL to read the
        // next name, '?' is returned in place, and ')' pops. Any other char is an error.
        switch (peekChar(0)) {
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;
        case ')':
            emitChar(')');
            popState();
            return 84;
        case ',':
            emitChar(',');
            state = STATE_KIND_TEST_TAIL;
            return 47;
        case '?':
            emitChar('?');
            return 214;
        case '{':
            emitChar('{');
            pushState(STATE_AFTER_OPERAND);
            state = STATE_INITIAL;
            return 68;
        default:
            break;
        }
        unexpectedChar();
        return BADTOKEN;
    }

    /**
     * When no indicator follows, BADTOKEN is returned without consuming input, after switching to
     * STATE_AFTER_OPERAND. scanToken then rescans the same char there, so in "xs:int)" the ')'
     * becomes the next token.
     */
    private int scanOccurrence() {
        switch (peekChar(0)) {
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            break;
        case '?':
            emitChar('?');
            state = STATE_AFTER_OPERAND;
            return 214;
        case '*':
            emitChar('*');
            state = STATE_AFTER_OPERAND;
            return 128;
        case '+':
            emitChar('+');
            state = STATE_AFTER_OPERAND;
            return 126;
        }
        state = STATE_AFTER_OPERAND;
        return BADTOKEN;
    }

    /**
     * Reads the QName of "declare option"; the option's string value is then read as a string
     * literal in STATE_INITIAL.
     */
    private int scanOptionName() {
        scanQNameToken();
        state = STATE_INITIAL; // option name, after blank after qname, comes string literal !
        return 33;
    }

    private int scanPragma() {
        scanQNameToken();
        state = STATE_PRAGMA_CONTENT; // the pragma content follows the QName
        return 140;
    }

    private int scanPragmaContent() {
        if (isWhitespace(peekChar(0))) {
            scanWhitespace();
        }
        else if (peekChar(0) != '#' || peekChar(1) != ')') {
            error("XPST0003", ">missing whitespace between extension key and extension content");
        }
        while (peekChar(0) != '#' || peekChar(1) != ')') {
            consume();
        }
        skipChars(2);
        state = STATE_INITIAL;
        return 141;
    }

    /**
     * Reads the variable name after '$'. A ':' joins a prefixed name only if it is not followed by
     * '=', so in "$x:=1" the name is "x" and ":=" is left for scanOperator.
     */
    private int scanItemType() {
        switch (peekChar(0)) {
        case '(':
            if (peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
            }
            else {
                unexpectedChar();
            }
            break;
        default:
            scanNCNameToken();
            if (peekChar(0) == ':' && peekChar(1) != '=') {
                consume();
                scanNCNameToken();
            }
            state = STATE_AFTER_OPERAND;
            return 166;
        }
        return BADTOKEN;
    }

    /* ************************************************************************** */
    /* Direct Element Constructor States */
    /* ************************************************************************** */

    /** Direct Element Constructor in the start tag, after the QName. */
    private int scanStartTagAttr() {
        // Whitespace in a start tag is returned as its own token because scanToken skips nothing
        // here. Only the four XML whitespace chars are checked; any other char goes to the QName
        // scan, which covers element and attribute names.
        int c = peekChar(0);
        switch (c) {
        case '\n': // have to be considered as whitespace
        case '\r': // have to be considered as whitespace
        case 0x9:
        case ' ':
            scanWhitespace();
            return 177;
        case '/':
            if (peekChar(1) == '>') {
                emitString("/>");
                // "/>" closes an empty element by popping the state saved at its '<':
                // STATE_AFTER_OPERAND for a top-level constructor, or STATE_ELEMENT_CONTENT for
                // one nested in content.
                popState();
                return 174;
            }
            else {
                unexpectedChar();
                return BADTOKEN;
            }
        case '=':
            emitChar('=');
            return 181;
        case '>':
            emitChar('>');
            // No push here: the state saved at '<' stays on the stack until the end tag's '>' pops
            // it.
            state = STATE_ELEMENT_CONTENT;
            return 175;

        case '\'':
        case '"':
            if (c == '\"') {
                emitString("\"");
                // The opening quote goes into the token, and the value is read by
                // scanAttributeValue in the matching state.
                state = STATE_ATTRIBUTE_VALUE_QUOT;
                return 182;
            }
            else {
                emitChar('\'');
                state = STATE_ATTRIBUTE_VALUE_APOS;
                return 184;
            }
        default:
            scanQNameToken();
            return 173;
        }
    }

    /** Direct Element Constructor in the element contents. */
    private int scanElementContent() {
        // Each nested constructor and each enclosed expression pushes STATE_ELEMENT_CONTENT, so it
        // returns here once closed. "</" changes state without pushing, because the end tag's '>'
        // pops the state saved at the element's '<'. Trace "<a>x</a>": '<' (push
        // STATE_AFTER_OPERAND), "a", '>' enters content, "x" returns 179, "</", "a", then '>'
        // pops.
        int c = peekChar(0);
        // We leave the contents state on '<' or on an enclosed expression '{'
        switch (c) {
        case '<':
            if (peekChar(1) == '/') {
                emitString("</");
                state = STATE_START_TAG_END;
                return 176;
            }
            else if (peekChar(1) == '?') {
                emitString("<?");
                pushCurrentState();
                state = STATE_PI_TARGET;
                return 193;
            }
            else if (peekChar(1) == '!' && peekChar(2) == '-' && peekChar(3) == '-') {
                emitString("<!--");
                pushCurrentState();
                state = STATE_COMMENT;
                return 190;
            }
            else if (peekChar(1) == '!' && peekChar(2) == '[' && peekChar(3) == 'C' && peekChar(4) == 'D' && peekChar(5) == 'A' && peekChar(6) == 'T'
                    && peekChar(7) == 'A' && peekChar(8) == '[') {
                emitString("<![CDATA[");
                pushCurrentState();
                state = STATE_CDATA;
                return 187;
            }
            else {
                emitChar('<');
                pushCurrentState();
                state = STATE_START_TAG_ATTR;
                return 172;
            }
        case '{':
            // '{{' is an escaped brace in the content
            if (peekChar(1) == '{')
                break;

            emitChar('{');
            pushCurrentState();
            state = STATE_INITIAL;
            return 68;
        }

        // We are in content state
        boolean whiteSpace = true;
        // Collects a run of character data up to '<' or a single '{'. whiteSpace stays true only
        // while the run is literal whitespace. Entity references and doubled braces clear it even
        // if they decode to whitespace, so "&#32;" gives 179 rather than 180. At end of input,
        // consume throws the end-of-input error.
        for (;;) {
            switch (c) {
            case '&':
                whiteSpace = false;
                scanEntityRef();
                break;
            case '{':
                if (peekChar(1) == c) {
                    whiteSpace = false;
                    nextChar();
                    emitChar('{');
                    break;
                }
                // a single '{' ends the character data, like '<'
            case '<':
                // A delimiter reached with no text returns BADTOKEN, which makes scanToken retry
                // in this same state.
                if (text.length() == 0)
                    return 0;
                if (whiteSpace)
                    return 180;
                return 179;
            case '}':
                // In content, a '}' must be doubled; "}}" yields one '}', and a single one throws.
                if (peekChar(1) != c)
                    unexpectedChar();
                whiteSpace = false;
                nextChar();
                emitChar('}');
                break;
            case 0x9:
            case 0xA:
            case 0xD:
            case 0x20:
                // A CR LF pair is consumed here as one '\n', because nextChar folds it.
                consume();
                break;
            default:
                whiteSpace = false;
                consume();
                break;
            }
            c = peekChar(0);
        }
    }

    /** Direct Element Constructor, reading the end tag */
    private int scanStartTagEnd() {
        // The end-tag name is scanned as a QName but is not compared with the start tag's name
        // here. Whitespace before '>' is returned as its own token, and scanWhitespace throws on
        // anything else.
        int c = peekChar(0);
        if (c == '>') {
            emitChar('>');
            popState();
            return 178;
        }
        else if (isNCNameStart(c)) {
            scanQNameToken();
            return 173;
        }
        else {
            scanWhitespace();
            return 177;
        }
    }

    /**
     * The "-->" delimiter is its own token, returning 192 and popping the state saved at "<!--".
     * The content before it is returned as 191. A missing "-->" ends in the end-of-input error,
     * and a "--" inside the content is not rejected here.
     */
    private int scanComment() {
        if (peekChar(0) == '-' && peekChar(1) == '-' && peekChar(2) == '>') {
            emitString("-->");
            popState();
            return 192;
        }
        for (;;) {
            consume();
            if (peekChar(0) == '-' && peekChar(1) == '-' && peekChar(2) == '>')
                return 191;
        }
    }

    /**
     * Runs only for comments that a scan method opened itself. Each piece returns BADTOKEN, so its
     * text is discarded when scanToken clears the builder. A nested "(:" pushes this state again,
     * and each ":)" pops one level.
     */
    private int scanXQueryComment() {
        for (;;) {
            int c = peekChar(0);
            if (c == ':' && peekChar(1) == ')') {
                skipChars(2);
                popState();
                return BADTOKEN;
            }
            if (c == '(' && peekChar(1) == ':') {
                skipChars(2);
                pushCurrentState();
                state = STATE_XQUERY_COMMENT;
                return BADTOKEN;
            }
            consume();
        }
    }

    /** PI Target in a PI Constructor. */
    private int scanPiTarget() {

        // An immediate "?>" closes a PI with no content. Otherwise the target NCName is returned,
        // and whitespace after it is skipped. The switch to STATE_PI_CONTENT happens only inside
        // the whitespace loop, so without whitespace the next token must be "?>" or another name.
        if (peekChar(0) == '?' && peekChar(1) == '>') {
            emitString("?>");
            popState();
            return 196;
        }
        else {
            scanNCNameToken();
            while (isWhitespace(peekChar(0))) {
                nextChar();
                state = STATE_PI_CONTENT;
            }
            return 194;
        }
    }

    /**
     * Content is returned as 195, without the following "?>"; the next call returns "?>" as 196
     * and pops the saved state.
     */
    private int scanPiContent() {
        if (peekChar(0) == '?' && peekChar(1) == '>') {
            emitString("?>");
            popState();
            return 196;
        }
        for (;;) {
            consume();
            if (peekChar(0) == '?' && peekChar(1) == '>')
                return 195;
        }
    }

    /**
     * Same pattern as scanComment: content as 188, then "]]>" as 189 with a pop. A missing "]]>"
     * ends in the end-of-input error.
     */
    private int scanCData() {
        if (peekChar(0) == ']' && peekChar(1) == ']' && peekChar(2) == '>') {
            emitString("]]>");
            popState();
            return 189;
        }
        for (;;) {
            consume();
            if (peekChar(0) == ']' && peekChar(1) == ']' && peekChar(2) == '>')
                return 188;
        }
    }

    /**
     * At the start of a chunk, a single '{' opens an enclosed expression (saving this state), and
     * a closing quote that is not doubled ends the value and returns to the start tag. Otherwise
     * text runs until one of those delimiters, which is left unconsumed and returned as 186.
     * Doubled quotes and braces collapse, so "a""b" yields a"b; the other quote kind is plain
     * text, and '<' or a single '}' throws.
     */
    private int scanAttributeValue(boolean quot) {

        int c = peekChar(0);
        int quotApos = (quot) ? '\"' : '\'';
        if (c == '{' && peekChar(1) != '{') {
            consume();
            pushCurrentState();
            state = STATE_INITIAL;
            return 68;
        }
        if (c == quotApos && c != peekChar(1)) {
            consume();
            state = STATE_START_TAG_ATTR;
            return (quot) ? 183 : 185;
        }

        for (;;) {
            switch (c) {
            case '&':
                scanEntityRef();
                break;
            case '{':
                if (peekChar(1) == '{') {
                    nextChar();
                    emitChar('{');
                }
                else {
                    return 186;
                }
                break;
            case '<':
                error("XPST0003", "Illegal attribute content, '<' must be escaped as '&lt;'");
                break;
            case '}':
                if (peekChar(1) == '}') {
                    nextChar();
                    emitChar('}');
                }
                else {
                    error("XPST0003", "Illegal attribute content, '}' must be escaped as '}}'");
                }
                break;
            case '\'':
            case '"':
                if (c == quotApos) {
                    if (peekChar(1) == quotApos) {
                        nextChar();
                        emitChar((char) quotApos);
                    }
                    else {
                        return 186;
                    }
                }
                else {
                    consume();
                }
                break;
            default:
                consume();
                break;
            }
            c = peekChar(0);
        }

    }

    /* ************************************************************************** */
    /* End of lexer States */
    /* ************************************************************************** */

    @Override
    public String getSourceName() {
        // Returns the file name given to the constructor, the same name used in error positions.
        return fileName;
    }

    /**
     * The ANTLR TokenSource entry point; it delegates to scanToken, so each call yields exactly
     * one token.
     */
    @Override
    public Token nextToken() {
        return scanToken();
    }

    /**
     * Builds one token per call. A scan method returning BADTOKEN means "nothing to report yet",
     * so it must have consumed input or changed state, or the loop would never end. Position and
     * start index are recorded after skipping, so they point at the token's first char. At end of
     * input this returns Token.EOF on every call.
     */
    public CommonToken scanToken() {
        token = new CommonToken(BADTOKEN);
        int type;
        do {
            // These states treat whitespace as content, as a token, or as a required separator, so
            // nothing is skipped before their scan methods.
            switch (state) {
            case STATE_PRAGMA_CONTENT:
            case STATE_START_TAG_END:
            case STATE_PI_TARGET:
            case STATE_PI_CONTENT:
            case STATE_COMMENT:
            case STATE_CDATA:
            case STATE_ATTRIBUTE_VALUE_APOS:
            case STATE_ATTRIBUTE_VALUE_QUOT:
            case STATE_ELEMENT_CONTENT:
            case STATE_START_TAG_ATTR:
                break;
            default:
                skipTo(index + skipWhitespaceAndComments(0));
                break;
            }
            token.setLine(line);
            token.setCharPositionInLine(column);
            token.setStartIndex(index);
            // Clearing text on each attempt drops the text of discarded BADTOKEN results, such as
            // "(#" or comment content.
            text.setLength(0);
            if (index >= input.length()) {
                type = Token.EOF;
            }
            else {
                switch (state) {
                case STATE_INITIAL:
                    type = scanInitial();
                    break;
                case STATE_XML_DECL:
                    type = scanXmlDecl();
                    break;
                case STATE_PROLOG_LITERAL:
                    type = scanPrologLiteral();
                    break;
                case STATE_COLLATION_URI:
                    type = scanCollationUri();
                    break;
                case STATE_COPY_NAMESPACES:
                    type = scanCopyNamespaces();
                    break;
                case STATE_BOUNDARY_SPACE:
                    type = scanBoundarySpace();
                    break;
                case STATE_ORDERING_MODE:
                    type = scanOrderingMode();
                    break;
                case STATE_AFTER_OPERAND:
                    type = scanAfterOperand();
                    break;
                case STATE_TYPE_NAME:
                    type = scanTypeName();
                    break;
                case STATE_AFTER_INSTANCEOF:
                    type = scanAfterInstanceOf();
                    break;
                case STATE_KIND_TEST_TAIL:
                    type = scanKindTestTail();
                    break;
                case STATE_PI_TEST:
                    type = scanPiTest();
                    break;
                case STATE_ATTR_TEST:
                    type = scanAttrTest();
                    break;
                case STATE_OCCURRENCE:
                    type = scanOccurrence();
                    break;
                case STATE_OPTION_NAME:
                    type = scanOptionName();
                    break;
                case STATE_PRAGMA:
                    type = scanPragma();
                    break;
                case STATE_ITEM_TYPE:
                    type = scanItemType();
                    break;
                case STATE_START_TAG_ATTR:
                    type = scanStartTagAttr();
                    break;
                case STATE_ELEMENT_CONTENT:
                    type = scanElementContent();
                    break;
                case STATE_START_TAG_END:
                    type = scanStartTagEnd();
                    break;
                case STATE_COMMENT:
                    type = scanComment();
                    break;
                case STATE_XQUERY_COMMENT:
                    type = scanXQueryComment();
                    break;
                case STATE_PI_TARGET:
                    type = scanPiTarget();
                    break;
                case STATE_PI_CONTENT:
                    type = scanPiContent();
                    break;
                case STATE_CDATA:
                    type = scanCData();
                    break;
                case STATE_ATTRIBUTE_VALUE_QUOT:
                    type = scanAttributeValue(true);
                    break;
                case STATE_ATTRIBUTE_VALUE_APOS:
                    type = scanAttributeValue(false);
                    break;
                case STATE_PRAGMA_CONTENT:
                    type = scanPragmaContent();
                    break;
                default:
                    // Reached only if state holds a value without a scan method; the exception
                    // carries the current token's position.
                    throw new MinetraXQueryInternalException(new XQueryStackTraceElementImpl(fileName, token), "unexpected lexer state");
                }
            }
        } while (type == BADTOKEN);
        // The type and text come from the last attempt only.
        token.setType(type);
        token.setText(text.toString());
        // The stop index is set to index, the offset just past the last consumed char.
        token.setStopIndex(index);
        return token;
    }

    /**
     * Resets only the state. The position, line, column and state stack are kept, so scanning
     * continues from the current offset.
     */
    public void reset() {
        state = STATE_INITIAL;
    }
}
