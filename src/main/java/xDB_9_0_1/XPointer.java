/*
 * Compiles XPath 1.0 text into trees of Expression and AbstractNodeSet objects and evaluates them
 * at an XML node. Text flows from Lexer through LookaheadTokenSource and XQueryTokenSource into a
 * token list, which the recursive-descent Compiler walks. Steps chooses a node-set class for each
 * axis and node test, and Functions builds function calls, falling back to Builtin or
 * ExtensionCall. Prefixes are resolved at compile time, and compiling happens on each evaluation,
 * so later xmlns() parts of a pointer see the bindings that earlier parts put into the shared
 * context.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.w3c.dom.Node;

/**
 * An XPath expression, as given to an XPath query or in the xpointer() scheme of an XPointer. The
 * expression is compiled into node sets and expressions when it is evaluated, because the prefixes
 * it uses are resolved against the namespace bindings of the evaluation context (the xmlns() parts
 * that precede it, and the bindings of the XPath context).
 * <p>
 * The static methods {@link #executeXPath} and {@link #executeXPointer} run a query from a context
 * node; they serve the executeXPathQuery and executeXPointerQuery jobs of the nodes.
 * <p>
 * Token numbers of the expression lexer are those {@link XQueryTokenSource} works with: 4 or, 5
 * and, 6 '=', 7 '!=', 8 '&lt;', 9 '&lt;=', 10 '&gt;', 11 '&gt;=', 12 '+', 13 '-', 14 '*' as
 * multiplication, 15 div, 16 mod, 17 '|', 18 '/', 19 '//', 20 ')', 21 ']', 22 function name, 23
 * '(', 24 literal, 25 name, 26 '[', 27 ',', 28 node type name, 29 number, 30 '*' or 'prefix:*' as
 * name test, 31 '@', 32 '::', 33 '.', 34 '..', 35 variable reference.
 */
public class XPointer extends Expression {

    /**
     * Token type numbers shared with XQueryTokenSource. Lexer never creates OR, AND, MULTIPLY,
     * DIV, MOD, FUNCTION or KINDTEST tokens; words come out as NAME and every '*' as STAR. For the
     * Compiler to see those types, the token sources that tokenize wraps around Lexer must assign
     * them. Compiler.relationalExpr relies on LT, LE, GT and GE being the consecutive numbers 8 to
     * 11.
     */
    static final int OR = 4, AND = 5, EQ = 6, NE = 7, LT = 8, LE = 9, GT = 10, GE = 11, PLUS = 12, MINUS = 13,
            MULTIPLY = 14, DIV = 15, MOD = 16, UNION = 17, SLASH = 18, SLASHSLASH = 19, RPAREN = 20, RBRACKET = 21,
            FUNCTION = 22, LPAREN = 23, LITERAL = 24, NAME = 25, LBRACKET = 26, COMMA = 27, KINDTEST = 28,
            NUMBER = 29, STAR = 30, AT = 31, AXIS = 32, DOT = 33, DOTDOT = 34, VARIABLE = 35;

    /**
     * Kept as text only; the compiled tree is built again on every evaluate call.
     */
    private final String expression;

