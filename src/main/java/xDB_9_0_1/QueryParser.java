/*
 * Turns a full-text query string into a Query tree by recursive descent over tokens from
 * QueryTokenManager, with one token of lookahead held in the token field. parse builds a parser
 * over a StringCharStream, reads the first token, parses a whole query and then requires end of
 * input, rewrapping lexer errors as FtsParseException. parseQuery gathers clauses into a
 * CompoundQuery, and addClause turns each conjunction and +, - or NOT modifier into required and
 * prohibited flags. parseClause recurses into parentheses, and parseTerm builds term, phrase,
 * fuzzy, prefix or wildcard queries through TokenPositions. StringCharStream precomputes line and
 * column numbers so that error messages can point at a token.
 */
package xDB_9_0_1;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Parser of full-text query strings, fed by {@link QueryTokenManager}. The syntax:
 *
 * <pre>
 * Query  ::= Clause ( [ AND | OR ] Clause )*
 * Clause ::= [ "+" | "-" | NOT ] ( Term | "(" Query ")" [ "^" NUMBER ] )
 * Term   ::= ( TERM | PREFIXTERM | WILDTERM ) [ "~" | "~" NUMBER ] [ "^" NUMBER ]
 *          | QUOTED [ "~" NUMBER ] [ "^" NUMBER ]
 * </pre>
 *
 * AND is also written "&amp;&amp;", OR "||" and NOT "!". A clause without an operator takes the
 * default conjunction. Words and quoted phrases go through the analyzer; a phrase becomes a
 * phrase query. Words with wildcards ('*' any characters, '?' one character) become prefix or
 * wildcard queries, and "~" after a word asks for similar words ("~N": at most N edits away).
 * Boosts are accepted and have no effect, and so has a slop after a phrase.
 */
public final class QueryParser {

    /**
     * Token kinds compared against QueryToken.kind; these must be the numbers the token manager
     * assigns.
     */
    static final int EOF = 0;
    static final int AND = 7;
    static final int OR = 8;
    static final int NOT = 9;
    static final int PLUS = 10;
    static final int MINUS = 11;
    static final int LPAREN = 12;
    static final int RPAREN = 13;
    static final int CARAT = 14;
    static final int QUOTED = 15;
    static final int QUOTED_SINGLE = 16;
    static final int TERM = 17;
    static final int FUZZY = 18;
    static final int SLOP = 19;
    static final int PREFIXTERM = 20;
    static final int WILDTERM = 21;
    static final int NUMBER = 22;

    /**
     * The conjunction written before a clause; CONJ_NONE when the clause follows another with
     * neither AND nor OR, so the default applies.
     */
    private static final int CONJ_NONE = 0;
    private static final int CONJ_AND = 1;
    private static final int CONJ_OR = 2;

    /**
     * The modifier written before a clause: + makes it required, - or NOT prohibited.
     */
    private static final int MOD_NONE = 0;
    private static final int MOD_REQUIRED = 1;
    private static final int MOD_PROHIBITED = 2;

    private final QueryTokenSource tokens;
    private final Analyzer analyzer;
    private final boolean defaultAnd;
    private final boolean analyzeWildcards;
    /**
     * The current lookahead token; each parse method expects it to be the first token of what it
     * parses, and advance replaces it.
     */
    private QueryToken token;

    private QueryParser(final String query, final Analyzer analyzer, final String conjunction, final boolean analyzeWildcards) {
        this.tokens = new QueryTokenManager(new StringCharStream(query));
        this.analyzer = analyzer;
        // Only "and", in any case and with surrounding spaces ignored, makes AND the default; null
        // or any other word gives OR.
        this.defaultAnd = conjunction != null && "and".equalsIgnoreCase(conjunction.trim());
        this.analyzeWildcards = analyzeWildcards;
    }

    /**
     * Parses a query string.
     *
     * @param query the query string
     * @param analyzer the analyzer that splits words and phrases into terms
     * @param conjunction "and" to make AND the default between clauses; OR otherwise
     * @param analyzeWildcards whether words with wildcards go through the analyzer too; otherwise
     *        they are only lower-cased
     */
    public static Query parse(final String query, final Analyzer analyzer, final String conjunction, final boolean analyzeWildcards)
            throws FtsParseException {
        if (query == null) {
            throw new FtsParseException("no query string");
        }
        final QueryParser parser = new QueryParser(query, analyzer, conjunction, analyzeWildcards);
        try {
            // The first token must be read before parsing, since every parse method inspects token
            // first.
            parser.advance();
            final Query result = parser.parseQuery();
            // Leftover tokens are an error rather than being ignored; for example "a )" stops
            // parseQuery at the ")" and fails here.
            if (parser.token.kind != EOF) {
                throw parser.unexpected();
            }
            return result;
        } catch (final TokenMgrError e) {
            // Lexical errors from the token manager are unchecked; they are reported as the same
            // checked exception as syntax errors.
            throw new FtsParseException(e.getMessage(), e);
        }
    }

    private void advance() {
        token = tokens.nextToken();
    }

