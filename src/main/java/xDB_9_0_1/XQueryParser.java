/*
 * Recursive-descent parser that turns the XQuery token stream into an XQueryAst tree, one method
 * per grammar level, from parseModule through exprSingle, the operator levels, paths and steps
 * down to primary expressions. Methods read ahead with la and lt and consume with next, match and
 * accept, and they build nodes through node(), which copies a token's position and records the
 * namespace scope in force. The prolog is handled first and changes base-parser state that the
 * body then resolves names against: namespace bindings, default namespaces, options, imported
 * modules and functions. Because of this, the order of declarations matters. Variables live in
 * globalVariables scopes that are pushed and popped around each binding construct, path step and
 * predicate. References are bound to their NameEntry at once, so a variable must be declared
 * before it is used. Parsing also keeps the xpathOnly and updating flags, which end up in
 * parserFlags and hasUpdatingQuery.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * The XQuery parser: reads the tokens of {@link XQueryLexer} and builds the query tree of
 * {@link XQueryAst} nodes that the rewriters and the tree walker work on.
 * <p>
 * The tree of a module is a nil root whose children are the prolog declarations followed by the
 * body. Variables are resolved while parsing: each binding node and each reference to a variable
 * point at one shared {@link NameEntry}. The shapes are:
 * <ul>
 * <li>FLWOR clauses form a chain through child 1: for (71), let (76, 77) and where (78) take the
 * binding or condition as child 0 and the rest of the expression as child 1; for binds
 * leftOperand (and rightOperand for at, thirdOperand for score). An order by clause is folded in
 * by {@link XQueryBaseParser#rewriteOrderBy}: an order by node (80) holding the clause chain
 * (ending in a tuple binder, 24), the order specs (25: key as child 0, collation as child 1) and
 * the return expression.</li>
 * <li>A path step E1/E2 is a node 7 [E1, E2] whose leftOperand is the context item of E2 and
 * fourthOperand its position; a predicate E[P] is a node 8 [E, P] with the context item, position
 * and size as leftOperand, fourthOperand and fifthOperand.</li>
 * <li>An axis step is its node test (a name test 33 or a kind test) over the axis node over a
 * reference (166) to the context item; an attribute name test is a node 150 over the reference
 * and ".." is a node 154 over it. A leading "/" is a node 142 over the context item.</li>
 * <li>A variable reference is a node 166 whose leftOperand is the variable; "." is a reference to
 * the context item variable ({@link #CONTEXT_VARIABLE}).</li>
 * <li>A function call is a node 210 with its name as qname and the arguments as children.</li>
 * <li>A sequence type is a node 22 carrying nodeKind, qname (a node name), typeName and
 * cardinality; empty-sequence() is a node 215.</li>
 * </ul>
 */
public class XQueryParser extends XQueryBaseParser {

    /** The names of the token types, for messages. */
    public static final String[] tokenNames = buildTokenNames();

    /**
     * Calls in this namespace get special handling in functionCall, and both namespaces are closed
     * to function declarations.
     */
    private static final String FN_NS = "http://www.w3.org/2005/xpath-functions";
    private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

    /* Tree-only node types. */
    static final int EMPTY_SEQUENCE = 4;
    /**
     * Tree node types share the numbering of token types. They fill the slots below 31 in
     * tokenNames, where the lexer's tokens begin, so each of them has a readable name.
     */
    static final int TAIL_CALL = 6;
    static final int PATH = 7;
    static final int FILTER = 8;
    static final int PARAMS = 9;
    static final int PARAM = 10;
    static final int NEGATE = 11;
    static final int UNARY_PLUS = 12;
    static final int ITEM_TYPE = 22;
    static final int TUPLE_BINDER = 24;
    static final int ORDER_SPEC = 25;
    static final int TYPED_BINDING = 26;
    static final int MODULE_IMPORT = 27;
    static final int COPY_NAMESPACES = 28;
    static final int DIRECT_ATTRIBUTE = 29;
    static final int DEFAULT_COLLATION = 30;

    /** bit of {@link #parserFlags}: the module is a library module. */
    public static final int FLAG_LIBRARY = 1;
    /** bit of {@link #parserFlags}: the query uses nothing beyond XPath. */
    public static final int FLAG_XPATH_ONLY = 2;

    /**
     * The options declared for the query: by its settings and by its prolog (declare option).
     * Engine options also go into the option registry that the tree nodes take their settings
     * from.
     */
    public final Options options = new Options();

    /** The options in the order declared, engine options and others. */
    public final Map<QName, String> prologOptions = new LinkedHashMap<QName, String>();

    /** The base URI declared in the prolog, or null. */
    public String staticBaseUri;

    /** The schemas imported by the prolog (import schema), by target namespace, with their locations. */
    public final Map<String, List<String>> typeNamespaces = new LinkedHashMap<String, List<String>>();

    /** The declared sequence types of variables and parameters, as type nodes (22 or 215). */
    public final Map<NameEntry, XQueryAst> declaredTypes = new HashMap<NameEntry, XQueryAst>();

    /** Flags of the module: {@link #FLAG_LIBRARY}, {@link #FLAG_XPATH_ONLY}. */
    public int parserFlags;

    /**
     * The empty order of order by clauses without one: true for empty greatest (the sense is the
     * opposite of "empty least" in the settings).
     */
    public boolean emptyLeast = true;

    /** construction preserve (true) or strip. */
    public boolean constructionPreserve = true;

    private final XQueryLexer lexer;
    /**
     * Must be set through setTreeAdaptor before parseModule runs. Every node is created through
     * it, so a null adaptor ends in NullPointerException.
     */
    private XQueryAstAdaptor adaptor;
    /**
     * Starts true and is cleared by any prolog declaration or any construct beyond XPath.
     * parseModule turns it into FLAG_XPATH_ONLY at the end.
     */
    private boolean xpathOnly = true;
    /**
     * Nesting level of direct element constructors. It is raised on entry to directElement and
     * lowered on exit; above 1000 the constructor is reported unsupported.
     */
    private int elementDepth;

    /**
     * The static context also serves as the module resolver, whose access policy decides schema
     * imports.
     */
    public XQueryParser(TokenStream input, XQueryLexer lexer, StaticContext context) {
        super(input, new RecognizerSharedState());
        this.lexer = lexer;
        this.moduleResolver = context;
    }

    public String[] getTokenNames() {
        return tokenNames;
    }

    public String getGrammarFileName() {
        return "XQuery.g";
    }

    public XQueryLexer getLexer() {
        return lexer;
    }

    public void setTreeAdaptor(XQueryAstAdaptor adaptor) {
        this.adaptor = adaptor;
    }

    /**
     * The modules that the query imports, by namespace.
     */
    public Map<String, QueryText> getModuleImports() {
        // Returns the base parser's map itself, so imports made later show up in it.
        return importedModules;
    }

    /**
     * The options of the query: {@link #setOption} records an option under its name; engine
     * options also take effect on the nodes parsed after it.
     */
    public final class Options {
        /**
         * For a repeated name, prologOptions keeps the position of the first declaration but takes
         * the last value. Every call is also passed on to the static context.
         */
        public void setOption(QName name, String value) {
            prologOptions.put(name, value);
            staticContext.declareOption(name, value);
        }

        /** The registry of the engine options, whose settings the tree nodes carry. */
        public OptionRegistry getRegistry() {
            return staticContext;
        }

        /** The options in the order declared. */
        public Map<QName, String> getDeclared() {
            return prologOptions;
        }

        /** The Java modules that the query imports, by namespace. */
        public Map<String, ItemFactory> getJavaModules() {
            return javaModules;
        }

        /** The functions of the query: external ones of the settings, then those declared. */
        public List<UserFunctionDefinition> getFunctions() {
            return userFunctions;
        }

        /** The default function namespace of the query. */
        public String getFunctionNamespace() {
            return functionNamespace;
        }

        /** The default element namespace of the query. */
        public String getDefaultElementNamespace() {
            // The default element namespace is whatever is bound to the empty prefix. It is set by
            // declare default element namespace or by a schema import with default element.
            return namespaceBindings.lookupNamespace("");
        }
    }

    /* ********************************************************************** */
    /* Tokens and nodes */
    /* ********************************************************************** */

    private int la() {
        return input.LA(1);
    }

    private int la(int k) {
        return input.LA(k);
    }

    private CommonToken lt() {
        return (CommonToken) input.LT(1);
    }

    private CommonToken next() {
        CommonToken token = lt();
        input.consume();
        return token;
    }

    /**
     * Throws without consuming when the lookahead differs, so the stream stays on the offending
     * token for the error message.
     */
    private CommonToken match(int type) throws RecognitionException {
        if (la() != type) {
            throw new MismatchedTokenException(type, input);
        }
        return next();
    }

    /**
     * Consumes only on a match; callers use the boolean for optional keywords.
     */
    private boolean accept(int type) {
        if (la() == type) {
            input.consume();
            return true;
        }
        return false;
    }

    /**
     * Returns the exception rather than throwing it, so call sites write throw noViableAlt(...).
     */
    private RecognitionException noViableAlt(String where) {
        return new NoViableAltException(where, 0, 0, input);
    }

    /**
     * Copies the source token so the node keeps its line and column, then overrides the type and
     * text. With no source token, the node has a type but no position.
     */
    private XQueryAst node(int type, Token from, String text) {
        CommonToken token = from != null ? new CommonToken(from) : new CommonToken(type);
        token.setType(type);
        token.setText(text);
        XQueryAst n = (XQueryAst) adaptor.create(token);
        // the namespaces in scope where the node is, for names resolved when the query runs
        n.scope = namespaceBindings.getScope();
        return n;
    }

    private XQueryAst node(int type, Token from) {
        // Without a source token, the text falls back to the token name; for example, type PARAMS
        // gets the text "PARAMS".
        return node(type, from, from != null ? from.getText() : tokenNames[type]);
    }

    private XQueryAst node(int type, XQueryAst from, String text) {
        return node(type, from.getToken(), text);
    }