    public XPointer(String expression) throws QueryException {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    /**
     * Compiles the expression against the namespace bindings of the current context and evaluates
     * it at the context node.
     */
    @Override
    public XPathValue evaluate() throws QueryException {
        // A fresh compile each time means prefix lookups use the bindings current at this call.
        // Keeping the first compiled tree would keep the namespaces resolved at that first call.
        Expression compiled = compile(expression, context);
        // The compiled tree takes over the context, node, position, node set and root previously
        // given to this object through setContext.
        compiled.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        return compiled.evaluate();
    }

    /**
     * Compiles an XPath expression. Prefixes are resolved through the given context; it may be
     * null when the expression uses none.
     */
    public static Expression compile(String expression, NodeContext context) throws QueryException {
        // parseWhole demands that parsing end at EOF, so trailing input such as 'a b' is a syntax
        // error rather than being ignored.
        return new Compiler(tokenize(expression), context, expression).parseWhole();
    }

    // ---------------------------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------------------------

    /**
     * Evaluates an XPath expression with the given node as context node. Absolute paths start at
     * the root of the XPath context (the context node itself when no context is given).
     *
     * @param query the expression
     * @param contextNode the context node
     * @param context the XPath context, or null for one without bindings
     * @return the value of the expression
     */
    public static XPathValue evaluateXPath(String query, XmlNode contextNode, XPathContext context)
            throws QueryException {
        if (context == null) {
            context = new XPathContext((Node) contextNode);
        }
        // The root is taken from the XPath context. Position is 1 and the context node set null,
        // so last() in Builtin reports 1 at the top level.
        XmlNode root = (XmlNode) context.getRootNode();
        Expression compiled = compile(query, context);
        compiled.setContext(context, contextNode, 1, null, root);
        return compiled.evaluate();
    }

    /**
     * Runs an XPath query from a node; the expression must yield a node set.
     */
    public static MinetraQueryResultIf executeXPath(String query, XmlNode contextNode, XPathContext context) {
        try {
            XPathValue value = evaluateXPath(query, contextNode, context);
            // A node-set result is returned as it is. Any other value goes through getTypedValue;
            // for a boolean result that throws code 6, which toMinetraException turns into an
            // execution error.
            if (value instanceof NodeSetValue) {
                return (NodeSetValue) value;
            }
            return new NodeSetValue(value.getTypedValue());
        } catch (QueryException e) {
            throw toMinetraException(query, e);
        }
    }

    /**
     * Reports a query error to the API: a syntax error as a parse error, any other as an
     * execution error, both with the text of the query.
     */
    static MinetraException toMinetraException(String query, QueryException e) {
        // Only code 1, which Lexer and Compiler raise for grammar errors, becomes a parse error.
        // Codes such as 3 (unknown function) and 4 (wrong argument count) become execution errors,
        // even though Functions raises them while compiling.
        int code = e.getCode() == SYNTAX_ERROR ? MinetraException.QUERY_PARSE_ERROR
                : MinetraException.QUERY_EXECUTE_ERROR;
        return new MinetraException(code, e, query);
    }

    /** Error code of a QueryException for an expression that does not follow the grammar. */
    static final int SYNTAX_ERROR = 1;

    /**
     * Runs an XPointer from a node. The pointer is a shorthand pointer (an ID), a child sequence
     * ("/1/3" or "id/2"), or a series of scheme parts: xmlns() parts bind prefixes for the parts
     * that follow them, and the first xpointer() part that selects something gives the result.
     *
     * @param pointer the pointer
     * @param contextNode the node the pointer is resolved from; child sequences and absolute
     *            paths start at the root of the context
     * @param context the XPath context, or null for one without bindings
     */
    public static MinetraQueryResultIf executeXPointer(String pointer, XmlNode contextNode, XPathContext context) {
        if (context == null) {
            context = new XPathContext((Node) contextNode);
        }
        XmlNode root = (XmlNode) context.getRootNode();
        // Parts keep their order in the pointer. A NamespaceBinding part only affects the parts
        // after it; every other part is cast to Expression.
        List<Object> parts = AbstractQueryParser.parse(pointer);
        // Namespaces already in the context are cleared before the first part, so only this
        // pointer's xmlns() parts bind prefixes. The finally clause clears them again whether the
        // loop finishes, breaks or throws.
        context.clearNamespaces();
        try {
            AbstractNodeSet result = null;
            for (Object part : parts) {
                if (part instanceof NamespaceBinding) {
                    NamespaceBinding binding = (NamespaceBinding) part;
                    context.putNamespace(binding.getPrefix(), binding.getNamespaceUri());
                    continue;
                }
                Expression expr = (Expression) part;
                // Each part runs at the pointer's context node with position 1 and no context node
                // set, and absolute paths start at the context's root.
                expr.setContext(context, contextNode, 1, null, root);
                // A part whose value cannot become a node set throws, and that ends the whole
                // pointer rather than moving on to the next part.
                AbstractNodeSet set = expr.evaluate().getTypedValue();
                set.setContext(context, contextNode, 1, null, root);
                // The last evaluated part is kept even when it selects nothing, so a pointer whose
                // parts all come up empty returns the last part's set. NullNode is used only when
                // no expression part ran, as with a pointer of xmlns() parts alone.
                result = set;
                // The set is bound to the pointer's context before it is asked whether it selects
                // anything; the first part that does ends the loop.
                if (set.getBooleanValue()) {
                    break;
                }
            }
            if (result == null) {
                result = new NullNode();
            }
            return new NodeSetValue(result);
        } catch (QueryException e) {
            throw toMinetraException(pointer, e);
        } finally {
            context.clearNamespaces();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Lexer
    // ---------------------------------------------------------------------------------------

    /** Splits an expression into tokens, passing them through the operator/name disambiguation. */
    static List<Token> tokenize(String expression) throws QueryException {
        // The EOF token is added as the last element of the list, and Compiler.la and
        // Compiler.next depend on it to stay within range.
        TokenSource source = new XQueryTokenSource(new LookaheadTokenSource(new Lexer(expression)));
        List<Token> tokens = new ArrayList<>();
        while (true) {
            Token t = source.nextToken();
            tokens.add(t);
            if (t.getType() == Token.EOF) {
                return tokens;
            }
        }
    }

    /** Hand-written lexer for XPath expressions; it skips white space. */
    static final class Lexer implements TokenSource {
        private final String text;
        /**
         * Index of the next unread char. Only nextToken and its helpers move it forward and
         * nothing resets it, so a Lexer makes one pass over its text.
         */
        private int pos;

        Lexer(String text) {
            this.text = text;
        }

        public String getSourceName() {
            return "xpath";
        }

        /**
         * The stop index is pos - 1, so callers advance pos past the token text before calling
         * this. For example, '<=' at index 3 gives start 3 and stop 4. Line is always 1, since
         * expressions are treated as single-line.
         */
        private Token token(int type, int start, String value) {
            CommonToken t = new CommonToken(type, value);
            t.setStartIndex(start);
            t.setStopIndex(pos - 1);
            t.setCharPositionInLine(start);
            t.setLine(1);
            return t;
        }

        /**
         * Out-of-range reads give '\0', which is neither a digit, a name char nor any operator
         * char tested here, so lookahead needs no bounds checks.
         */
        private char peek(int offset) {
            int i = pos + offset;
            return i < text.length() ? text.charAt(i) : '\0';
        }

        public Token nextToken() {
            // Whitespace between tokens is skipped, so 'a = b' and 'a=b' give the same tokens.
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            int start = pos;
            if (pos >= text.length()) {
                // Once the text is used up, every further call returns another EOF token.
                CommonToken eof = new CommonToken(Token.EOF, "<EOF>");
                eof.setStartIndex(pos);
                return eof;
            }
            char c = text.charAt(pos);
            switch (c) {
            case '(': pos++; return token(LPAREN, start, "(");
            case ')': pos++; return token(RPAREN, start, ")");
            case '[': pos++; return token(LBRACKET, start, "[");
            case ']': pos++; return token(RBRACKET, start, "]");
            case ',': pos++; return token(COMMA, start, ",");
            case '@': pos++; return token(AT, start, "@");
            case '|': pos++; return token(UNION, start, "|");
            case '+': pos++; return token(PLUS, start, "+");
            case '-': pos++; return token(MINUS, start, "-");
            case '=': pos++; return token(EQ, start, "=");
            // Every '*' is typed STAR here, the name-test type, even in '2 * 3'.
            case '*': pos++; return token(STAR, start, "*");
            case '/':
                pos++;
                if (peek(0) == '/') {
                    pos++;
                    return token(SLASHSLASH, start, "//");
                }
                return token(SLASH, start, "/");
            // A lone '!' is not a token. The break reaches the digit and name checks, both fail,
            // and the unexpected-character error follows.
            case '!':
                if (peek(1) == '=') {
                    pos += 2;
                    return token(NE, start, "!=");
                }
                break;
            case '<':
                pos++;
                if (peek(0) == '=') {
                    pos++;
                    return token(LE, start, "<=");
                }
                return token(LT, start, "<");
            case '>':
                pos++;
                if (peek(0) == '=') {
                    pos++;
                    return token(GE, start, ">=");
                }
                return token(GT, start, ">");
            // Only '::' is a token. A single ':' here, as in 'a : b', ends in the
            // unexpected-character error.
            case ':':
                if (peek(1) == ':') {
                    pos += 2;
                    return token(AXIS, start, "::");
                }
                break;
            case '"':
            case '\'': {
                // There are no escapes: the literal ends at the next copy of its opening quote. So
                // "it's" works, but no literal can contain its own quote char. The token value
                // excludes the quotes.
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new QueryException(SYNTAX_ERROR, "UNTERMINATED LITERAL AT " + start);
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return token(LITERAL, start, value);
            }
            case '$': {
                pos++;
                // The name must start right after '$'. qname does not skip whitespace, so '$ x'
                // fails with the variable-name error.
                String name = qname();
                if (name == null) {
                    throw new QueryException(SYNTAX_ERROR, "VARIABLE NAME EXPECTED AT " + start);
                }
                return token(VARIABLE, start, name);
            }
            case '.':
                // '..' is tested first. A '.' followed by a digit starts a number, and any other
                // '.' is DOT: '.5' gives NUMBER '.5', while './a' gives DOT.
                if (peek(1) == '.') {
                    pos += 2;
                    return token(DOTDOT, start, "..");
                }
                if (!Character.isDigit(peek(1))) {
                    pos++;
                    return token(DOT, start, ".");
                }
                return number(start);
            default:
                break;
            }
            // Digits start a number; otherwise a name start begins a name. 'p:*' becomes one STAR
            // token with text 'p:*', and 'p:l' one NAME. In 'child::x' the name stops before '::',
            // giving NAME 'child', and the next call returns AXIS.
            if (Character.isDigit(c)) {
                return number(start);
            }
            if (isNameStart(c)) {
                String name = ncname();
                if (peek(0) == ':' && peek(1) == '*') {
                    pos += 2;
                    return token(STAR, start, name + ":*");
                }
                if (peek(0) == ':' && isNameStart(peek(1))) {
                    pos++;
                    name = name + ":" + ncname();
                }
                return token(NAME, start, name);
            }
            throw new QueryException(SYNTAX_ERROR, "UNEXPECTED CHARACTER '" + c + "' AT " + start);
        }

        /**
         * Reads digits, then optionally a '.' and more digits. '12.' gives NUMBER '12.' and '12.5'
         * gives '12.5'. There is no sign or exponent, so '-1' is MINUS then NUMBER.
         */
        private Token number(int start) {
            while (Character.isDigit(peek(0))) {
                pos++;
            }
            if (peek(0) == '.') {
                pos++;
                while (Character.isDigit(peek(0))) {
                    pos++;
                }
            }
            return token(NUMBER, start, text.substring(start, pos));
        }

        /**
         * The name of a variable, optionally prefixed. Returns null when no name start follows,
         * leaving pos unchanged.
         */
        private String qname() {
            if (!isNameStart(peek(0))) {
                return null;
            }
            String name = ncname();
            if (peek(0) == ':' && isNameStart(peek(1))) {
                pos++;
                name = name + ":" + ncname();
            }
            return name;
        }

        /**
         * Callers have already checked that the first char is a name start, so it is taken without
         * a test. '-' and '.' are name chars, so 'a-b' is one name and subtraction needs spaces,
         * as in 'a - b'.
         */
        private String ncname() {
            int start = pos;
            pos++;
            while (pos < text.length() && isNameChar(text.charAt(pos))) {
                pos++;
            }
            return text.substring(start, pos);
        }

        static boolean isNameStart(char c) {
            // Letters and '_' only, so a name cannot start with a digit, '-' or '.'.
            return Character.isLetter(c) || c == '_';
        }

        static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '\u00B7';
        }
    }

    // ---------------------------------------------------------------------------------------
    // Compiler: recursive descent over the XPath 1.0 grammar
    // ---------------------------------------------------------------------------------------

    static final class Compiler {
        private final List<Token> tokens;
        private final NodeContext context;
        private final String source;
        /**
         * Index of the current token. next() never moves it past the final EOF token.
         */
        private int index;

        Compiler(List<Token> tokens, NodeContext context, String source) {
            this.tokens = tokens;
            this.context = context;
            this.source = source;
        }

        private int la(int offset) {
            // Lookahead past the end is clamped to the last token, which tokenize makes EOF.
            int i = Math.min(index + offset, tokens.size() - 1);
            return tokens.get(i).getType();
        }

        private Token next() {
            Token t = tokens.get(index);
            // Advances unless already at the last token, so repeated calls at the end keep
            // returning EOF.
            if (index < tokens.size() - 1) {
                index++;
            }
            return t;
        }

        private Token expect(int type, String what) {
            if (la(0) != type) {
                // The message names the expected token; error adds the token that was actually
                // found and the full source text.
                throw error(what + " expected");
            }
            return next();
        }

        private QueryException error(String message) {
            // Reports the token at index, the one that did not fit; EOF is shown as 'end of
            // expression'.
            Token t = tokens.get(index);
            String found = t.getType() == Token.EOF ? "end of expression" : "'" + t.getText() + "'";
            return new QueryException(SYNTAX_ERROR, "SYNTAX ERROR IN XPATH \"" + source + "\": " + message + ", found " + found);
        }

        Expression parseWhole() {
            Expression e = orExpr();
            if (la(0) != Token.EOF) {
                throw error("end of expression");
            }
            return e;
        }

        private Expression orExpr() {
            // A single operand is returned unwrapped. 'a or b or c' becomes one flat OrExpression
            // over three operands.
            Expression first = andExpr();
            if (la(0) != OR) {
                return first;
            }
            ObjectList operands = new ObjectList(first);
            while (la(0) == OR) {
                next();
                operands.add(andExpr());
            }
            return new OrExpression(operands);
        }

        private Expression andExpr() {
            Expression first = equalityExpr();
            if (la(0) != AND) {
                return first;
            }
            // Operands and operators alternate in one list: 'a and b' gives [a, And, b] in a
            // CombinedSequence. The equality, relational, additive and multiplicative levels below
            // build the same shape.
            ObjectList steps = new ObjectList(first);
            while (la(0) == AND) {
                next();
                steps.add(new And());
                steps.add(equalityExpr());
            }
            return new CombinedSequence(steps);
        }

        private Expression equalityExpr() {
            Expression first = relationalExpr();
            if (la(0) != EQ && la(0) != NE) {
                return first;
            }
            ObjectList steps = new ObjectList(first);
            while (la(0) == EQ || la(0) == NE) {
                // The list keeps source order: 'a = b != c' gives [a, Equal, b, NotEqual, c].
                steps.add(next().getType() == EQ ? (Object) new Equal() : new NotEqual());
                steps.add(relationalExpr());
            }
            return new CombinedSequence(steps);
        }

        private Expression relationalExpr() {
            Expression first = additiveExpr();
            // A range test over LT..GE (8 to 11); any token outside that range ends the relational
            // level.
            if (la(0) < LT || la(0) > GE) {
                return first;
            }
            ObjectList steps = new ObjectList(first);
            while (la(0) >= LT && la(0) <= GE) {
                int op = next().getType();
                BinaryOperationBase operator;
                // LT builds Less, LE builds CompareOp, GT builds Greater, and GE builds
                // GreaterOrEqual, which tests right <= left.
                if (op == LT) {
                    operator = new Less();
                } else if (op == LE) {
                    operator = new CompareOp();
                } else if (op == GT) {
                    operator = new Greater();
                } else {
                    operator = new GreaterOrEqual();
                }
                steps.add(operator);
                steps.add(additiveExpr());
            }
            return new CombinedSequence(steps);
        }

        private Expression additiveExpr() {
            Expression first = multiplicativeExpr();
            if (la(0) != PLUS && la(0) != MINUS) {
                return first;
            }
            ObjectList steps = new ObjectList(first);
            while (la(0) == PLUS || la(0) == MINUS) {
                // PLUS builds BinaryValueOperator and MINUS builds NumericSubtraction: '1 + 2 - 3'
                // gives [1, BinaryValueOperator, 2, NumericSubtraction, 3].
                steps.add(next().getType() == PLUS ? (Object) new BinaryValueOperator() : new NumericSubtraction());
                steps.add(multiplicativeExpr());
            }
            return new CombinedSequence(steps);
        }

        private Expression multiplicativeExpr() {
            Expression first = unaryExpr();
            if (la(0) != MULTIPLY && la(0) != DIV && la(0) != MOD) {
                return first;
            }
            ObjectList steps = new ObjectList(first);
            while (la(0) == MULTIPLY || la(0) == DIV || la(0) == MOD) {
                int op = next().getType();
                // MULTIPLY builds BinaryArithmetic, DIV builds Divide and MOD builds
                // BinaryOperation.
                steps.add(op == MULTIPLY ? (Object) new BinaryArithmetic()
                        : op == DIV ? (Object) new Divide() : new BinaryOperation());
                steps.add(unaryExpr());
            }
            return new CombinedSequence(steps);
        }

        private Expression unaryExpr() {
            if (la(0) == MINUS) {
                next();
                // Unary minus is rewritten as 0 minus the operand, recursively, so '--x' becomes 0
                // - (0 - x). The operand is a unary expression, so minus binds tighter than '*'
                // but looser than '|'.
                ObjectList steps = new ObjectList(new NumberLiteral(0));
                steps.add(new NumericSubtraction());
                steps.add(unaryExpr());
                return new CombinedSequence(steps);
            }
            return unionExpr();
        }

        private Expression unionExpr() {
            Expression first = pathExpr();
            if (la(0) != UNION) {
                return first;
            }
            ObjectList operands = new ObjectList(first);
            while (la(0) == UNION) {
                next();
                operands.add(pathExpr());
            }
            // The union's operands stay expressions inside ExpressionUnion, and the whole union is
            // wrapped as one node-set expression.
            return new NodeSetExpression(new ExpressionUnion(operands));
        }

        private boolean startsStep(int type) {
            // These tokens begin a location step. LITERAL, NUMBER, VARIABLE, FUNCTION and LPAREN
            // begin a filter expression instead.
            return type == NAME || type == STAR || type == AT || type == DOT || type == DOTDOT || type == KINDTEST;
        }

        private Expression pathExpr() {
            int t = la(0);
            // '/' followed by a step continues from the root, as in '/a'. A bare '/', as in '/ |
            // x', selects the root alone.
            if (t == SLASH) {
                next();
                AbstractNodeSet root = new SingleNodeIterator();
                if (startsStep(la(0))) {
                    return new NodeSetExpression(relativePath(root));
                }
                return new NodeSetExpression(root);
            }
            if (t == SLASHSLASH) {
                next();
                // '//a' becomes the root, then every node reached by NodeWalker, then the step a.
                AbstractNodeSet root = new PathStepNode(new SingleNodeIterator(), new NodeWalker());
                return new NodeSetExpression(relativePath(root));
            }
            if (startsStep(t)) {
                // A relative path begins with its first step alone, applied at the context node.
                return new NodeSetExpression(relativePath(null));
            }
            // a filter expression, possibly followed by a path
            Expression primary = primaryExpr();
            // Without a predicate or a following path, the primary stays a plain expression, so '1
            // + 2' keeps number values instead of being wrapped as nodes.
            if (la(0) != LBRACKET && la(0) != SLASH && la(0) != SLASHSLASH) {
                return primary;
            }
            // Otherwise the primary's value is read as nodes, predicates wrap it one at a time,
            // and '/' or '//' continues the path. For example, '$v[1]/a' gives
            // PathStepNode(PredicateNodeSet(1, ExpressionNodes($v)), a).
            AbstractNodeSet set = new ExpressionNodes(primary);
            while (la(0) == LBRACKET) {
                set = new PredicateNodeSet(predicate(), set);
            }
            if (la(0) == SLASH || la(0) == SLASHSLASH) {
                set = relativePathAfter(set);
            }
            return new NodeSetExpression(set);
        }

        /** Continues a path after a filter expression, at a '/' or '//'. */
        private AbstractNodeSet relativePathAfter(AbstractNodeSet set) {
            while (la(0) == SLASH || la(0) == SLASHSLASH) {
                // '//' inserts a NodeWalker step before the next step, the same expansion pathExpr
                // uses at the start of a path.
                if (next().getType() == SLASHSLASH) {
                    set = new PathStepNode(set, new NodeWalker());
                }
                set = new PathStepNode(set, step());
            }
            return set;
        }

        /** A relative location path; start is the node set it continues from, or null. */
        private AbstractNodeSet relativePath(AbstractNodeSet start) {
            // With no start, the first step stands alone; otherwise it is chained to start.
            AbstractNodeSet set = start == null ? step() : new PathStepNode(start, step());
            return relativePathAfter(set);
        }

        private Expression predicate() {
            expect(LBRACKET, "'['");
            Expression e = orExpr();
            expect(RBRACKET, "']'");
            return e;
        }

        private AbstractNodeSet step() {
            int t = la(0);
            // '.' and '..' return before the predicate loop below. So '.[x]' leaves '[' unread,
            // and parseWhole reports a syntax error.
            if (t == DOT) {
                next();
                return new SingleNodeSet();
            }
            if (t == DOTDOT) {
                next();
                return new ParentNodeSet();
            }
            // The axis defaults to child, and '@' selects the attribute axis. A NAME followed by
            // '::' is an axis name, so 'child::x' parses as axis child with test x.
            int axis = StepNodeSet.CHILD;
            if (t == AT) {
                next();
                axis = StepNodeSet.ATTRIBUTE;
            } else if (t == NAME && la(1) == AXIS) {
                String axisName = next().getText();
                next();
                axis = axisNumber(axisName);
            }
            AbstractNodeSet set = nodeTest(axis);
            // Predicates wrap the step innermost first: 'a[1][2]' gives PredicateNodeSet(2,
            // PredicateNodeSet(1, a)).
            while (la(0) == LBRACKET) {
                set = new PredicateNodeSet(predicate(), set);
            }
            return set;
        }

        /**
         * The namespace axis number used here; Steps tests it alongside the StepNodeSet axis
         * constants.
         */
        private static final int NAMESPACE_AXIS = 12;

        private int axisNumber(String name) {
            switch (name) {
            case "child": return StepNodeSet.CHILD;
            case "descendant": return StepNodeSet.DESCENDANT;
            case "descendant-or-self": return StepNodeSet.DESCENDANT_OR_SELF;
            case "parent": return StepNodeSet.PARENT;
            case "ancestor": return StepNodeSet.ANCESTOR;
            case "ancestor-or-self": return StepNodeSet.ANCESTOR_OR_SELF;
            case "following-sibling": return StepNodeSet.FOLLOWING_SIBLING;
            case "preceding-sibling": return StepNodeSet.PRECEDING_SIBLING;
            case "following": return StepNodeSet.FOLLOWING;
            case "preceding": return StepNodeSet.PRECEDING;
            case "attribute": return StepNodeSet.ATTRIBUTE;
            case "self": return StepNodeSet.SELF;
            case "namespace": return NAMESPACE_AXIS;
            default:
                // By this point both the axis name and '::' have been consumed, so the error
                // reports the node-test token that follows them.
                throw error("unknown axis " + name);
            }
        }

        /** Parses the node test of a step and builds the node set of the axis. */
        private AbstractNodeSet nodeTest(int axis) {
            int t = la(0);
            if (t == KINDTEST) {
                String kind = next().getText();
                expect(LPAREN, "'('");
                String target = null;
                // Only processing-instruction() accepts a literal. 'text("x")' leaves the literal
                // unread and fails at the ')' check.
                if (la(0) == LITERAL && "processing-instruction".equals(kind)) {
                    target = next().getText();
                }
                expect(RPAREN, "')'");
                short type;
                switch (kind) {
                // node() maps to StepNodeSet.ANY_NODE, and the other kinds map to the DOM
                // node-type constants.
                case "node": type = StepNodeSet.ANY_NODE; break;
                case "text": type = Node.TEXT_NODE; break;
                case "comment": type = Node.COMMENT_NODE; break;
                case "processing-instruction": type = Node.PROCESSING_INSTRUCTION_NODE; break;
                default:
                    throw error("unknown node test " + kind);
                }
                return Steps.typeStep(axis, type, target);
            }
            if (t == STAR) {
                String text = next().getText();
                // A bare '*' passes no namespace. For 'p:*' the last two chars are cut off to get
                // 'p', which is resolved now, at compile time.
                if (text.equals("*")) {
                    return Steps.anyNameStep(axis, null);
                }
                String prefix = text.substring(0, text.length() - 2);
                return Steps.anyNameStep(axis, resolvePrefix(prefix));
            }
            if (t == NAME) {
                // Element and attribute names are resolved strictly; an unbound prefix fails here.
                return Steps.nameStep(axis, nameTest(next().getText(), false));
            }
            throw error("node test expected");
        }

        private String resolvePrefix(String prefix) {
            String uri = null;
            // The xml prefix always maps to its fixed namespace, even with no context. Any other
            // prefix needs a context that binds it.
            if ("xml".equals(prefix)) {
                uri = "http://www.w3.org/XML/1998/namespace";
            } else if (context != null) {
                uri = context.getNamespaceForPrefix(prefix);
            }
            if (uri == null) {
                // An unbound prefix fails with PREFIX_ERROR and the prefix as its detail.
                throw new MinetraException(MinetraException.PREFIX_ERROR, prefix);
            }
            return uri;
        }

        /** A qualified name; an unprefixed name is in no namespace. */
        NameTest nameTest(String qname, boolean lenient) {
            int colon = qname.indexOf(':');
            if (colon < 0) {
                // An unprefixed name gets namespace '' and a null prefix, so no default namespace
                // applies to name tests.
                return new NameTest("", qname, null);
            }
            String prefix = qname.substring(0, colon);
            // Lenient mode, used for variable names, accepts a prefix without resolving it when
            // there is no context, giving namespace ''. With a context, the prefix must still be
            // bound.
            String uri = lenient && context == null ? "" : resolvePrefix(prefix);
            return new NameTest(uri, qname.substring(colon + 1), prefix);
        }

        private Expression primaryExpr() {
            int t = la(0);
            switch (t) {
            case VARIABLE:
                return new VariableReference(nameTest(next().getText(), true));
            case LPAREN: {
                next();
                Expression e = orExpr();
                expect(RPAREN, "')'");
                return e;
            }
            case LITERAL:
                return new StringLiteral(next().getText());
            case NUMBER:
                // Lexer makes NUMBER text from digits with at most one '.', and always with at
                // least one digit, so forms such as '12.' and '.5' both parse.
                return new NumberLiteral(Double.parseDouble(next().getText()));
            case FUNCTION:
                return functionCall();
            default:
                throw error("expression expected");
            }
        }

        private Expression functionCall() {
            String name = next().getText();
            expect(LPAREN, "'('");
            List<Expression> args = new ArrayList<>();
            // An empty argument list for 'f()'; otherwise comma-separated arguments, each a full
            // or-expression.
            if (la(0) != RPAREN) {
                args.add(orExpr());
                while (la(0) == COMMA) {
                    next();
                    args.add(orExpr());
                }
            }
            expect(RPAREN, "')'");
            // The name and argument count are checked while the call is built, so a wrong call
            // fails at compile time, not at evaluation.
            return Functions.create(name, args, context, this);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Axis steps: the node set classes that serve each axis and node test
    // ---------------------------------------------------------------------------------------

    static final class Steps {

        /** A step with a name test on the given axis. */
        static AbstractNodeSet nameStep(int axis, NameTest name) {
            // Nine axes have their own name-step classes. Any other axis, such as descendant or
            // following-sibling, falls back to a generic StepNodeSet of the principal node type
            // with the name's namespace and local part.
            switch (axis) {
            case StepNodeSet.CHILD: return new ChildAxisStep(name);
            case StepNodeSet.ATTRIBUTE: return new AttributeNodeIterator(name);
            case StepNodeSet.SELF: return new SelfNamedElementIterator(name);
            case StepNodeSet.PARENT: return new ElementNameStep(name);
            case StepNodeSet.DESCENDANT_OR_SELF: return new NamedNodeIterator(name);
            case StepNodeSet.ANCESTOR: return new MatchingNodeIterator(name);
            case StepNodeSet.ANCESTOR_OR_SELF: return new NamedElementIterator(name);
            case StepNodeSet.PRECEDING: return new PrecedingNamedElementIterator(name);
            case Compiler.NAMESPACE_AXIS: return new NamedNamespaceAxisIterator(name);
            default:
                return new StepNodeSet(axis, StepNodeSet.PRINCIPAL, name.getNamespaceUri(), name.getLocalPart());
            }
        }

        /**
         * A step with '*' (namespaceUri null) or 'prefix:*' on the given axis. The node sets that
         * test the namespace alone take a name test with the local part '*'.
         */
        static AbstractNodeSet anyNameStep(int axis, String namespaceUri) {
            // With a namespace, the child axis takes the URI alone, and the other listed axes take
            // a name test whose local part is '*'. The fallback passes the URI with a null local
            // name.
            if (namespaceUri != null) {
                NameTest anyLocal = new NameTest(namespaceUri, "*");
                switch (axis) {
                case StepNodeSet.CHILD: return new ChildSelectionStep(namespaceUri);
                case StepNodeSet.ATTRIBUTE: return new AttributeInNamespaceIterator(anyLocal);
                case StepNodeSet.SELF: return new SelfNameNodeSet(anyLocal);
                case StepNodeSet.DESCENDANT_OR_SELF: return new NamedElementSet(anyLocal);
                case StepNodeSet.ANCESTOR_OR_SELF: return new NamedAxisIterator(anyLocal);
                case StepNodeSet.PRECEDING_SIBLING: return new PrecedingSiblingInNamespaceIterator(anyLocal);
                default: return new StepNodeSet(axis, StepNodeSet.PRINCIPAL, namespaceUri, null);
                }
            }
            // A plain '*' has its own set of classes, and the fallback passes neither namespace
            // nor name.
            switch (axis) {
            case StepNodeSet.CHILD: return new ChildFilterStep();
            case StepNodeSet.ATTRIBUTE: return new AttributeIterator();
            case StepNodeSet.SELF: return new SingleElementNodeSet();
            case StepNodeSet.DESCENDANT: return new ElementNodeIterator();
            case StepNodeSet.DESCENDANT_OR_SELF: return new DescendantOrSelfElementIterator();
            case StepNodeSet.ANCESTOR: return new AncestorElementSequence();
            case StepNodeSet.FOLLOWING: return new FollowingElementIterator();
            case StepNodeSet.PRECEDING: return new PrecedingElementIterator();
            case Compiler.NAMESPACE_AXIS: return new AnyNamespaceAxisIterator();
            default: return new StepNodeSet(axis, StepNodeSet.PRINCIPAL, null, null);
            }
        }

        /** A step with node(), text(), comment() or processing-instruction(target). */
        static AbstractNodeSet typeStep(int axis, short type, String target) {
            // Only node() can match on the namespace axis; text(), comment() and
            // processing-instruction() there yield NullNode.
            if (axis == Compiler.NAMESPACE_AXIS) {
                return type == StepNodeSet.ANY_NODE ? new AnyNamespaceAxisIterator() : new NullNode();
            }
            // A processing-instruction test with a target has its own classes on the child,
            // following, self and ancestor-or-self axes. Other axes use StepNodeSet with the
            // target passed through NodeUtils.normalizeName. Without a target, the test is handled
            // like text() and comment() further on.
            if (type == Node.PROCESSING_INSTRUCTION_NODE && target != null) {
                if (axis == StepNodeSet.CHILD) {
                    return new ChildProcessingInstructionStep(target);
                } else if (axis == StepNodeSet.FOLLOWING) {
                    return new ProcessingInstructionWalker(target);
                } else if (axis == StepNodeSet.SELF || axis == StepNodeSet.ANCESTOR_OR_SELF) {
                    return new ProcessingInstructionIterator(target);
                }
                return new StepNodeSet(axis, type, null, NodeUtils.normalizeName(target));
            }
            if (type == StepNodeSet.ANY_NODE) {
                switch (axis) {
                case StepNodeSet.CHILD: return new ChildNodeSet(type);
                case StepNodeSet.ATTRIBUTE: return new AttributeIterator();
                case StepNodeSet.SELF: return new SingleNodeSet();
                case StepNodeSet.PARENT: return new ParentNodeSet();
                case StepNodeSet.DESCENDANT_OR_SELF: return new NodeWalker();
                case StepNodeSet.ANCESTOR: return new AncestorIterator();
                case StepNodeSet.ANCESTOR_OR_SELF: return new ReverseElementIterator();
                case StepNodeSet.PRECEDING_SIBLING: return new PrecedingSiblingIterator();
                case StepNodeSet.FOLLOWING: return new DocumentOrderCursor();
                default: return new StepNodeSet(axis, type, null, null);
                }
            }
            switch (axis) {
            case StepNodeSet.CHILD: return new ChildNodeSet(type);
            // Attributes are none of the kinds text(), comment() or processing-instruction(), so
            // that combination yields NullNode.
            case StepNodeSet.ATTRIBUTE: return new NullNode();
            case StepNodeSet.SELF: return new NodeTypeStep(type);
            case StepNodeSet.DESCENDANT: return new FilteredNodeIterator(type);
            case StepNodeSet.DESCENDANT_OR_SELF: return new TypedNodeIterator(type);
            case StepNodeSet.FOLLOWING: return new FollowingNodeTypeIterator(type);
            case StepNodeSet.PRECEDING: return new PrecedingNodeTypeIterator(type);
            default: return new StepNodeSet(axis, type, null, null);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Function library
    // ---------------------------------------------------------------------------------------

    static final class Functions {

        /**
         * Names with a dedicated expression class are matched first, then names in Builtin's arity
         * table. Next, when a context exists, the full function name is looked up with
         * getPrefixForNamespace, and a non-null answer is used as the class of an ExtensionCall.
         * Anything else fails with code 3.
         */
        static Expression create(String name, List<Expression> args, NodeContext context, Compiler compiler) {
            int n = args.size();
            switch (name) {
            case "count": check(name, n, 1, 1); return new CountExpression(args.get(0));
            case "sum": check(name, n, 1, 1); return new SumExpression(args.get(0));
            case "floor": check(name, n, 1, 1); return new FloorFunction(args.get(0));
            case "ceiling": check(name, n, 1, 1); return new CeilingFunction(args.get(0));
            case "contains": check(name, n, 2, 2); return new ContainsExpression(args.get(0), args.get(1));
            case "substring-after": check(name, n, 2, 2); return new SubstringAfterFunction(args.get(0), args.get(1));
            case "concat": {
                // concat needs at least two arguments; Integer.MAX_VALUE sets no upper limit.
                check(name, n, 2, Integer.MAX_VALUE);
                ObjectList list = new ObjectList();
                list.addAll(args);
                return new ConcatExpression(list);
            }
            case "normalize-space":
                check(name, n, 0, 1);
                // With no argument, normalize-space works on string() of the context node, built
                // as a Builtin with no arguments.
                return new NormalizedStringExpression(n == 0 ? contextString() : args.get(0));
            case "false": check(name, n, 0, 0); return new FalseExpression();
            case "index": check(name, n, 2, 2); return new StringPairExpression(args.get(0), args.get(1));
            case "start-point": check(name, n, 1, 1); return new NodeSetExpression(new StartLocations(args.get(0)));
            case "range": check(name, n, 1, 1); return new NodeSetExpression(new RangeNodeSet(args.get(0)));
            case "range-inside":
                check(name, n, 1, 1);
                return new NodeSetExpression(new ExpressionLocationSet(args.get(0)));
            default:
                break;
            }
            // arity returns {min, max} for known names and null otherwise; the table is consulted
            // a second time to read the bounds.
            if (Builtin.arity(name) != null) {
                int[] arity = Builtin.arity(name);
                check(name, n, arity[0], arity[1]);
                return new Builtin(name, args);
            }
            String className = context == null ? null : context.getPrefixForNamespace(name);
            if (className != null) {
                return new ExtensionCall(name, className, args);
            }
            throw new QueryException(3, "UNKNOWN FUNCTION: " + name);
        }

        private static Expression contextString() {
            return new Builtin("string", new ArrayList<>());
        }

        private static void check(String name, int n, int min, int max) {
            if (n < min || n > max) {
                // Code 4 carries the name and the actual count, as in 'WRONG NUMBER OF ARGUMENTS
                // FOR count(): 2'.
                throw new QueryException(4, "WRONG NUMBER OF ARGUMENTS FOR " + name + "(): " + n);
            }
        }
    }

    /** The XPath 1.0 core functions that no first-class expression implements. */
    static final class Builtin extends Expression {
        private final String name;
        private final List<Expression> args;

        Builtin(String name, List<Expression> args) {
            this.name = name;
            this.args = args;
        }

        /**
         * Returns {min, max} argument counts. Names such as count or concat are absent because
         * Functions.create handles them before it consults this table.
         */
        static int[] arity(String name) {
            switch (name) {
            case "last": case "position": case "true":
                return new int[] {0, 0};
            case "string": case "number": case "string-length": case "local-name": case "name":
            case "namespace-uri":
                return new int[] {0, 1};
            case "boolean": case "not": case "round": case "lang": case "id":
                return new int[] {1, 1};
            case "starts-with": case "substring-before":
                return new int[] {2, 2};
            case "substring":
                return new int[] {2, 3};
            case "translate":
                return new int[] {3, 3};
            default:
                return null;
            }
        }

        private XPathValue arg(int i) {
            Expression e = args.get(i);
            // Each argument is bound to this call's context and evaluated again on every access;
            // nothing is cached, so a repeated call evaluates its arguments again.
            e.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            return e.evaluate();
        }

        private String stringArg(int i) {
            if (i >= args.size()) {
                // A missing argument means the context node's string value, and '' when there is
                // no context node.
                return contextNode == null ? "" : contextNode.getStringValue();
            }
            return arg(i).getStringValue();
        }

        /** The first node of the argument node set, or the context node without argument. */
        private XmlNode nodeArg() {
            if (args.isEmpty()) {
                return contextNode;
            }
            AbstractNodeSet set = arg(0).getTypedValue();
            return set.getFirstNode();
        }

        @Override
        public XPathValue evaluate() throws QueryException {
            switch (name) {
            case "last":
                // last() is the size of the context node set, or 1 when there is none, as in
                // evaluateXPath.
                return new XPathNumber(contextNodeSet == null ? 1 : contextNodeSet.getSize());
            case "position":
                return new XPathNumber(contextPosition);
            case "true":
                return new XPathBoolean(true);
            case "string":
                return new StringValue(stringArg(0));
            case "number":
                // With no argument, number() parses the context node's string through parseNumber;
                // with one, it uses the argument's getNumberValue.
                return new XPathNumber(args.isEmpty() ? parseNumber(stringArg(0)) : arg(0).getNumberValue());
            case "boolean":
                return new XPathBoolean(arg(0).getBooleanValue());
            case "not":
                return new XPathBoolean(!arg(0).getBooleanValue());
            case "string-length":
                // Counts code points rather than chars, so a surrogate pair counts as 1.
                return new XPathNumber(stringArg(0).codePointCount(0, stringArg(0).length()));
            case "round": {
                double d = arg(0).getNumberValue();
                // round adds 0.5 and takes the floor, so 2.5 gives 3 and -2.5 gives -2. NaN and
                // the infinities pass through unchanged.
                return new XPathNumber(Double.isNaN(d) || Double.isInfinite(d) ? d : Math.floor(d + 0.5));
            }
            case "starts-with":
                return new XPathBoolean(stringArg(0).startsWith(stringArg(1)));
            case "substring-before": {
                String s = stringArg(0);
                // An empty second string is found at index 0, so the result is ''.
                int at = s.indexOf(stringArg(1));
                return new StringValue(at < 0 ? "" : s.substring(0, at));
            }
            case "substring":
                return new StringValue(substring());
            case "translate":
                return new StringValue(translate(stringArg(0), stringArg(1), stringArg(2)));
            case "local-name": {
                XmlNode node = nodeArg();
                String local = node == null ? null : node.getLocalName();
                // A node with no local name but of a kind isNamed accepts falls back to its full
                // node name.
                if (local == null && node != null && isNamed(node)) {
                    local = ((Node) node).getNodeName();
                }
                return new StringValue(local == null ? "" : local);
            }
            case "name": {
                XmlNode node = nodeArg();
                // name() gives the full node name for the kinds isNamed accepts and '' for others,
                // such as text nodes or a missing node.
                return new StringValue(node != null && isNamed(node) ? ((Node) node).getNodeName() : "");
            }
            case "namespace-uri": {
                XmlNode node = nodeArg();
                String uri = node == null ? null : node.getNamespaceURI();
                // A node without a namespace, or no node at all, gives ''.
                return new StringValue(uri == null ? "" : uri);
            }
            case "lang":
                return new XPathBoolean(lang(stringArg(0)));
            case "id":
                return new NodeSetValue(ids());
            default:
                throw new QueryException(3, "UNKNOWN FUNCTION: " + name);
            }
        }

        private static boolean isNamed(XmlNode node) {
            short type = node.getNodeType();
            // The node kinds that carry a name: element, attribute, processing instruction and
            // type 202.
            return type == Node.ELEMENT_NODE || type == Node.ATTRIBUTE_NODE || type == Node.PROCESSING_INSTRUCTION_NODE
                    || type == 202;
        }

        private String substring() {
            String s = stringArg(0);
            double start = arg(1).getNumberValue();
            // Positions count code points from 1. first is the start rounded as in round(), and
            // last is first plus the rounded length. A code point is kept when first <= position <
            // last. For example, substring('12345', 1.5, 2.6) gives first 2 and last 5, so the
            // result is '234'. Without a length, last is infinity.
            double first = Math.floor(start + 0.5);
            double last = args.size() > 2 ? first + Math.floor(arg(2).getNumberValue() + 0.5) : Double.POSITIVE_INFINITY;
            StringBuilder b = new StringBuilder();
            int position = 1;
            // position advances by one per code point, while i advances by one or two chars, so
            // surrogate pairs count as one position.
            for (int i = 0; i < s.length(); position++) {
                int cp = s.codePointAt(i);
                if (position >= first && position < last) {
                    b.appendCodePoint(cp);
                }
                i += Character.charCount(cp);
            }
            return b.toString();
        }

        private static String translate(String s, String from, String to) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // indexOf finds the first occurrence, so a char repeated in 'from' uses its first
                // mapping. Chars past the end of 'to' are dropped: translate('--aaa--', 'abc-',
                // 'ABC') gives 'AAA'. The method works on chars, not code points.
                int at = from.indexOf(c);
                if (at < 0) {
                    b.append(c);
                } else if (at < to.length()) {
                    b.append(to.charAt(at));
                }
            }
            return b.toString();
        }

        private boolean lang(String language) {
            // Walks up from the context node; the nearest element that has xml:lang decides, even
            // when it does not match. No context node gives false.
            for (Node n = (Node) contextNode; n != null; n = n.getParentNode()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    org.w3c.dom.Element e = (org.w3c.dom.Element) n;
                    if (e.hasAttributeNS("http://www.w3.org/XML/1998/namespace", "lang")) {
                        String value = e.getAttributeNS("http://www.w3.org/XML/1998/namespace", "lang").toLowerCase();
                        String wanted = language.toLowerCase();
                        // The test ignores case and accepts sub-tags, so lang('en') is true for
                        // 'EN-us' but false for 'english'.
                        return value.equals(wanted) || value.startsWith(wanted + "-");
                    }
                }
            }
            return false;
        }

        /** id(): the elements whose ID is one of the white-space separated tokens. */
        private AbstractNodeSet ids() {
            XPathValue value = arg(0);
            List<String> tokens = new ArrayList<>();
            // A node-set argument contributes the tokens of each node's string value; any other
            // value contributes its own string. Splitting is on white space after trimming.
            if (value instanceof NodeSetValue) {
                AbstractNodeSet set = value.getTypedValue();
                // getNodeForBoolean starts the walk, and getLastNode yields each following node
                // until null, the same pair ExpressionNodes implements with a running cachedIndex.
                for (XmlNode n = set.getNodeForBoolean(); n != null; n = set.getLastNode()) {
                    tokens.addAll(java.util.Arrays.asList(n.getStringValue().trim().split("\\s+")));
                }
            } else {
                tokens.addAll(java.util.Arrays.asList(value.getStringValue().trim().split("\\s+")));
            }
            java.util.LinkedList<Object> found = new java.util.LinkedList<>();
            for (String token : tokens) {
                // Trimming an empty or all-blank string still leaves one empty token, which this
                // length check skips.
                if (token.length() > 0) {
                    IdNodeSet.collectIds(context, token, found);
                }
            }
            // The matches of all tokens go into one list, which is wrapped in UniqueNodeSet and
            // bound to this call's context.
            ListNodeIterator result = new ListNodeIterator(found);
            UniqueNodeSet unique = new UniqueNodeSet(result);
            unique.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            return unique;
        }
    }

    /**
     * A call of a function bound in the XPath context to a class: the public static method of that
     * class with the function's local name and as many parameters as the call has arguments.
     * Arguments are passed as String, double, boolean or the XPath value itself, after the
     * parameter types; the result becomes a string, number, boolean or node-set value.
     */
    static final class ExtensionCall extends Expression {
        private final String name;
        private final String className;
        private final List<Expression> args;

        ExtensionCall(String name, String className, List<Expression> args) {
            this.name = name;
            this.className = className;
            this.args = args;
        }

        @Override
        public XPathValue evaluate() throws QueryException {
            // The method name is the part after the first colon: 'x:f' calls f.
            String methodName = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
            try {
                Class<?> type = Class.forName(className);
                // The first public static method found with this name and parameter count is used.
                // getMethods returns methods in no set order, so overloads with the same count are
                // not told apart.
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                            && m.getParameterCount() == args.size()) {
                        Object[] values = new Object[args.size()];
                        Class<?>[] types = m.getParameterTypes();
                        for (int i = 0; i < values.length; i++) {
                            Expression e = args.get(i);
                            e.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
                            XPathValue v = e.evaluate();
                            // Each value is converted to the declared parameter type: a double
                            // parameter receives getNumberValue, a String parameter receives
                            // getStringValue, and any other type receives the XPathValue itself.
                            if (types[i] == double.class || types[i] == Double.class) {
                                values[i] = v.getNumberValue();
                            } else if (types[i] == boolean.class || types[i] == Boolean.class) {
                                values[i] = v.getBooleanValue();
                            } else if (types[i] == String.class) {
                                values[i] = v.getStringValue();
                            } else {
                                values[i] = v;
                            }
                        }
                        // The receiver is null because only static methods are selected.
                        return toValue(m.invoke(null, values));
                    }
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures, including a missing class or an exception thrown inside the
                // method, become code 3 with the cause attached.
                throw new QueryException(3, "FUNCTION " + name + " FAILED: " + e, e);
            }
            // Reached when no method matches the name, static modifier and argument count.
            throw new QueryException(3, "UNKNOWN FUNCTION: " + name);
        }

        private static XPathValue toValue(Object result) {
            // Checks go in order: XPathValue as it is, Number as a double (an int 3 becomes 3.0),
            // Boolean, AbstractNodeSet, and anything else through toString, with null becoming ''.
            if (result instanceof XPathValue) {
                return (XPathValue) result;
            } else if (result instanceof Number) {
                return new XPathNumber(((Number) result).doubleValue());
            } else if (result instanceof Boolean) {
                return new XPathBoolean((Boolean) result);
            } else if (result instanceof AbstractNodeSet) {
                return new NodeSetValue((AbstractNodeSet) result);
            }
            return new StringValue(result == null ? "" : result.toString());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Expressions and operators used by the compiler
    // ---------------------------------------------------------------------------------------

    /** A string literal. */
    static final class StringLiteral extends Expression {
        private final String value;

        StringLiteral(String value) {
            this.value = value;
        }

        @Override
        public XPathValue evaluate() throws QueryException {
            return new StringValue(value);
        }
    }

    /** A number literal. */
    static final class NumberLiteral extends Expression {
        private final double value;

        NumberLiteral(double value) {
            this.value = value;
        }

        @Override
        public XPathValue evaluate() throws QueryException {
            return new XPathNumber(value);
        }
    }

    /** An expression whose value is a node set: a fresh copy, set to the current context. */
    static final class NodeSetExpression extends Expression {
        private final AbstractNodeSet nodeSet;

        NodeSetExpression(AbstractNodeSet nodeSet) {
            this.nodeSet = nodeSet;
        }

        @Override
        public XPathValue evaluate() throws QueryException {
            // Each evaluation binds a copy from copyNodeSet to the current context; the stored set
            // itself is never bound.
            AbstractNodeSet set = nodeSet.copyNodeSet();
            set.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            return new NodeSetValue(set);
        }
    }

    /** The nodes of an expression's node-set value, as a step of a path. */
    static final class ExpressionNodes extends AbstractNodeSet {
        private final Expression expression;
        /**
         * Built on first access and dropped by setContext, so each new context evaluates the
         * expression again. Being transient, it is left out of serialization.
         */
        private transient AbstractNodeSet nodes;

        ExpressionNodes(Expression expression) {
            this.expression = expression;
            this.ordered = false;
        }

        private AbstractNodeSet nodes() {
            if (nodes == null) {
                expression.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
                AbstractNodeSet set = expression.evaluate().getTypedValue();
                set.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
                // The expression's node set is bound to this step's context and wrapped in
                // UniqueNodeSet, which is bound to the same context.
                nodes = new UniqueNodeSet(set);
                nodes.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            }
            return nodes;
        }

        @Override
        public void setContext(NodeContext context, XmlNode node, int position, AbstractNodeSet set, XmlNode root) {
            super.setContext(context, node, position, set, root);
            nodes = null;
        }

        @Override
        public XmlNode getFirstNode() {
            return nodes().getFirstNode();
        }

        @Override
        public XmlNode getNodeForBoolean() {
            // getNodeForBoolean restarts the count at 0 and getLastNode advances it, so
            // cachedIndex is the 1-based index of cachedNode. At the end the count stays
            // unchanged.
            cachedIndex = 0;
            cachedNode = nodes().getNodeForBoolean();
            if (cachedNode != null) {
                cachedIndex++;
            }
            return cachedNode;
        }

        @Override
        public XmlNode getLastNode() {
            cachedNode = nodes().getLastNode();
            if (cachedNode != null) {
                cachedIndex++;
            }
            return cachedNode;
        }

        @Override
        public int getSize() {
            return nodes().getSize();
        }

        @Override
        public AbstractNodeSet copyNodeSet() {
            // The copy holds the same expression with no cached nodes, so it evaluates afresh once
            // given a context.
            return new ExpressionNodes(expression);
        }

        @Override
        public boolean isOrdered() {
            return true;
        }
    }

    static final class Equal extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            // left's equalTo runs first, so left's class decides how the comparison is dispatched.
            return new XPathBoolean(left.equalTo(right));
        }
    }

    static final class NotEqual extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            return new XPathBoolean(left.notEqualTo(right));
        }
    }

    static final class Less extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            return new XPathBoolean(left.lessThan(right));
        }
    }

    static final class Greater extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            return new XPathBoolean(left.greaterThan(right));
        }
    }

    /** left &gt;= right, that is right &lt;= left. */
    static final class GreaterOrEqual extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            // With the operands swapped, it is the right operand's lessOrEqual that runs.
            return new XPathBoolean(right.lessOrEqual(left));
        }
    }

    static final class Divide extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            return new XPathNumber(left.divide(right));
        }
    }

    static final class And extends BinaryOperationBase {
        @Override
        public XPathValue combine(XPathValue left, XPathValue right) throws QueryException {
            // Both operands reach combine already evaluated, so && here skips only the right
            // operand's boolean conversion, not its evaluation.
            return new XPathBoolean(left.getBooleanValue() && right.getBooleanValue());
        }
    }
}