    private FtsParseException unexpected() {
        // The message names the offending token's text, or <EOF>, with its begin position.
        final String found = token.kind == EOF ? "<EOF>" : "\"" + token.image + "\"";
        return new FtsParseException("Encountered " + found + " at line " + token.beginLine + ", column " + token.beginColumn);
    }

    private Query parseQuery() throws FtsParseException {
        // Clauses accumulate in this compound query, which build turns into the final query.
        final CompoundQuery result = new CompoundQuery();
        int conjunction = CONJ_NONE;
        boolean first = true;
        // AND, OR and NOT count as clause starts so that the loop goes on and consumes them below
        // as a conjunction or a modifier.
        while (startsClause(token.kind)) {
            // No conjunction is consumed before the first clause, so a query starting with AND or
            // OR fails in parseTerm.
            if (!first) {
                // Reset for each clause, so a conjunction applies only to the clause right after
                // it.
                conjunction = CONJ_NONE;
                if (token.kind == AND) {
                    conjunction = CONJ_AND;
                    advance();
                } else if (token.kind == OR) {
                    conjunction = CONJ_OR;
                    advance();
                }
            }
            int modifier = MOD_NONE;
            if (token.kind == PLUS) {
                modifier = MOD_REQUIRED;
                advance();
            } else if (token.kind == MINUS || token.kind == NOT) {
                modifier = MOD_PROHIBITED;
                advance();
            }
            final Query clause = parseClause();
            addClause(result.getClauses(), conjunction, modifier, clause, result);
            first = false;
        }
        // An empty string, or one starting with a token that cannot start a clause, is rejected
        // here.
        if (first) {
            throw unexpected();
        }
        return result.build();
    }