    private XQueryAst binary(int type, Token op, XQueryAst lhs, XQueryAst rhs) {
        XQueryAst n = node(type, op);
        n.addChild(lhs);
        n.addChild(rhs);
        return n;
    }

    private XQueryStackTraceElementImpl location(Token token) {
        return locationOf((CommonToken) token);
    }

    /** Text of a token ending in an opening parenthesis or brace, without it. */
    private static String keyword(Token token) {
        // Trims '(', '{' and whitespace from the end only: "element {" becomes "element" and
        // "text(" becomes "text". Text ending in none of them is returned whole.
        String text = token.getText();
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '(' || text.charAt(end - 1) == '{'
                || Character.isWhitespace(text.charAt(end - 1)))) {
            end--;
        }
        return text.substring(0, end);
    }

    /* ********************************************************************** */
    /* Variables */
    /* ********************************************************************** */

    private NameEntry contextVariable(Token at) {
        // Finds the nearest context item variable in scope; path steps and predicates redeclare it
        // for their own focus. Raises XPDY0002 when there is none.
        NameEntry entry = globalVariables.findVariable(CONTEXT_VARIABLE);
        if (entry == null) {
            raiseErrorInfo(location(at), "XPDY0002", "The context item is undefined here");
        }
        return entry;
    }

    private XQueryAst contextReference(Token at) {
        XQueryAst ref = node(166, at, "%$");
        ref.leftOperand = contextVariable(at);
        return ref;
    }

    private XQueryAst variableReference(Token at, NameEntry var) {
        XQueryAst ref = node(166, at, "$" + var.name);
        ref.qname = var.name;
        ref.leftOperand = var;
        return ref;
    }

    private QName variableName(Token token) {
        // Variable names are resolved in mode 1, the same mode used for attribute names.
        return resolveQName((CommonToken) token, 1);
    }

    /* ********************************************************************** */
    /* Module and prolog */
    /* ********************************************************************** */

    /**
     * Parses a main or library module. The root is a nil node whose children are the
     * declarations of the prolog and, for a main module, the body.
     */
    public XQueryAst parseModule() throws RecognitionException {
        // A nil root lets the declarations and the body sit as siblings under one tree.
        XQueryAst root = (XQueryAst) adaptor.nil();
        // the context item of the query; its value is given when the query runs
        globalVariables.declareVariable(CONTEXT_VARIABLE, true, true);
        // functions declared before parsing (by the query's settings) are external
        for (UserFunctionDefinition function : userFunctions) {
            // Functions declared by the settings come first in the tree, ahead of everything in
            // the prolog.
            root.addChild(externalFunctionDeclaration(function));
        }
        // Optional version declaration. Token 36 carries the version as its text; 1.0, 1.1 and 3.0
        // pass, and an encoding token (37) is skipped before the ';'.
        if (la() == 36) {
            CommonToken version = next();
            String v = version.getText();
            if (!"1.0".equals(v) && !"1.1".equals(v) && !"3.0".equals(v)) {
                raiseParseError(location(version), "XQST0031", "Unsupported XQuery version " + v);
            }
            if (la() == 37) {
                next();
            }
            match(31);
        }
        if (la() == 32) {
            root.addChild(moduleDeclaration());
        }
        parseProlog(root);
        // inModule is set by moduleDeclaration. A library module ends after its prolog, while a
        // main module must have a body, so an empty main module fails here. Both branches fold the
        // updating flag into hasUpdatingQuery.
        if (!inModule) {
            if (la() == Token.EOF) {
                throw noViableAlt("a query body is required");
            }
            XQueryAst body = expr();
            root.addChild(body);
            hasUpdatingQuery |= updating;
        } else {
            hasUpdatingQuery |= updating;
        }
        // Any token left after the body, or after a library prolog, is an error.
        if (la() != Token.EOF) {
            throw noViableAlt("end of query expected");
        }
        if (xpathOnly) {
            parserFlags |= FLAG_XPATH_ONLY;
        }
        return root;
    }

    private XQueryAst externalFunctionDeclaration(UserFunctionDefinition function) {
        // Builds the same shape as a declared function: PARAMS with one PARAM per parameter, and
        // an external marker (63) where the body would be. None of these nodes has a source
        // position.
        XQueryAst decl = node(225, (Token) null, "external function");
        decl.qname = function.getName();
        XQueryAst params = node(PARAMS, (Token) null, "params");
        // Parameters are declared in a scope of their own that is popped at once, so they never
        // become visible to the query.
        globalVariables.pushScope();
        for (QName name : function.getParameterNames()) {
            XQueryAst param = node(PARAM, (Token) null, name.getLocalPart());
            param.qname = name;
            param.leftOperand = globalVariables.declareVariable(name, false);
            params.addChild(param);
        }
        globalVariables.popScope();
        decl.addChild(params);
        decl.addChild(node(63, (Token) null, "external"));
        return decl;
    }

    private XQueryAst moduleDeclaration() throws RecognitionException {
        // Syntax: module namespace prefix = uri ';'. The prefix goes into declaredNamespaces, so a
        // later declare namespace with the same prefix fails with XQST0033.
        CommonToken start = match(32);
        String prefix = match(33).getText();
        match(34);
        CommonToken uri = match(35);
        match(31);
        if (uri.getText().length() == 0) {
            raiseParseError(location(uri), "XQST0088", "The module namespace must not be empty");
        }
        namespaceBindings.declare(prefix, uri.getText());
        declaredNamespaces.add(prefix);
        inModule = true;
        parserFlags |= FLAG_LIBRARY;
        return node(32, start, uri.getText());
    }

    /**
     * Reads declarations until the lookahead starts none; that token is where the body begins.
     * Each case consumes its declaration but not the ';', which is matched once after the switch.
     */
    private void parseProlog(XQueryAst root) throws RecognitionException {
        for (;;) {
            CommonToken token = lt();
            switch (token.getType()) {
            case 222: // declare boundary-space
                next();
                if (accept(45)) {
                    preserveSpace = true;
                } else {
                    match(223);
                    preserveSpace = false;
                }
                break;
            case 213: { // declare default collation
                next();
                CommonToken uri = match(35);
                XQueryAst decl = node(DEFAULT_COLLATION, uri, uri.getText());
                root.addChild(decl);
                break;
            }
            case 40: { // declare base-uri
                next();
                CommonToken uri = match(35);
                // A second declare base-uri raises XQST0032; staticBaseUri holds the declared
                // value.
                if (baseUriDeclared) {
                    raiseParseError(location(token), "XQST0032", "The base URI is declared more than once");
                }
                baseUriDeclared = true;
                staticBaseUri = uri.getText();
                break;
            }
            case 224: // declare construction
                next();
                if (accept(45)) {
                    constructionPreserve = true;
                } else {
                    match(223);
                    constructionPreserve = false;
                }
                // constructionStrip in the base parser always holds the opposite of
                // constructionPreserve.
                constructionStrip = !constructionPreserve;
                break;
            case 41: { // declare ordering
                next();
                // The mode token is read before it is consumed, so its type can tell ordered (42)
                // from unordered (43).
                CommonToken mode = lt();
                if (!accept(42)) {
                    match(43);
                }
                ordered = mode.getType() == 42;
                root.addChild(node(41, mode, mode.getText()));
                break;
            }
            case 50: // declare default order empty greatest / least
                next();
                if (accept(51)) {
                    emptyLeast = true;
                } else {
                    match(52);
                    emptyLeast = false;
                }
                // Set to true whichever order is declared. The chosen order is kept only in
                // emptyLeast, which order by specs read as their default.
                emptyOrderLeast = true;
                break;
            case 44: { // declare copy-namespaces
                next();
                // Syntax: preserve-mode ',' inherit-mode. The node reuses isNew for preserve (45)
                // and isStatic for inherit (48).
                CommonToken preserve = lt();
                if (!accept(45)) {
                    match(46);
                }
                match(47);
                CommonToken inherit = lt();
                if (!accept(48)) {
                    match(49);
                }
                XQueryAst decl = node(COPY_NAMESPACES, token, "copy-namespaces");
                decl.isNew = preserve.getType() == 45;
                decl.isStatic = inherit.getType() == 48;
                root.addChild(decl);
                break;
            }
            case 58: // declare default element namespace
                next();
                match(57);
                namespaceBindings.declare("", match(35).getText());
                break;
            case 212: // declare default function namespace
                next();
                match(57);
                functionNamespace = match(35).getText();
                break;
            case 211: { // declare namespace
                next();
                String prefix = match(33).getText();
                match(34);
                String uri = match(35).getText();
                if ("xml".equals(prefix) || "xmlns".equals(prefix)) {
                    raiseParseError(location(token), "XQST0070", "The prefix " + prefix + " cannot be redeclared");
                }
                // declaredNamespaces also holds the library module's own prefix, so redeclaring
                // that prefix here fails too.
                if (!declaredNamespaces.add(prefix)) {
                    raiseParseError(location(token), "XQST0033", "The prefix " + prefix + " is declared more than once");
                }
                namespaceBindings.declare(prefix, uri);
                break;
            }
            case 56: // import schema
                next();
                schemaImport(token);
                break;
            case 60: // import module
                next();
                moduleImport(token, root);
                break;
            case 39: { // declare option
                next();
                CommonToken name = match(33);
                String value = match(35).getText();
                QName qname = resolveQName(name, 1);
                // An option name must resolve to a namespace; an unprefixed name resolves to none
                // and raises XPST0081.
                if (qname.getNamespaceURI().length() == 0) {
                    raiseParseError(location(name), "XPST0081", "An option name must have a prefix: " + name.getText());
                }
                options.setOption(qname, value);
                break;
            }
            // Revalidation declarations (53 to 55) go into the tree as nodes of their own token
            // type, with no further content.
            case 53:
            case 54:
            case 55: {
                next();
                root.addChild(node(token.getType(), token, token.getText()));
                break;
            }
            case 61: // declare variable
                next();
                root.addChild(variableDeclaration(token));
                break;
            case 225:
            case 226: // declare (updating) function
                next();
                root.addChild(functionDeclaration(token));
                break;
            case 38:
            case 65:
            case 66:
            case 67:
                raiseUnsupported(location(token), "Unsupported declaration: " + token.getText());
                break;
            default:
                return;
            }
            // Reached after every declaration, so any prolog, even a single declare namespace,
            // marks the query as more than XPath.
            xpathOnly = false;
            match(31);
        }
    }

    private void schemaImport(CommonToken start) throws RecognitionException {
        String prefix = null;
        boolean defaultElement = false;
        // Three forms: namespace prefix = uri, default element namespace uri, or a bare uri. The
        // first two also bind the namespace, once the import has passed its checks.
        if (accept(57)) {
            prefix = match(33).getText();
            match(34);
        } else if (accept(58)) {
            match(57);
            defaultElement = true;
        }
        CommonToken uri = match(35);
        List<String> locations = locations();
        // The access policy sees the target namespace and only the first location hint, or null
        // when none is given.
        if (!moduleResolver.getAccessPolicy().allowSchemaImport(uri.getText(), locations.isEmpty() ? null : locations.get(0))) {
            raiseErrorInfo(location(start), "XQST0059", "Query not allowed to import schema " + uri.getText());
        }
        // Importing the same target namespace twice raises XQST0058. Each import stores its
        // locations under its namespace.
        if (typeNamespaces.containsKey(uri.getText())) {
            raiseParseError(location(start), "XQST0058", "Schema " + uri.getText() + " is imported more than once");
        }
        typeNamespaces.put(uri.getText(), locations);
        schemaAware = true;
        if (prefix != null) {
            namespaceBindings.declare(prefix, uri.getText());
        } else if (defaultElement) {
            namespaceBindings.declare("", uri.getText());
        }
    }

    private List<String> locations() throws RecognitionException {
        List<String> locations = new ArrayList<String>();
        // Location hints start with token 59, whose text is taken as the first location; further
        // hints follow as comma-separated string literals. Without 59 the list is empty.
        if (la() == 59) {
            locations.add(next().getText());
            while (accept(47)) {
                locations.add(match(35).getText());
            }
        }
        return locations;
    }

    private void moduleImport(CommonToken start, XQueryAst root) throws RecognitionException {
        String prefix = null;
        if (accept(57)) {
            prefix = match(33).getText();
            match(34);
        }
        CommonToken uri = match(35);
        if (uri.getText().length() == 0) {
            raiseParseError(location(uri), "XQST0088", "The namespace of an imported module must not be empty");
        }
        List<String> locations = locations();
        if (prefix != null) {
            namespaceBindings.declare(prefix, uri.getText());
        }
        // A namespace already taken by an XQuery module or by a Java module counts as a duplicate
        // (XQST0047).
        if (importedModules.containsKey(uri.getText()) || javaModules.containsKey(uri.getText())) {
            raiseParseError(location(start), "XQST0047", "Module " + uri.getText() + " is imported more than once");
        }
        importModule(uri.getText(), locations, location(start));
        XQueryAst imp = node(MODULE_IMPORT, uri, uri.getText());
        root.addChild(imp);
    }

    private XQueryAst variableDeclaration(CommonToken start) throws RecognitionException {
        CommonToken nameToken = match(166);
        QName name = variableName(nameToken);
        XQueryAst decl = node(61, start, nameToken.getText());
        decl.qname = name;
        // Without an 'as' clause the variable gets an untyped item()* node, so every variable
        // declared here has an entry in declaredTypes.
        XQueryAst type = la() == 64 ? typeDeclaration() : untypedItem(nameToken);
        decl.addChild(type);
        NameEntry var;
        // Either external (63) or ':=' with an initializer. The initializer is parsed before the
        // variable is declared, so the same name inside it resolves to an earlier variable or
        // fails with XPST0008.
        if (la() == 63) {
            XQueryAst ext = node(63, next());
            ext.qname = name;
            decl.addChild(ext);
            var = globalVariables.declareVariable(name, false, true);
            var.external = true;
        } else {
            match(62);
            decl.addChild(exprSingle());
            var = globalVariables.declareVariable(name, false, true);
        }
        // Compares the name with the variables of imported modules; a clash raises XQST0049.
        for (VariableDefinition other : importedVariables()) {
            if (other.getVariable().getName().equals(name)) {
                raiseParseError(location(start), "XQST0049", "Variable $" + name + " is declared more than once");
            }
        }
        decl.leftOperand = var;
        declaredTypes.put(var, type);
        return decl;
    }

    private List<VariableDefinition> importedVariables() {
        List<VariableDefinition> list = new ArrayList<VariableDefinition>();
        for (QueryText module : importedModules.values()) {
            for (VariableDefinition def : module.getVariables()) {
                list.add(def);
            }
        }
        return list;
    }

    private XQueryAst untypedItem(Token at) {
        XQueryAst type = node(ITEM_TYPE, at, "item()*");
        type.markAsUntyped();
        return type;
    }

    private XQueryAst functionDeclaration(CommonToken start) throws RecognitionException {
        boolean isUpdating = start.getType() == 226;
        // The name is resolved in mode 2, as call names are in functionCall. It must have a
        // namespace, and that namespace must be none of the four reserved ones tested below.
        CommonToken nameToken = match(210);
        QName name = resolveQName(nameToken, 2);
        if (name.getNamespaceURI().length() == 0) {
            raiseParseError(location(nameToken), "XQST0060", "A declared function must be in a namespace: " + name);
        }
        String ns = name.getNamespaceURI();
        if (FN_NS.equals(ns) || XS_NS.equals(ns) || "http://www.w3.org/2001/XMLSchema-instance".equals(ns)
                || "http://www.w3.org/XML/1998/namespace".equals(ns)) {
            raiseParseError(location(nameToken), "XQST0045", "A function cannot be declared in namespace " + ns);
        }
        XQueryAst decl = node(isUpdating ? 226 : 225, start, nameToken.getText());
        decl.qname = name;
        match(209);
        globalVariables.pushScope();
        XQueryAst params = node(PARAMS, nameToken, "params");
        List<QName> paramNames = new ArrayList<QName>();
        // Parameters are '$' name [as T], separated by ','; a ')' right away means there are none.
        // Duplicate names raise XQST0039.
        if (la() != 84) {
            do {
                match(73);
                CommonToken paramToken = match(166);
                QName paramName = variableName(paramToken);
                if (paramNames.contains(paramName)) {
                    raiseParseError(location(paramToken), "XQST0039", "Duplicate parameter $" + paramName);
                }
                paramNames.add(paramName);
                XQueryAst param = node(PARAM, paramToken, paramToken.getText());
                param.qname = paramName;
                XQueryAst type = la() == 64 ? typeDeclaration() : untypedItem(paramToken);
                param.addChild(type);
                params.addChild(param);
            } while (accept(47));
        }
        match(84);
        decl.addChild(params);
        XQueryAst returnType = null;
        if (la() == 64) {
            returnType = typeDeclaration();
            decl.addChild(returnType);
        }
        // The definition is registered with declareFunction before the body is parsed. Whether the
        // function is external is read from the lookahead (63) at this point.
        UserFunctionDefinition function = new UserFunctionDefinition(location(start), name, paramNames, isUpdating,
                la() == 63, false);
        declareFunction(function);
        // parameters are declared after the function so that the body sees them
        for (XQueryAst param : params) {
            param.leftOperand = globalVariables.declareVariable(param.qname, false);
            declaredTypes.put(param.leftOperand, param.childAt(0));
        }
        if (la() == 63) {
            decl.addChild(node(63, next()));
        } else {
            match(68);
            // updating is saved and cleared so the body is judged alone: an updating body in a
            // function not declared updating raises XUST0001. The caller's flag is restored
            // afterwards.
            boolean outerUpdating = updating;
            updating = false;
            // An empty body '{}' becomes an empty sequence node.
            XQueryAst body = la() == 69 ? node(EMPTY_SEQUENCE, lt(), "()") : expr();
            match(69);
            if (updating && !isUpdating) {
                raiseParseError(location(start), "XUST0001", "Updating expression in a function not declared updating");
            }
            updating = outerUpdating;
            decl.addChild(body);
        }
        globalVariables.popScope();
        return decl;
    }

    /* ********************************************************************** */
    /* Sequence types */
    /* ********************************************************************** */

    /** "as" SequenceType */
    private XQueryAst typeDeclaration() throws RecognitionException {
        match(64);
        return sequenceType();
    }

    private XQueryAst sequenceType() throws RecognitionException {
        // Cardinality codes set here: 0 for exactly one, 3 for '?', 1 for '*', 2 for '+' and 4 for
        // empty-sequence(). For xs:integer+ the node gets nodeKind 348, the resolved typeName and
        // cardinality 2.
        CommonToken token = lt();
        if (token.getType() == 215) {
            next();
            XQueryAst empty = node(215, token, "empty-sequence()");
            empty.nodeKind = 507;
            empty.cardinality = 4;
            return empty;
        }
        XQueryAst type = itemType();
        type.cardinality = 0;
        switch (la()) {
        case 214:
            next();
            type.cardinality = 3;
            break;
        case 128:
            next();
            type.cardinality = 1;
            break;
        case 126:
            next();
            type.cardinality = 2;
            break;
        default:
            break;
        }
        return type;
    }

    /** The type of cast and castable: an atomic type name with an optional "?". */
    private XQueryAst singleType() throws RecognitionException {
        CommonToken name = match(33);
        XQueryAst type = node(ITEM_TYPE, name, name.getText());
        // Type names are resolved in mode 3, as in itemType and kindTest.
        type.nodeKind = 348;
        type.typeName = resolveQName(name, 3);
        type.cardinality = 0;
        if (accept(214)) {
            type.cardinality = 3;
            type.isOptional = true;
        }
        return type;
    }

    private XQueryAst itemType() throws RecognitionException {
        CommonToken token = lt();
        // The node text is the token text without its trailing '(' or '{'. Kind tests fill in the
        // remaining fields through kindTest.
        XQueryAst type = node(ITEM_TYPE, token, keyword(token));
        switch (token.getType()) {
        case 216: // item()
            next();
            type.nodeKind = 507;
            return type;
        case 33: // atomic type
            next();
            type.nodeKind = 348;
            type.typeName = resolveQName(token, 3);
            return type;
        default:
            kindTest(type);
            return type;
        }
    }

    /**
     * Parses a kind test (the opening token included) into the fields of the type node: the
     * node kind, the node name (qname) and the type name.
     */
    private void kindTest(XQueryAst type) throws RecognitionException {
        CommonToken token = next();
        switch (token.getType()) {
        case 165: // node()
            type.nodeKind = 502;
            break;
        case 164: // text()
            type.nodeKind = 3;
            break;
        case 163: // comment()
            type.nodeKind = 8;
            break;
        case 162: // processing-instruction(target?)
            type.nodeKind = 7;
            // The target may be a name (33) or a string literal (35). Its trimmed text becomes a
            // QName with no namespace.
            if (la() == 33 || la() == 35) {
                type.qname = new QName(next().getText().trim());
            }
            break;
        case 217: // document-node(element(...)?)
            type.nodeKind = 9;
            // The nested element() or schema-element() test is parsed into a separate node, and
            // its name, type and isStatic are copied up. The nested call consumes the inner ')',
            // and the match after the switch consumes the outer one.
            if (la() == 218 || la() == 219) {
                // the test of the document element: its name and type
                XQueryAst element = node(ITEM_TYPE, lt());
                kindTest(element);
                type.qname = element.qname;
                type.typeName = element.typeName;
                type.isStatic = element.isStatic;
            }
            break;
        case 218: // element(name?, type?)
        case 220: // attribute(name?, type?)
            type.nodeKind = (short) (token.getType() == 218 ? 1 : 2);
            // A name (33) or '*' (128) may come first, and '*' leaves qname null. Only after one
            // of them can ', type' follow, where a trailing '?' sets isOptional.
            if (la() == 33 || la() == 128) {
                CommonToken name = next();
                if (name.getType() == 33) {
                    type.qname = resolveQName(name, token.getType() == 218 ? 0 : 1);
                }
                if (accept(47)) {
                    type.typeName = resolveQName(match(33), 3);
                    if (accept(214)) {
                        type.isOptional = true;
                    }
                }
            }
            break;
        case 219: // schema-element(name)
        case 221: // schema-attribute(name)
            type.nodeKind = (short) (token.getType() == 219 ? 1 : 2);
            // schema-element and schema-attribute require a name and set isStatic.
            type.qname = resolveQName(match(33), token.getType() == 219 ? 0 : 1);
            type.isStatic = true;
            break;
        default:
            throw noViableAlt("a sequence type");
        }
        // Every kind test ends with the ')' matched here; the opening '(' belongs to the first
        // token, as keyword() assumes.
        match(84);
    }

    /* ********************************************************************** */
    /* Expressions */
    /* ********************************************************************** */

    /** Expr: ExprSingle ("," ExprSingle)* */
    public XQueryAst expr() throws RecognitionException {
        XQueryAst first = exprSingle();
        // A lone expression is returned as is. With commas, all items go into one flat node 47, so
        // 1, 2, 3 is a single node with three children.
        if (la() != 47) {
            return first;
        }
        XQueryAst seq = node(47, lt(), ",");
        seq.addChild(first);
        while (accept(47)) {
            seq.addChild(exprSingle());
        }
        return seq;
    }

    private XQueryAst exprSingle() throws RecognitionException {
        switch (la()) {
        case 71:
        case 76:
        case 77:
            // A FLWOR that starts with for keeps the XPath flag; one that starts with let clears
            // it.
            xpathOnly &= la() == 71;
            return flwor();
        case 86:
        case 87:
            return quantified();
        case 102:
            xpathOnly = false;
            return typeswitch();
        case 105:
            return ifExpr();
        case 89:
        case 95:
        case 96:
        case 97:
        case 98:
            xpathOnly = false;
            return updateExpr();
        case 100:
            xpathOnly = false;
            return copyExpr();
        default:
            return orExpr();
        }
    }

    private XQueryAst flwor() throws RecognitionException {
        // One scope covers all clauses and the return expression, so each binding is visible to
        // later clauses and to return. It is popped once return is parsed.
        globalVariables.pushScope();
        XQueryAst chain = null;
        XQueryAst orderBy = null;
        for (boolean more = true; more;) {
            switch (la()) {
            case 71:
                chain = append(chain, forClause());
                break;
            case 76:
            case 77:
                xpathOnly = false;
                chain = append(chain, letClause());
                break;
            default:
                more = false;
                break;
            }
        }
        // At most one where clause; it is placed in the chain after the for and let clauses.
        if (la() == 78) {
            xpathOnly = false;
            CommonToken where = next();
            XQueryAst clause = node(78, where);
            clause.addChild(exprSingle());
            chain = append(chain, clause);
        }
        if (la() == 79 || la() == 80) {
            xpathOnly = false;
            orderBy = orderByClause();
        }
        match(70);
        XQueryAst result = exprSingle();
        globalVariables.popScope();
        // With an order by, the parts go to rewriteOrderBy. Otherwise the return expression closes
        // the chain: for $a in X let $b := Y return Z gives for[X, let[Y, Z]].
        if (orderBy != null) {
            return rewriteOrderBy(chain, orderBy, result);
        }
        appendChild(chain, result);
        return chain;
    }

    private XQueryAst append(XQueryAst chain, XQueryAst clause) {
        // The first clause becomes the head of the chain; later ones are attached through
        // appendChild.
        if (chain == null) {
            return clause;
        }
        appendChild(chain, clause);
        return chain;
    }

    /** for $x [as T] [at $p] [score $s] in E, ... : one node 71 per variable, chained. */
    private XQueryAst forClause() throws RecognitionException {
        CommonToken start = match(71);
        XQueryAst first = null;
        do {
            CommonToken nameToken = match(166);
            QName name = variableName(nameToken);
            // The type of a for variable is kept only in declaredTypes, not in the tree.
            XQueryAst type = la() == 64 ? typeDeclaration() : null;
            QName positionName = null;
            QName scoreName = null;
            if (accept(72)) {
                match(73);
                positionName = variableName(match(166));
                // The positional variable may not share the name of the bound variable (XQST0089).
                if (positionName.equals(name)) {
                    raiseParseError(location(nameToken), "XQST0089", "The positional variable has the name of the bound variable");
                }
            }
            if (accept(74)) {
                match(73);
                scoreName = variableName(match(166));
            }
            match(75);
            XQueryAst clause = node(71, start, nameToken.getText());
            clause.qname = name;
            // The binding expression is parsed before the variables are declared, so in for $x in
            // $x the inner $x refers to an outer variable.
            clause.addChild(exprSingle());
            clause.leftOperand = globalVariables.declareVariable(name, true);
            if (type != null) {
                declaredTypes.put(clause.leftOperand, type);
            }
            if (positionName != null) {
                clause.rightOperand = globalVariables.declareVariable(positionName, true);
            }
            if (scoreName != null) {
                clause.thirdOperand = globalVariables.declareVariable(scoreName, true);
            }
            first = append(first, clause);
            // The next clause node takes its position from the ',' token. A ',' continues this
            // clause only when '$' (73) follows, which is checked two tokens ahead.
            start = lt();
            if (la() == 47 && la(2) == 73) {
                next();
                next();
            } else {
                break;
            }
        } while (true);
        return first;
    }

    /** let $x [as T] := E, ... and let score $s := E */
    private XQueryAst letClause() throws RecognitionException {
        CommonToken start = next();
        boolean score = start.getType() == 77;
        XQueryAst first = null;
        do {
            CommonToken nameToken = match(166);
            QName name = variableName(nameToken);
            // let score takes a single variable with no type, and never continues after a ','.
            XQueryAst type = !score && la() == 64 ? typeDeclaration() : null;
            match(62);
            XQueryAst clause = node(score ? 77 : 76, start, nameToken.getText());
            clause.qname = name;
            clause.addChild(exprSingle());
            clause.leftOperand = globalVariables.declareVariable(name, false);
            if (type != null) {
                declaredTypes.put(clause.leftOperand, type);
            }
            first = append(first, clause);
            start = lt();
            if (!score && la() == 47 && la(2) == 73) {
                next();
                next();
            } else {
                break;
            }
        } while (true);
        return first;
    }

    /**
     * [stable] order by spec, ...: a node 80 with the specs (25) as children. A spec has its key
     * as child 0 and a collation (35) as child 1, isDescending for descending, and in
     * sixthOperandType 1 for empty greatest and 2 for empty least.
     */
    private XQueryAst orderByClause() throws RecognitionException {
        CommonToken start = next();
        XQueryAst orderBy = node(80, start, "order by");
        // isOptional marks a stable order by.
        orderBy.isOptional = start.getType() == 79;
        do {
            CommonToken at = lt();
            XQueryAst spec = node(ORDER_SPEC, at, "order spec");
            spec.addChild(exprSingle());
            if (accept(82)) {
                spec.isDescending = true;
            } else {
                accept(81);
            }
            // Each spec starts from the prolog default in emptyLeast (1 when true, 2 when false);
            // an explicit 51 or 52 overrides it.
            spec.sixthOperandType = (short) (emptyLeast ? 1 : 2);
            if (accept(51)) {
                spec.sixthOperandType = 1;
            } else if (accept(52)) {
                spec.sixthOperandType = 2;
            }
            if (accept(85)) {
                spec.addChild(node(35, match(35)));
            }
            orderBy.addChild(spec);
        } while (accept(47));
        return orderBy;
    }

    /** some/every $x in E, ... satisfies E: nodes 86/87 [binding, rest] chained per variable. */
    private XQueryAst quantified() throws RecognitionException {
        CommonToken start = next();
        int type = start.getType();
        globalVariables.pushScope();
        List<XQueryAst> clauses = new ArrayList<XQueryAst>();
        do {
            CommonToken nameToken = match(166);
            QName name = variableName(nameToken);
            XQueryAst varType = la() == 64 ? typeDeclaration() : null;
            match(75);
            XQueryAst clause = node(type, start, nameToken.getText());
            clause.qname = name;
            clause.addChild(exprSingle());
            clause.leftOperand = globalVariables.declareVariable(name, true);
            if (varType != null) {
                declaredTypes.put(clause.leftOperand, varType);
            }
            clauses.add(clause);
            start = lt();
        } while (accept(47) && match(73) != null);
        match(88);
        XQueryAst result = exprSingle();
        globalVariables.popScope();
        // Clauses are folded from the last one: some $a in A, $b in B satisfies C gives 86[A,
        // 86[B, C]].
        for (int i = clauses.size() - 1; i >= 0; i--) {
            clauses.get(i).addChild(result);
            result = clauses.get(i);
        }
        return result;
    }

    /**
     * typeswitch (E) case [$v as] T return E ... default [$v] return E: a node 102 with the
     * operand, the cases (104: type and return expression, the variable as leftOperand) and the
     * default (103: return expression).
     */
    private XQueryAst typeswitch() throws RecognitionException {
        CommonToken start = next();
        XQueryAst ts = node(102, start, "typeswitch");
        ts.addChild(expr());
        match(84);
        do {
            CommonToken caseToken = match(104);
            XQueryAst clause = node(104, caseToken);
            // Each case opens its own scope, so its variable is visible only in that case's return
            // expression. The type is parsed before the variable is declared.
            globalVariables.pushScope();
            if (accept(73)) {
                CommonToken nameToken = match(166);
                match(64);
                clause.qname = variableName(nameToken);
            }
            XQueryAst type = sequenceType();
            clause.addChild(type);
            if (clause.qname != null) {
                clause.leftOperand = globalVariables.declareVariable(clause.qname, false);
                declaredTypes.put(clause.leftOperand, type);
            }
            match(70);
            clause.addChild(exprSingle());
            globalVariables.popScope();
            ts.addChild(clause);
        } while (la() == 104);
        CommonToken defaultToken = match(103);
        XQueryAst clause = node(103, defaultToken);
        globalVariables.pushScope();
        // The variable of the default clause gets no entry in declaredTypes.
        if (accept(73)) {
            clause.qname = variableName(match(166));
            clause.leftOperand = globalVariables.declareVariable(clause.qname, false);
        }
        match(70);
        clause.addChild(exprSingle());
        globalVariables.popScope();
        ts.addChild(clause);
        return ts;
    }

    /** if (E) then E else E: a node 105 [condition, then, else]. */
    private XQueryAst ifExpr() throws RecognitionException {
        CommonToken start = next();
        XQueryAst node = node(105, start, "if");
        node.addChild(expr());
        match(84);
        // The '(' after if is part of token 105, so only ')' is matched before then.
        match(106);
        node.addChild(exprSingle());
        match(107);
        node.addChild(exprSingle());
        return node;
    }

    /**
     * insert (89, target position in sixthOperandType), delete (95), rename (96), replace (97)
     * and replace value of (98).
     */
    private XQueryAst updateExpr() throws RecognitionException {
        CommonToken start = next();
        // Marks the enclosing query or function as updating. functionDeclaration and copyExpr save
        // and restore this flag around the parts they judge separately.
        updating = true;
        XQueryAst node = node(start.getType(), start);
        switch (start.getType()) {
        case 89: {
            node.addChild(exprSingle());
            CommonToken position = lt();
            switch (position.getType()) {
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
                next();
                break;
            default:
                throw new MismatchedTokenException(92, input);
            }
            // The type of the position token (90 to 94) is kept as is. A missing position is
            // reported as a mismatch expecting 92.
            node.sixthOperandType = (short) position.getType();
            node.addChild(exprSingle());
            break;
        }
        case 95:
            node.addChild(exprSingle());
            break;
        case 96:
            node.addChild(exprSingle());
            match(64);
            node.addChild(exprSingle());
            break;
        default:
            node.addChild(exprSingle());
            match(99);
            node.addChild(exprSingle());
            break;
        }
        return node;
    }

    /**
     * copy $v := E, ... modify E return E: nodes 100 [source, rest] per variable, ending in a
     * node 101 [modify, return].
     */
    private XQueryAst copyExpr() throws RecognitionException {
        CommonToken start = next();
        globalVariables.pushScope();
        List<XQueryAst> copies = new ArrayList<XQueryAst>();
        do {
            CommonToken nameToken = match(166);
            match(62);
            XQueryAst copy = node(100, start, nameToken.getText());
            copy.qname = variableName(nameToken);
            copy.addChild(exprSingle());
            copy.leftOperand = globalVariables.declareVariable(copy.qname, true);
            copies.add(copy);
            start = lt();
        } while (accept(47) && match(73) != null);
        CommonToken modifyToken = match(101);
        // updating is restored after modify, so updates inside modify do not make the copy
        // expression itself updating.
        boolean outerUpdating = updating;
        XQueryAst modify = node(101, modifyToken);
        modify.addChild(exprSingle());
        updating = outerUpdating;
        match(70);
        modify.addChild(exprSingle());
        globalVariables.popScope();
        XQueryAst result = modify;
        // Folded like quantified expressions: copy $a := A, $b := B modify M return R gives 100[A,
        // 100[B, 101[M, R]]].
        for (int i = copies.size() - 1; i >= 0; i--) {
            copies.get(i).addChild(result);
            result = copies.get(i);
        }
        return result;
    }

    private XQueryAst orExpr() throws RecognitionException {
        XQueryAst first = andExpr();
        // A run of or operands, and likewise of and operands, builds one flat node: a or b or c is
        // 108[a, b, c].
        if (la() != 108) {
            return first;
        }
        XQueryAst or = node(108, lt(), "or");
        or.addChild(first);
        while (accept(108)) {
            or.addChild(andExpr());
        }
        return or;
    }

    private XQueryAst andExpr() throws RecognitionException {
        XQueryAst first = comparisonExpr();
        if (la() != 109) {
            return first;
        }
        XQueryAst and = node(109, lt(), "and");
        and.addChild(first);
        while (accept(109)) {
            and.addChild(comparisonExpr());
        }
        return and;
    }

    private XQueryAst comparisonExpr() throws RecognitionException {
        XQueryAst lhs = ftContainsExpr();
        // Comparisons do not chain. After one operator and its right operand the method returns,
        // leaving any further comparison operator unconsumed.
        switch (la()) {
        case 34:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123: {
            CommonToken op = next();
            return binary(op.getType(), op, lhs, ftContainsExpr());
        }
        default:
            return lhs;
        }
    }

    /**
     * E ftcontains selection: a node 124 [E, selection]. A selection that is an expression alone
     * is a query string of the full-text query parser; the others are trees of nodes 228 (ftor),
     * 229 (ftand), 230 (not in), 231 (ftnot), 232 (words, with their any, all or phrase option as
     * text), the match options 255 [selection] (with wildcards), 259 (with default stop words),
     * 263 (without stop words), 264 (case sensitive) and 265 (case insensitive) over their
     * selection, 42 [selection] (ordered), 243 [selection, size]
     * (window) and 244 [selection, bounds] (distance, with "at most", "at least", "exactly" or
     * "from" as text).
     */
    private XQueryAst ftContainsExpr() throws RecognitionException {
        XQueryAst lhs = rangeExpr();
        if (la() == 124) {
            CommonToken op = next();
            xpathOnly = false;
            return binary(124, op, lhs, ftSelection());
        }
        return lhs;
    }

    private XQueryAst ftSelection() throws RecognitionException {
        XQueryAst selection = ftConnective(228);
        // Postfix filters wrap the selection one after another, the last one written outermost.
        while (la() == 42 || la() == 243 || la() == 244) {
            CommonToken filter = next();
            XQueryAst node = node(filter.getType(), filter);
            node.addChild(selection);
            if (filter.getType() == 243) {
                node.addChild(additiveExpr());
            } else if (filter.getType() == 244) {
                CommonToken range = next();
                // A distance node takes the range token's text. It has one bound for 239 to 241
                // and two for 242 (from A to B).
                node.getToken().setText(range.getText());
                node.addChild(additiveExpr());
                if (range.getType() == 242) {
                    match(125);
                    node.addChild(additiveExpr());
                } else if (range.getType() != 239 && range.getType() != 240 && range.getType() != 241) {
                    throw noViableAlt("distance");
                }
            }
            // Window and distance must end with token 235; ordered takes nothing after it.
            if (filter.getType() != 42) {
                match(235);
            }
            selection = node;
        }
        return selection;
    }

    /** Operands joined by ftor (228), ftand (229) or not in (230), which bind in that order. */
    private XQueryAst ftConnective(int type) throws RecognitionException {
        // The recursion sets precedence: 228 binds loosest, then 229, then 230, then ftUnaryNot. a
        // ftor b ftand c gives 228[a, 229[b, c]].
        XQueryAst first = type == 230 ? ftUnaryNot() : ftConnective(type + 1);
        if (la() != type) {
            return first;
        }
        XQueryAst node = node(type, lt());
        node.addChild(first);
        while (accept(type)) {
            node.addChild(type == 230 ? ftUnaryNot() : ftConnective(type + 1));
        }
        return node;
    }

    private XQueryAst ftUnaryNot() throws RecognitionException {
        if (la() == 231) {
            XQueryAst node = node(231, next());
            node.addChild(ftPrimary());
            return node;
        }
        return ftPrimary();
    }

    private XQueryAst ftPrimary() throws RecognitionException {
        XQueryAst primary;
        // A '(' opens a nested selection. Otherwise the operand is an enclosed expression in
        // braces or a unary expression.
        if (la() == 209) {
            next();
            primary = ftSelection();
            match(84);
        } else {
            if (accept(68)) {
                primary = expr();
                match(69);
            } else {
                primary = unaryExpr();
            }
            String option = null;
            // An option wraps the operand in node 232 with the option as its text; token 233 after
            // 232, or 235 after 234, selects the longer text.
            if (accept(232)) {
                option = accept(233) ? "any word" : "any";
            } else if (accept(234)) {
                option = accept(235) ? "all words" : "all";
            } else if (accept(236)) {
                option = "phrase";
            }
            if (option != null) {
                XQueryAst words = node(232, primary, option);
                words.addChild(primary);
                primary = words;
            }
        }
        // Match options wrap the primary in the order written, the last one outermost.
        while (la() == 255 || la() == 259 || la() == 263 || la() == 264 || la() == 265) {
            CommonToken option = next();
            XQueryAst node = node(option.getType(), option);
            node.addChild(primary);
            primary = node;
        }
        return primary;
    }

    private XQueryAst rangeExpr() throws RecognitionException {
        XQueryAst lhs = additiveExpr();
        // 'to' takes a single right operand, so ranges do not chain.
        if (la() == 125) {
            CommonToken op = next();
            return binary(125, op, lhs, additiveExpr());
        }
        return lhs;
    }

    private XQueryAst additiveExpr() throws RecognitionException {
        XQueryAst lhs = multiplicativeExpr();
        // Left-associative: 1 - 2 - 3 builds 127[127[1, 2], 3].
        while (la() == 126 || la() == 127) {
            CommonToken op = next();
            lhs = binary(op.getType(), op, lhs, multiplicativeExpr());
        }
        return lhs;
    }

    private XQueryAst multiplicativeExpr() throws RecognitionException {
        XQueryAst lhs = unionExpr();
        while (la() == 128 || la() == 129 || la() == 130 || la() == 131) {
            CommonToken op = next();
            lhs = binary(op.getType(), op, lhs, unionExpr());
        }
        return lhs;
    }

    private XQueryAst unionExpr() throws RecognitionException {
        XQueryAst lhs = intersectExceptExpr();
        while (la() == 132 || la() == 133) {
            CommonToken op = next();
            // Both '|' (132) and union (133) build node type 132, so later stages see a single
            // union type.
            lhs = binary(132, op, lhs, intersectExceptExpr());
        }
        return lhs;
    }

    private XQueryAst intersectExceptExpr() throws RecognitionException {
        XQueryAst lhs = instanceofExpr();
        while (la() == 134 || la() == 135) {
            CommonToken op = next();
            lhs = binary(op.getType(), op, lhs, instanceofExpr());
        }
        return lhs;
    }

    private XQueryAst instanceofExpr() throws RecognitionException {
        XQueryAst lhs = treatExpr();
        if (la() == 136) {
            CommonToken op = next();
            return binary(136, op, lhs, sequenceType());
        }
        return lhs;
    }

    private XQueryAst treatExpr() throws RecognitionException {
        XQueryAst lhs = castableExpr();
        if (la() == 137) {
            CommonToken op = next();
            // treat as clears the XPath flag; instance of, castable and cast leave it.
            xpathOnly = false;
            return binary(137, op, lhs, sequenceType());
        }
        return lhs;
    }

    private XQueryAst castableExpr() throws RecognitionException {
        XQueryAst lhs = castExpr();
        if (la() == 138) {
            CommonToken op = next();
            return binary(138, op, lhs, singleType());
        }
        return lhs;
    }

    private XQueryAst castExpr() throws RecognitionException {
        XQueryAst lhs = unaryExpr();
        if (la() == 139) {
            CommonToken op = next();
            return binary(139, op, lhs, singleType());
        }
        return lhs;
    }

    private XQueryAst unaryExpr() throws RecognitionException {
        if (la() == 127 || la() == 126) {
            CommonToken op = next();
            // The operand is parsed first by recursion, so - - x gives NEGATE[NEGATE[x]]. '-'
            // (127) maps to NEGATE and '+' (126) to UNARY_PLUS.
            XQueryAst operand = unaryExpr();
            XQueryAst n = node(op.getType() == 127 ? NEGATE : UNARY_PLUS, op, op.getText());
            n.addChild(operand);
            return n;
        }
        return valueExpr();
    }

    private XQueryAst valueExpr() throws RecognitionException {
        switch (la()) {
        case 169:
        case 170:
        case 171: {
            CommonToken start = next();
            xpathOnly = false;
            // Tokens 169 to 171 include the opening brace; the node holds the expression and ends
            // at '}'.
            XQueryAst validate = node(start.getType(), start, "validate");
            validate.addChild(expr());
            match(69);
            return validate;
        }
        case 140: {
            // (# pragma #) { E }: the pragmas are not known to the engine, so only the
            // expression counts
            while (la() == 140) {
                next();
                match(141);
            }
            xpathOnly = false;
            match(68);
            XQueryAst e = expr();
            match(69);
            return e;
        }
        default:
            return pathExpr();
        }
    }

    /* ********************************************************************** */
    /* Paths */
    /* ********************************************************************** */

    private XQueryAst pathExpr() throws RecognitionException {
        CommonToken token = lt();
        // A '/' alone yields node 142 over the context item. It takes a step only when the next
        // token can start one, per startsStep, so a '/' at the end of an expression stays a bare
        // root.
        if (token.getType() == 142) {
            next();
            XQueryAst root = node(142, token, "/");
            root.addChild(contextReference(token));
            if (startsStep(la())) {
                return relativePath(pathStep(root, token, false));
            }
            return root;
        }
        // '//' always needs a step. It becomes the root node followed by a descendant step, built
        // in pathStep.
        if (token.getType() == 143) {
            next();
            XQueryAst root = node(142, token, "/");
            root.addChild(contextReference(token));
            return relativePath(pathStep(root, token, true));
        }
        return relativePath(stepExpr());
    }

    private boolean startsStep(int type) {
        // Covers the tokens that start axes, names, wildcards and kind tests, plus every token
        // that starts a primary expression: literals, '$', '(', '.', calls and constructors.
        switch (type) {
        case 33: case 35: case 73: case 128: case 146: case 147: case 148: case 149: case 150:
        case 151: case 152: case 153: case 154: case 155: case 156: case 157: case 158: case 159:
        case 160: case 161: case 162: case 163: case 164: case 165: case 167: case 168:
        case 172: case 190: case 193: case 187: case 197: case 198: case 199: case 200: case 201:
        case 202: case 203: case 204: case 205: case 206: case 207: case 208: case 209: case 210:
        case 217: case 218: case 219: case 220: case 221:
            return true;
        default:
            return false;
        }
    }

    private XQueryAst relativePath(XQueryAst lhs) throws RecognitionException {
        // Runs of '/' and '//' nest to the left: a/b/c is PATH[PATH[a, b], c].
        while (la() == 142 || la() == 143) {
            CommonToken op = next();
            lhs = pathStep(lhs, op, op.getType() == 143);
        }
        return lhs;
    }

    /**
     * Parses the step after "/" (or "//", which adds a descendant-or-self::node() step) with
     * the result of lhs as its context.
     */
    private XQueryAst pathStep(XQueryAst lhs, CommonToken op, boolean descendants) throws RecognitionException {
        // For '//', an inner PATH applies descendant-or-self::node() to lhs, so a//b is
        // PATH[PATH[a, node() over 153], b]. The context reference is made after the inner PATH
        // declares its own context variable, so it points at that PATH's focus.
        if (descendants) {
            globalVariables.pushScope();
            XQueryAst path = node(PATH, op, "//");
            path.leftOperand = globalVariables.declareVariable(CONTEXT_VARIABLE, true);
            path.fourthOperand = globalVariables.declareVariable(POSITION_VARIABLE, true);
            XQueryAst test = node(165, op, "node()");
            test.nodeKind = 502;
            XQueryAst axis = node(153, op, "descendant-or-self::");
            axis.addChild(contextReference(op));
            test.addChild(axis);
            path.addChild(lhs);
            path.addChild(test);
            globalVariables.popScope();
            lhs = path;
        }
        // lhs was parsed before this scope opened, so only the step sees this PATH's context and
        // position variables. The scope closes before lhs is attached.
        globalVariables.pushScope();
        XQueryAst path = node(PATH, op, "/");
        path.leftOperand = globalVariables.declareVariable(CONTEXT_VARIABLE, true);
        path.fourthOperand = globalVariables.declareVariable(POSITION_VARIABLE, true);
        XQueryAst step = stepExpr();
        globalVariables.popScope();
        path.addChild(lhs);
        path.addChild(step);
        return path;
    }

    private XQueryAst stepExpr() throws RecognitionException {
        CommonToken token = lt();
        XQueryAst step;
        switch (token.getType()) {
        // Explicit axes take a node test. '@' means the attribute axis, and '..' becomes a parent
        // node (154) over the context with no node test.
        case 146: case 150: case 151: case 152: case 153: case 154: case 155: case 156:
        case 157: case 158: case 159: case 160: {
            next();
            step = nodeTest(token.getType(), token);
            break;
        }
        case 149: // @
            next();
            step = nodeTest(150, token);
            break;
        case 148: { // ..
            next();
            step = node(154, token, "..");
            step.addChild(contextReference(token));
            break;
        }
        case 33:
        case 128:
        case 161:
        case 162:
        case 163:
        case 164:
        case 165:
        case 217:
        case 218:
        case 219: {
            // A name or kind test without an axis uses the child axis (151), except attribute()
            // and schema-attribute(), which use the attribute axis (150).
            step = nodeTest(151, token);
            break;
        }
        case 220:
        case 221:
            step = nodeTest(150, token);
            break;
        default:
            step = primaryExpr();
            break;
        }
        return predicates(step);
    }

    /**
     * A node test on an axis: a name test 33 (qname) or kind test over the axis node over the
     * context reference; on the attribute axis a name test is a node 150 with the qname.
     */
    private XQueryAst nodeTest(int axisType, CommonToken axisToken) throws RecognitionException {
        CommonToken token = lt();
        // The context reference is made before any node is consumed, so it binds to the focus of
        // the enclosing PATH or FILTER scope.
        XQueryAst ctx = contextReference(axisToken);
        switch (token.getType()) {
        case 33:
        case 128:
        case 161: {
            next();
            // Both wildcard tokens (128, 161) resolve with the text '*'. Names on the attribute
            // axis resolve in mode 1, all others in mode 0.
            String text = token.getType() == 128 ? "*" : token.getText();
            QName name = resolveQName(token, text, axisType == 150 ? 1 : 0);
            // An attribute name test is node 150 placed directly over the context, with no
            // separate axis node; kind tests on the attribute axis still get one.
            if (axisType == 150) {
                XQueryAst attr = node(150, token, text);
                attr.qname = name;
                attr.addChild(ctx);
                return attr;
            }
            XQueryAst test = node(33, token, text);
            test.qname = name;
            XQueryAst axis = node(axisType, axisToken, tokenNames[axisType]);
            axis.addChild(ctx);
            test.addChild(axis);
            return test;
        }
        case 162:
        case 163:
        case 164:
        case 165:
        case 217:
        case 218:
        case 219:
        case 220:
        case 221: {
            XQueryAst test = node(token.getType(), token, keyword(token) + "()");
            kindTest(test);
            // Kind tests used in steps always get cardinality 0.
            test.cardinality = 0;
            XQueryAst axis = node(axisType, axisToken, tokenNames[axisType]);
            axis.addChild(ctx);
            test.addChild(axis);
            return test;
        }
        default:
            throw noViableAlt("a node test");
        }
    }

    /** Predicates: each [P] wraps the step in a node 8 with its own focus. */
    private XQueryAst predicates(XQueryAst step) throws RecognitionException {
        // Each '[' opens a scope with context, position and size variables for the predicate; the
        // step was parsed outside that scope and is attached afterwards. a[1][2] becomes
        // FILTER[FILTER[a, 1], 2].
        while (la() == 144) {
            CommonToken open = next();
            globalVariables.pushScope();
            XQueryAst filter = node(FILTER, open, "[");
            filter.leftOperand = globalVariables.declareVariable(CONTEXT_VARIABLE, true);
            filter.fourthOperand = globalVariables.declareVariable(POSITION_VARIABLE, true);
            filter.fifthOperand = globalVariables.declareVariable(SIZE_VARIABLE, true);
            XQueryAst predicate = expr();
            globalVariables.popScope();
            match(145);
            filter.addChild(step);
            filter.addChild(predicate);
            step = filter;
        }
        return step;
    }

    /* ********************************************************************** */
    /* Primary expressions */
    /* ********************************************************************** */

    private XQueryAst primaryExpr() throws RecognitionException {
        CommonToken token = lt();
        switch (token.getType()) {
        // Literals become leaf nodes of their own token type, carrying the token text.
        case 35:
        case 206:
        case 207:
        case 208:
            next();
            return node(token.getType(), token);
        case 73: { // $name
            next();
            CommonToken nameToken = match(166);
            QName name = variableName(nameToken);
            NameEntry var = globalVariables.findVariable(name);
            // Variables are bound as they are parsed, so a name not declared in an enclosing scope
            // raises XPST0008.
            if (var == null) {
                raiseParseError(location(nameToken), "XPST0008", "Undefined variable $" + nameToken.getText());
            }
            return variableReference(nameToken, var);
        }
        case 209: { // ( Expr? )
            next();
            // '()' is an empty sequence node. Other parentheses return their content, wrapped only
            // in the case below.
            if (accept(84)) {
                return node(EMPTY_SEQUENCE, token, "()");
            }
            XQueryAst e = expr();
            match(84);
            if (la() == 144 && e.getType() != 47) {
                // a predicate counts in document order over (E), even where E is a reverse step
                XQueryAst seq = node(47, token, ",");
                seq.addChild(e);
                return seq;
            }
            return e;
        }
        case 147: // .
            next();
            return contextReference(token);
        case 210:
            return functionCall();
        case 167:
        case 168: { // (un)ordered { E }
            next();
            xpathOnly = false;
            XQueryAst n = node(token.getType(), token, keyword(token));
            n.addChild(expr());
            match(69);
            return n;
        }
        case 172:
            xpathOnly = false;
            return directElement();
        case 190: { // <!-- -->
            next();
            xpathOnly = false;
            // An empty comment has no content token and gets empty text.
            String text = la() == 191 ? next().getText() : "";
            match(192);
            return node(191, token, text);
        }
        case 193: { // <? target content ?>
            next();
            xpathOnly = false;
            CommonToken target = match(194);
            XQueryAst pi = node(194, target, target.getText());
            String content = la() == 195 ? next().getText() : "";
            pi.addChild(node(35, target, content));
            match(196);
            return pi;
        }
        case 197:
        case 198:
        case 199:
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
            xpathOnly = false;
            return computedConstructor();
        default:
            throw noViableAlt("an expression");
        }
    }

    private XQueryAst functionCall() throws RecognitionException {
        // Arguments are parsed before the name is examined; fn:position() and fn:last() become
        // variable references only when called with no arguments.
        CommonToken nameToken = match(210);
        QName name = resolveQName(nameToken, 2);
        match(209);
        List<XQueryAst> args = new ArrayList<XQueryAst>();
        if (la() != 84) {
            do {
                args.add(exprSingle());
            } while (accept(47));
        }
        match(84);
        if (args.isEmpty() && FN_NS.equals(name.getNamespaceURI())) {
            // position() and last() read the focus of the nearest predicate or step
            QName focus = "position".equals(name.getLocalPart()) ? POSITION_VARIABLE
                    : "last".equals(name.getLocalPart()) ? SIZE_VARIABLE : null;
            if (focus != null) {
                NameEntry var = globalVariables.findVariable(focus);
                // With no matching variable in scope, the call stays a call node. Path steps
                // declare only the position variable, while predicates also declare the size
                // variable that last() needs.
                if (var != null) {
                    XQueryAst ref = node(166, nameToken, focus.getLocalPart());
                    ref.leftOperand = var;
                    return ref;
                }
            }
        }
        XQueryAst call = node(210, nameToken, nameToken.getText());
        call.qname = name;
        call.scope = namespaceBindings.getScope();
        for (XQueryAst arg : args) {
            call.addChild(arg);
        }
        // Only zero-argument calls of the listed fn functions qualify, so string() is built like
        // string(.).
        if (args.isEmpty() && FN_NS.equals(name.getNamespaceURI()) && contextDependent(name.getLocalPart())) {
            // functions whose argument defaults to the context item get it explicitly
            call.addChild(contextReference(nameToken));
        }
        // A second argument is added only when exactly one is written.
        if (args.size() == 1 && FN_NS.equals(name.getNamespaceURI())
                && ("id".equals(name.getLocalPart()) || "idref".equals(name.getLocalPart()))) {
            // fn:id and fn:idref look in the document of the context node
            call.addChild(contextReference(nameToken));
        }
        return call;
    }

    /**
     * Matches the local part only; the caller checks the namespace.
     */
    private static boolean contextDependent(String local) {
        return "string".equals(local) || "data".equals(local) || "name".equals(local) || "local-name".equals(local)
                || "namespace-uri".equals(local) || "number".equals(local) || "string-length".equals(local)
                || "normalize-space".equals(local) || "root".equals(local) || "base-uri".equals(local)
                || "document-uri".equals(local) || "node-name".equals(local);
    }

    /**
     * Computed constructors: element/attribute with a name (197, 199: qname) or a name expression
     * (198, 200: name as child 0), document (201), text (202), processing-instruction (203 with
     * the target as text, 204 with a name expression) and comment (205); the content is the last
     * child (absent when empty).
     */
    private XQueryAst computedConstructor() throws RecognitionException {
        CommonToken token = next();
        int type = token.getType();
        XQueryAst n = node(type, token, token.getText());
        // A computed element declares no namespaces of its own.
        n.scope = type == 197 || type == 198 ? new NamespaceBindings.Scope(namespaceBindings.getScope())
                : namespaceBindings.getScope();
        // 197 and 199 carry the name in their token, and 203 carries the target, which is trimmed.
        // 198, 200 and 204 read a name expression, its '}' and the '{' that opens the content.
        switch (type) {
        case 197:
            n.qname = resolveQName(token, 0);
            break;
        case 199:
            n.qname = resolveQName(token, 1);
            break;
        case 203:
            n.setText(token.getText().trim());
            break;
        case 198:
        case 200:
        case 204:
            n.addChild(expr());
            match(69);
            match(68);
            break;
        default:
            break;
        }
        // The content is any expression before '}'. An empty document, text or comment constructor
        // gets an empty sequence child; an empty element, attribute or processing instruction gets
        // none.
        if (la() != 69) {
            n.addChild(expr());
        } else if (type == 201 || type == 202 || type == 205) {
            n.addChild(node(EMPTY_SEQUENCE, lt(), "()"));
        }
        match(69);
        return n;
    }

    /**
     * A direct element constructor, as a node 197 (qname) whose children are its attributes
     * (DIRECT_ATTRIBUTE nodes with a qname and the value parts as children) followed by its
     * content: text (179), enclosed expressions and nested constructors. Namespace declaration
     * attributes go into the namespace scope of the node.
     */
    private XQueryAst directElement() throws RecognitionException {
        CommonToken start = match(172);
        // The counter is raised before the check and lowered at the end, so it counts only the
        // constructors currently open.
        if (++elementDepth > 1000) {
            raiseUnsupported(location(start), "Element constructors nested too deeply");
        }
        CommonToken nameToken = match(173);
        // The scope is pushed before the attributes so that xmlns attributes declare into this
        // element's scope. Names are resolved only after all attributes are read, so in <p:a
        // xmlns:p="u"> the prefix p is already bound when p:a is resolved.
        namespaceBindings.pushScope();
        List<CommonToken> attrNames = new ArrayList<CommonToken>();
        List<List<XQueryAst>> attrValues = new ArrayList<List<XQueryAst>>();
        for (;;) {
            while (accept(177)) {
                // whitespace between attributes
            }
            if (la() != 173) {
                break;
            }
            CommonToken attrName = next();
            while (accept(177)) {
            }
            match(181);
            while (accept(177)) {
            }
            List<XQueryAst> parts = new ArrayList<XQueryAst>();
            int close;
            // A value is quoted with '"' (182, closed by 183) or an apostrophe (184, closed by
            // 185). It mixes literal parts (186, kept as string nodes) with enclosed expressions,
            // where '{}' gives an empty sequence.
            if (accept(182)) {
                close = 183;
            } else {
                match(184);
                close = 185;
            }
            while (la() != close) {
                if (la() == 186) {
                    parts.add(node(35, next()));
                } else {
                    match(68);
                    parts.add(la() == 69 ? node(EMPTY_SEQUENCE, lt(), "()") : expr());
                    match(69);
                }
            }
            match(close);
            String name = attrName.getText();
            // xmlns and xmlns:prefix attributes become namespace bindings rather than attributes,
            // and their value must be literal.
            if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                String uri = literalValue(attrName, parts);
                String prefix = name.equals("xmlns") ? "" : name.substring(6);
                namespaceBindings.declare(prefix, uri);
            } else {
                attrNames.add(attrName);
                attrValues.add(parts);
            }
        }
        // The element node takes the scope that holds the xmlns declarations just read.
        XQueryAst element = node(197, nameToken, nameToken.getText());
        element.qname = resolveQName(nameToken, 0);
        element.scope = namespaceBindings.getScope();
        List<QName> seen = new ArrayList<QName>();
        for (int i = 0; i < attrNames.size(); i++) {
            XQueryAst attr = node(DIRECT_ATTRIBUTE, attrNames.get(i), attrNames.get(i).getText());
            attr.qname = resolveQName(attrNames.get(i), 1);
            // Duplicates are found by resolved name, so p:x and q:x clash when p and q are bound
            // to the same namespace (XQST0040).
            if (seen.contains(attr.qname)) {
                raiseParseError(location(attrNames.get(i)), "XQST0040", "Duplicate attribute " + attr.qname);
            }
            seen.add(attr.qname);
            for (XQueryAst part : attrValues.get(i)) {
                attr.addChild(part);
            }
            element.addChild(attr);
        }
        // '/>' (174) ends an empty element. Otherwise content follows, up to '</' name '>'.
        if (!accept(174)) {
            match(175);
            directContent(element);
            match(176);
            CommonToken endName = match(173);
            while (accept(177)) {
            }
            match(178);
            // End tags are compared by text, not by resolved name, so <p:a></q:a> fails even when
            // p and q are bound to the same namespace.
            if (!endName.getText().equals(nameToken.getText())) {
                raiseParseError(location(endName), "XPST0003", "End tag </" + endName.getText()
                        + "> does not match start tag <" + nameToken.getText() + ">");
            }
        }
        // Popped after the content, so nested constructors see this element's declarations.
        namespaceBindings.popScope();
        elementDepth--;
        return element;
    }

    private String literalValue(CommonToken at, List<XQueryAst> parts) {
        StringBuilder value = new StringBuilder();
        for (XQueryAst part : parts) {
            // Every part must be a literal (35), and the parts are concatenated in order.
            if (part.getType() != 35) {
                raiseParseError(location(at), "XQST0022", "A namespace declaration attribute must have a literal value");
            }
            value.append(part.getText());
        }
        return value.toString();
    }

    private void directContent(XQueryAst element) throws RecognitionException {
        for (;;) {
            CommonToken token = lt();
            switch (token.getType()) {
            case 179:
                next();
                element.addChild(node(179, token));
                break;
            // Boundary whitespace is kept as text only under declare boundary-space preserve.
            case 180:
                next();
                if (preserveSpace) {
                    element.addChild(node(179, token));
                }
                break;
            // '{}' adds nothing to the content.
            case 68: {
                next();
                if (la() != 69) {
                    element.addChild(expr());
                }
                match(69);
                break;
            }
            case 172:
                element.addChild(directElement());
                break;
            // CDATA becomes a text node (179). An empty section has no content token and gives
            // empty text.
            case 187: { // CDATA
                next();
                String text = la() == 188 ? next().getText() : "";
                match(189);
                element.addChild(node(179, token, text));
                break;
            }
            case 190:
            case 193:
                element.addChild(primaryExpr());
                break;
            // Any other token, such as the '</' of the end tag, ends the content and is left for
            // directElement to match.
            default:
                return;
            }
        }
    }

    /* ********************************************************************** */
    /* Token names */
    /* ********************************************************************** */

    private static String[] buildTokenNames() {
        // There are 274 slots: 31 fixed entries, 196 token texts from 31 to 226, and 47 full-text
        // keywords from 227 to 273. Every slot first gets T plus its number, which the later
        // assignments overwrite.
        String[] names = new String[274];
        for (int i = 0; i < names.length; i++) {
            names[i] = "T" + i;
        }
        names[0] = "<invalid>";
        names[1] = "<EOR>";
        names[2] = "<DOWN>";
        names[3] = "<UP>";
        names[EMPTY_SEQUENCE] = "()";
        names[5] = "AND";
        names[TAIL_CALL] = "TAIL_CALL";
        names[PATH] = "PATH";
        names[FILTER] = "FILTER";
        names[PARAMS] = "PARAMS";
        names[PARAM] = "PARAM";
        names[NEGATE] = "NEGATE";
        names[UNARY_PLUS] = "UNARY_PLUS";
        names[13] = "GROUP";
        names[14] = "NOT";
        names[15] = "EXISTS";
        names[16] = "EMPTY";
        names[17] = "GROUP_BY";
        names[18] = "DISTINCT_VALUES";
        names[19] = "FTS";
        names[20] = "KEY";
        names[21] = "VALUE";
        names[ITEM_TYPE] = "ITEM_TYPE";
        names[23] = "METADATA";
        names[TUPLE_BINDER] = "TUPLE_BINDER";
        names[ORDER_SPEC] = "ORDER_SPEC";
        names[TYPED_BINDING] = "TYPED_BINDING";
        names[MODULE_IMPORT] = "MODULE_IMPORT";
        names[COPY_NAMESPACES] = "COPY_NAMESPACES";
        names[DIRECT_ATTRIBUTE] = "DIRECT_ATTRIBUTE";
        names[DEFAULT_COLLATION] = "DEFAULT_COLLATION";
        // the tokens of the lexer from 31 on, by their text
        String[] texts = {
            ";", "module namespace", "a qualified name (QName)", "=", "a string literal", "xquery version",
            "encoding", null, "declare option", "declare base-uri", "declare ordering", "ordered",
            "unordered", "declare copy-namespaces", "preserve", "no-preserve", ",", "inherit", "no-inherit",
            "declare default empty-order", "empty greatest", "empty least", "declare revalidation strict",
            "declare revalidation lax", "declare revalidation skip", "import schema", "namespace",
            "default element", "at followed by a string literal", "import module", "declare variable", ":=",
            "external", "as", "validation-lax", "validation strict", "validation skip", "{", "}", "return",
            "for $", "at", "$", null, "in", "let $", null, "where", "stable", "order by", "ascending",
            "descending", "ascending if", ")", "collation", "some $", "every $", "satisfies", "insert nodes",
            "as first into", "as last into", "into", "after", "before", "delete nodes", "rename node",
            "replace node", "replace value of node", "with", "copy $", "modify", "typeswitch", "default",
            "case", "if (", "then", "else", "or", "and", "!=", "<", "<=", ">", ">=", "eq", "ne", "lt", "le",
            "gt", "ge", "is", "<<", ">>", null, "to", "+", "-", "*", "div", "idiv", "mod", "|", "union",
            "intersect", "except", "instance of", "treat as", "castable as", "cast as",
            "extension expression key", "extension expression content", "/", "//", "[", "]", "self::", ".",
            "..", "@", "attribute::", "child::", "descendant::", "descendant-or-self::", "parent::",
            "ancestor::", "ancestor-or-self::", "following::", "following-sibling::", "preceding::",
            "preceding-sibling::", "*", "processing-instruction()", "comment()", "text()", "node()",
            "variable name", "unordered {", "ordered", "validate", "validate strict", "validate lax", "<",
            "element QName", "/>", ">", "<", "whitespace", ">", "element content", "boundary whitespace",
            "=", "\"", "\"", "'", "'", "attribute content", "<![CDATA[", "CDATA content", "]]>", "<!--",
            "XML comment content", "-->", "<?", "a processing instruction target",
            "processing instruction contents", "?>", "element QName {", "element { ", "attribute QName {",
            "attribute {", "document {", "text {", "processing-instruction target {",
            "processing-instruction {", "comment {", "an integer literal", "a decimal literal",
            "a double literal", "(", "a function name", "declare namespace", "default function",
            "default collation", "?", "empty-sequence()", "item()", "document()", "element()", null,
            "attribute()", null, "declare boundary-space", "strip", "declare construction",
            "declare function", "declare updating function" };
        // Null entries are skipped; those slots are named in the assignments below.
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                names[31 + i] = texts[i];
            }
        }
        String[] keywords = { "weight", "ftor", "ftand", "not in", "ftnot", "any", "all", "word", "words", "phrase",
                "occurs", "times", "exactly", "at least", "at most", "from", "window", "distance", "same",
                "different", "at start", "at end", "entire content", "sentences", "paragraphs", "sentence",
                "paragraph", "language", "with wildcards", "with stemming", "with thesaurus", "with stop words",
                "with default stop words", "without wildcards", "without stemming", "without thesaurus",
                "without stop words", "case sensitive", "case insensitive", "lowercase", "uppercase",
                "diacritics sensitive", "diacritics insensitive", "option", "relationship", "levels",
                "without content" };
        for (int i = 0; i < keywords.length; i++) {
            names[227 + i] = keywords[i];
        }
        // These fill the slots left null in the texts array.
        names[38] = "declare ft-option";
        names[74] = "score";
        names[77] = "let score $";
        names[124] = "ftcontains";
        names[219] = "schema-element()";
        names[221] = "schema-attribute()";
        // The axis names are set again here; nodeTest uses them as the text of axis nodes.
        names[146] = "self::";
        names[150] = "attribute::";
        names[151] = "child::";
        names[152] = "descendant::";
        names[153] = "descendant-or-self::";
        names[154] = "parent::";
        names[155] = "ancestor::";
        names[156] = "ancestor-or-self::";
        names[157] = "following::";
        names[158] = "following-sibling::";
        names[159] = "preceding::";
        names[160] = "preceding-sibling::";
        return names;
    }
}