    private static boolean startsClause(final int kind) {
        // NUMBER is included, so a bare number is searched as a word.
        switch (kind) {
            case AND:
            case OR:
            case NOT:
            case PLUS:
            case MINUS:
            case LPAREN:
            case QUOTED:
            case QUOTED_SINGLE:
            case TERM:
            case PREFIXTERM:
            case WILDTERM:
            case NUMBER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds a clause the way the conjunction and the modifier ask: with AND the clause before
     * becomes required too; with OR under the AND default it becomes optional.
     */
    private void addClause(final List<SearchClause> clauses, final int conjunction, final int modifier, final Query query,
            final CompoundQuery target) {
        // The previous clause is rewritten first, because it was added before the conjunction that
        // follows it was read.
        if (!clauses.isEmpty()) {
            final int last = clauses.size() - 1;
            final SearchClause previous = clauses.get(last);
            // Under the OR default, "a AND b": a was added optional and becomes required here, and
            // b is added required below; a previous clause that is prohibited or already required
            // is left alone.
            if (conjunction == CONJ_AND && !previous.isProhibited() && !previous.isRequired()) {
                clauses.set(last, new SearchClause(previous.getQuery(), true, false));
            } else if (defaultAnd && conjunction == CONJ_OR && previous.isRequired() && !previous.isProhibited()) {
                clauses.set(last, new SearchClause(previous.getQuery(), false, false));
            }
        }
        // The previous clause is still rewritten even when this clause is dropped.
        if (query == null) {
            // a word the analyzer drops entirely, such as a stop word
            return;
        }
        final boolean prohibited = modifier == MOD_PROHIBITED;
        boolean required = modifier == MOD_REQUIRED;
        if (modifier == MOD_NONE) {
            // Without a modifier a clause is required after AND, or under the AND default unless
            // OR was written; under the OR default an unmarked clause is optional.
            required = conjunction == CONJ_AND || (defaultAnd && conjunction != CONJ_OR);
        }
        // Prohibited takes precedence, so a clause is never both required and prohibited.
        target.addQuery(query, required && !prohibited, prohibited);
    }

    private Query parseClause() throws FtsParseException {
        // A parenthesized group parses as a nested query that becomes a single clause of the outer
        // query.
        if (token.kind == LPAREN) {
            advance();
            final Query inner = parseQuery();
            if (token.kind != RPAREN) {
                throw unexpected();
            }
            advance();
            // A boost after the group is read and discarded.
            skipBoost();
            return inner;
        }
        return parseTerm();
    }

    private void skipBoost() throws FtsParseException {
        if (token.kind == CARAT) {
            advance();
            // A ^ must be followed by a number, whose value is not used.
            if (token.kind != NUMBER) {
                throw unexpected();
            }
            advance();
        }
    }

    private Query parseTerm() throws FtsParseException {
        // Kept because advance replaces token while the suffixes are read.
        final QueryToken term = token;
        switch (term.kind) {
            case TERM:
            case PREFIXTERM:
            case WILDTERM:
            case NUMBER: {
                advance();
                boolean fuzzy = false;
                int maxEdits = -1;
                // A bare ~ asks for fuzzy matching with maxEdits left at -1; ~N takes its edit
                // count from the digits, e.g. "~2" gives 2.
                if (token.kind == FUZZY || token.kind == SLOP) {
                    fuzzy = true;
                    if (token.kind == SLOP) {
                        // The image without its first character, the tilde.
                        maxEdits = parseEdits(token.image.substring(1));
                    }
                    advance();
                }
                skipBoost();
                // Prefix and wildcard words ignore a fuzzy suffix and skip unescape; their raw
                // image goes to translateWildcards.
                if (term.kind == PREFIXTERM || term.kind == WILDTERM) {
                    return wildcardQuery(term.image);
                }
                return wordQuery(unescape(term.image), fuzzy, maxEdits);
            }
            case QUOTED:
            case QUOTED_SINGLE: {
                advance();
                // A slop or tilde after a phrase is consumed and ignored.
                if (token.kind == SLOP || token.kind == FUZZY) {
                    advance();
                }
                skipBoost();
                // Drops the opening and closing quote characters, so the image "big cat" in quotes
                // gives the text big cat.
                final String text = term.image.substring(1, term.image.length() - 1);
                return TokenPositions.buildQuery(analyzer, text);
            }
            default:
                throw unexpected();
        }
    }

    private int parseEdits(final String text) throws FtsParseException {
        try {
            return Integer.parseInt(text);
        } catch (final NumberFormatException e) {
            throw new FtsParseException("invalid number of edits \"" + text + "\"", e);
        }
    }

    private Query wordQuery(final String text, final boolean fuzzy, final int maxEdits) {
        final Query query = TokenPositions.buildQuery(analyzer, text);
        // Fuzzy matching applies only when the analyzer yields a single term; a word split into
        // several terms, or dropped as null, stays as built.
        if (fuzzy && query instanceof TermTextQuery) {
            return new FuzzyTextQuery(((TermTextQuery) query).getTerm(), FuzzyTextQuery.DEFAULT_MIN_SIMILARITY, maxEdits);
        }
        return query;
    }

    private Query wildcardQuery(final String image) {
        final String pattern = TokenPositions.translateWildcards(image);
        if (analyzeWildcards) {
            return TokenPositions.buildQuery(analyzer, pattern);
        }
        // Without analysis the pattern is only lower-cased, using the default locale.
        final String term = pattern.toLowerCase();
        final int star = term.indexOf('\uffff');
        if (star == term.length() - 1 && term.indexOf('\ufffe') == -1) {
            return new PrefixTextQuery(term.substring(0, star));
        }
        return new WildcardTextQuery(term);
    }

    private static String unescape(final String image) {
        // Fast path: an image without a backslash is returned unchanged.
        if (image.indexOf('\\') == -1) {
            return image;
        }
        final StringBuilder sb = new StringBuilder(image.length());
        for (int i = 0; i < image.length(); i++) {
            final char c = image.charAt(i);
            // A backslash is dropped and the next character kept literally, so a\+b gives a+b; a
            // lone trailing backslash is kept.
            if (c == '\\' && i + 1 < image.length()) {
                sb.append(image.charAt(++i));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The characters of a query string, with the line and column of each.
     */
    static final class StringCharStream implements QueryCharStream {
        private final String text;
        /**
         * Line and column of each character, computed once so that positions become array lookups.
         */
        private final int[] lines;
        private final int[] columns;
        /**
         * Index of the next character to read.
         */
        private int pos;
        /**
         * Index where the current token starts; GetImage and the begin positions use it.
         */
        private int tokenBegin;

        StringCharStream(final String text) {
            this.text = text;
            this.lines = new int[text.length()];
            this.columns = new int[text.length()];
            int line = 1;
            int column = 0;
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                // Columns count from 1: the counter is incremented before it is stored and reset
                // to 0 after a line break.
                column++;
                lines[i] = line;
                columns[i] = column;
                // A line ends at \n, or at a \r not followed by \n, so \r\n counts as one break,
                // with the \r on the old line.
                if (c == '\n' || (c == '\r' && (i + 1 == text.length() || text.charAt(i + 1) != '\n'))) {
                    line++;
                    column = 0;
                }
            }
        }

        public char readChar() throws IOException {
            if (pos >= text.length()) {
                // The end of the text is reported by an exception rather than by a sentinel
                // character.
                throw new IOException("end of query");
            }
            return text.charAt(pos++);
        }

        public char BeginToken() throws IOException {
            tokenBegin = pos;
            return readChar();
        }

        public void backup(final int amount) {
            // No bounds check: amount must not exceed the characters read since the token began.
            pos -= amount;
        }

        public String GetImage() {
            return text.substring(tokenBegin, pos);
        }

        private int last() {
            // Index of the last character read, clamped into the text so it stays valid before any
            // read and after a backup.
            return Math.max(0, Math.min(pos, text.length()) - 1);
        }

        public int getBeginLine() {
            return text.length() == 0 ? 1 : lines[Math.min(tokenBegin, text.length() - 1)];
        }

        public int getBeginColumn() {
            return text.length() == 0 ? 0 : columns[Math.min(tokenBegin, text.length() - 1)];
        }

        public int getEndLine() {
            return text.length() == 0 ? 1 : lines[last()];
        }

        public int getEndColumn() {
            return text.length() == 0 ? 0 : columns[last()];
        }
    }
}
