/*
 * Turns the rewritten query tree into a tree of expression objects that can be evaluated, and
 * defines the expression classes that only this translation creates. transform copies the settings
 * held in the public fields into the inherited walker state, runs translateModule, then puts the
 * query-level settings on the result. translateRoot sorts the top-level nodes into function
 * declarations, prolog settings, variable declarations and the body, and translates them in that
 * order. translate dispatches each node on its token type to a helper or constructor. Variable
 * slots come from the inherited variableCounter as binders are met: a binder's input is translated
 * before its slot is assigned, and its body after.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.tree.CommonTreeNodeStream;
import org.w3c.dom.NamedNodeMap;

/**
 * Walks the query tree that {@link XQueryParser} builds (after the rewriters) and turns it into the
 * expression objects that evaluate the query. Variables get their slots here: each scope takes
 * slots from {@link #variableCounter}, a function body and a prolog variable start again at 0.
 */
public class XQueryTreeWalker extends XQueryTreeTransformer {

    /**
     * Namespace of the built-in schema types: decimal literals are cast to its decimal type, and
     * sequenceType does not reject an unknown atomic type name that lies in it.
     */
    private static final String XS_NS = "http://www.w3.org/2001/XMLSchema";

    /** The text of the query, for messages. */
    public String queryText;
    /** The query runs in unordered mode. */
    public boolean unordered;
    /**
     * Starts with the settings' value; translateRoot overwrites it when the prolog declares a
     * default collation, and transform stores it on the query after translation.
     */
    public String defaultCollation;
    /** The base URI declared in the prolog; it takes precedence over the one of the settings. */
    public String staticBaseUri;
    /**
     * Serves as the inherited function table, resolves cast targets, and lets sequenceType check
     * atomic type names; when null, sequenceType rejects no unknown type name.
     */
    public SchemaTypes schemaTypes;
    /**
     * Copied onto the built query by transform; nothing in this class changes it.
     */
    public boolean constructionPreserve = true;
    /** The query uses nothing beyond XPath. */
    public boolean xpathOnly;
    /** The options of the query (settings and prolog). */
    public XQueryParser.Options options;
    /** The options in declaration order. */
    public Map<QName, String> prologOptions;
    /** The modules that the query imports, by namespace. */
    public Map<String, QueryText> moduleImports;
    /** The declared types of variables and parameters. */
    public Map<NameEntry, XQueryAst> declaredTypes;
    /**
     * Copied into the inherited xmlVersion before translation starts.
     */
    public MinetraXQueryCompilerIf.XMLVersion xqueryVersion;

    /**
     * The tree the stream was built over; translateRoot reads the declarations and the body from
     * it.
     */
    private final XQueryAst root;
    /** Addresses of the declared variables, by variable. */
    private final Map<NameEntry, Integer> declaredAddresses = new HashMap<NameEntry, Integer>();
    /** Addresses of the variables of imported modules, by name. */
    private final Map<QName, Integer> importedAddresses = new HashMap<QName, Integer>();
    /**
     * Defaults to preserve; a copy-namespaces declaration sets it from the node's isNew flag, and
     * transform then stores it on the query.
     */
    private boolean copyNamespacesPreserve = true;

    public XQueryTreeWalker(CommonTreeNodeStream stream) {
        super(stream, new RecognizerSharedState());
        // The stream's tree source is cast to XQueryAst, so the stream must be built over such a
        // tree.
        this.root = (XQueryAst) stream.getTreeSource();
    }

    /**
     * Builds the compiled query from the tree.
     */
    public QueryText transform() throws RecognitionException {
        // Without imports or options, empty maps and a fresh registry stand in, so translation can
        // run with no settings at all.
        queryModules = moduleImports != null ? moduleImports : new HashMap<String, QueryText>();
        functionModules = options != null ? options.getJavaModules() : new HashMap<String, ItemFactory>();
        staticContext = options != null ? options.getRegistry() : new OptionRegistry();
        // The schema types double as the function table that the inherited code consults.
        functionTable = schemaTypes;
        // Unordered mode turns off both ordered mode and order preservation; a prolog ordering
        // declaration can change them again later.
        orderedMode = !unordered;
        preserveOrder = !unordered;
        xmlVersion = xqueryVersion;
        // A prolog base URI replaces the inherited baseURI; without one, the value already in
        // baseURI stays.
        if (staticBaseUri != null) {
            baseURI = staticBaseUri;
        }
        if (options != null) {
            defaultFunctionNamespace = options.getFunctionNamespace();
            defaultNamespace = options.getDefaultElementNamespace();
        }
        // A fresh list on each run; translateRoot adds every function declared in the module to
        // it.
        localFunctions = new ArrayList<UserFunctionDefinition>();
        QueryText query = translateModule();
        // These settings are set after translation, so any of these fields changed during
        // translation (collation, copy-namespaces) reach the query with their final values.
        query.setOptions(prologOptions);
        query.setDefaultCollation(defaultCollation);
        query.setConstructionPreserve(constructionPreserve);
        query.setCopyNamespacesPreserve(copyNamespacesPreserve);
        query.setSource(queryText);
        return query;
    }

    /**
     * Translates the module: the prolog declarations first (functions before anything else, so
     * that calls find them), then the body.
     */
    public QueryText translateRoot() throws RecognitionException {
        // the declared variables of imported modules come first in variableBindings
        for (int i = 0; i < variableBindings.size(); i++) {
            // Imported module variables fill the leading entries of variableBindings, so each
            // one's address is its position there; variableReference falls back to this map, keyed
            // by name, when a declared entry has no local address.
            importedAddresses.put(variableBindings.get(i).getVariable().getName(), Integer.valueOf(i));
        }
        List<XQueryAst> declarations = new ArrayList<XQueryAst>();
        XQueryAst body = null;
        // A nil root is a list node whose children are the declarations and the body; any other
        // root is taken as a single node that is either a declaration or the body.
        if (root.isNil()) {
            for (XQueryAst child : root) {
                declarations.add(child);
            }
        } else {
            declarations.add(root);
        }
        // functions
        List<UserFunctionDefinition> known = options != null ? options.getFunctions() : new ArrayList<UserFunctionDefinition>();
        // Function declarations (tokens 225 and 226) are matched to a definition first and added
        // to localFunctions, so every definition exists before any variable value or function body
        // is translated.
        Map<XQueryAst, UserFunctionDefinition> functions = new HashMap<XQueryAst, UserFunctionDefinition>();
        for (XQueryAst decl : declarations) {
            if (decl.getType() == 225 || decl.getType() == 226) {
                UserFunctionDefinition function = findDeclared(known, decl);
                functions.put(decl, function);
                localFunctions.add(function);
            }
        }
        // Setting declarations update walker state and are dropped here; variable declarations and
        // the body remain in rest in their document order.
        List<XQueryAst> rest = new ArrayList<XQueryAst>();
        for (XQueryAst decl : declarations) {
            switch (decl.getType()) {
            case 225:
            case 226:
                break;
            case 32:
                moduleUri = decl.getText();
                break;
            case XQueryParser.DEFAULT_COLLATION:
                defaultCollation = decl.getText();
                break;
            // Only node text that is exactly "ordered" after trimming turns ordered mode on; any
            // other text makes it unordered, and order preservation follows the same choice.
            case 41:
                orderedMode = "ordered".equals(decl.getText().trim());
                preserveOrder = orderedMode;
                break;
            case XQueryParser.COPY_NAMESPACES:
                // The node's isNew flag carries the preserve choice of a copy-namespaces
                // declaration.
                copyNamespacesPreserve = decl.isNew;
                break;
            // Tokens 53, 54 and 55 set strict, lax and skip revalidation; a later declaration
            // overrides an earlier one.
            case 53:
                revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_STRICT;
                break;
            case 54:
                revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_LAX;
                break;
            case 55:
                revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_SKIP;
                break;
            // Module imports produce nothing here; imported modules reach the translation through
            // moduleImports.
            case XQueryParser.MODULE_IMPORT:
                break;
            default:
                rest.add(decl);
                break;
            }
        }
        // the body is the last node that is no declaration
        for (XQueryAst decl : rest) {
            // Variable declarations are translated one by one in order, each after all earlier
            // ones, so a reference to a later one finds no address and fails with XQST0054; if
            // several non-declaration nodes remain, the last one becomes the body.
            if (isVariableDeclaration(decl)) {
                translateVariableDeclaration(decl);
            } else {
                body = decl;
            }
        }
        // Functions are translated after all variables, so their bodies can read any prolog
        // variable; HashMap iteration leaves the order among functions unspecified, which works
        // because each body restores the slot counter it found.
        for (Map.Entry<XQueryAst, UserFunctionDefinition> entry : functions.entrySet()) {
            translateFunction(entry.getKey(), entry.getValue());
        }
        // The body numbers its slots from zero again, independent of the variable initialisers and
        // function bodies.
        resetVariableCounter();
        AbstractFunction expr = null;
        // When only declarations were found, the query is created with a null expression.
        if (body != null) {
            expr = translate(body);
        }
        return createQuery(expr);
    }

    /** A declaration of a prolog variable, possibly wrapped into lets by the hoister. */
    private static boolean isVariableDeclaration(XQueryAst decl) {
        return decl.getType() == 61;
    }

    /**
     * Reuses a definition from the settings that has the same name and parameter count, so a
     * signature supplied there is kept; otherwise it builds a new definition from the parameter
     * names.
     */
    private UserFunctionDefinition findDeclared(List<UserFunctionDefinition> known, XQueryAst decl) {
        // Child 0 is the parameter list; its child count is the arity used both for the lookup and
        // for the new definition.
        XQueryAst params = decl.childAt(0);
        int arity = params.getChildCount();
        for (UserFunctionDefinition function : known) {
            if (function.getArity() == arity && function.getName().equals(decl.qname)) {
                return function;
            }
        }
        List<QName> names = new ArrayList<QName>();
        for (XQueryAst param : params) {
            names.add(param.qname);
        }
        // The last child is the body, or token 63 when there is none; that check and whether the
        // node is token 226 become two flags of the new definition.
        XQueryAst last = decl.childAt(decl.getChildCount() - 1);
        return new UserFunctionDefinition(createInfo(decl), decl.qname, names, decl.getType() == 226,
                last.getType() == 63, false);
    }

    private void translateVariableDeclaration(XQueryAst decl) throws RecognitionException {
        // Each initialiser numbers its slots from zero, so the slot count stored with the binding
        // covers that initialiser alone.
        resetVariableCounter();
        NameEntry var = decl.leftOperand;
        XQueryAst typeNode = decl.childAt(0);
        XQueryAst valueNode = decl.childAt(1);
        AbstractFunction value;
        // A value of token 63 makes the variable external: its value is read by name at run time,
        // and the entry is marked external.
        if (valueNode.getType() == 63) {
            value = new ExternalVariable(createInfo(valueNode), decl.qname);
            var.external = true;
        } else {
            value = translate(valueNode);
        }
        SequenceType type = sequenceType(typeNode);
        // Every declared type wraps the value in a TypeCheck, except a type of kind 507 with
        // cardinality 1; with no type node at all, sequenceType returns null and no check is
        // added.
        if (type != null && !(type.getNodeType() == 507 && type.getCardinality() == 1)) {
            value = new TypeCheck(createInfo(decl), value, type, "type of variable $" + decl.qname);
        }
        // The binding needs as many slots as the larger of the current counter and the recorded
        // maximum reached while its value was translated.
        int slots = Math.max(variableCounter, maxVariableSlots);
        // The address is the size of variableBindings taken before addVariableBinding is called;
        // variableReference later turns it into a DeclaredVariableNode.
        declaredAddresses.put(var, Integer.valueOf(variableBindings.size()));
        var.index = variableBindings.size();
        addVariableBinding(var, value, slots);
    }

    private void translateFunction(XQueryAst decl, UserFunctionDefinition function) throws RecognitionException {
        XQueryAst params = decl.childAt(0);
        SequenceType[] types = new SequenceType[params.getChildCount()];
        // The caller's counter and maximum are saved and restored at the end, so the body's slot
        // numbering starts at 0 and does not disturb the enclosing translation.
        int outerCounter = variableCounter;
        int outerMax = maxVariableSlots;
        variableCounter = 0;
        maxVariableSlots = 0;
        int i = 0;
        // Parameters take the first slots in order; a parameter without an entry still advances
        // the counter, so the ones after it keep their positions. Example: parameters $a, _, $c
        // get slots 0 and 2.
        for (XQueryAst param : params) {
            if (param.leftOperand != null) {
                assignVariableSlotAlways(param.leftOperand);
            } else {
                variableCounter++;
            }
            XQueryAst typeNode = param.getChildCount() > 0 ? param.childAt(0) : null;
            // A parameter with no type child gets a null entry in the type array.
            types[i++] = typeNode != null ? sequenceType(typeNode) : null;
        }
        // The collected types replace the definition's own, except when the definition is external
        // and already has argument types.
        if (function.getArgumentTypes() == null || !function.isExternal()) {
            function.setParamTypes(types);
        }
        XQueryAst bodyNode = decl.childAt(decl.getChildCount() - 1);
        // A return type is read from child 1 only when there are more than two children and child
        // 1 is an item type or token 215.
        if (decl.getChildCount() > 2 && (decl.childAt(1).getType() == XQueryParser.ITEM_TYPE
                || decl.childAt(1).getType() == 215)) {
            function.setReturnType(sequenceType(decl.childAt(1)));
        }
        // A body of token 63 is not translated; the definition then gets only its types and slot
        // count.
        if (bodyNode.getType() != 63) {
            boolean outerAllow = allowUpdating;
            // Updating expressions are allowed inside a function body; the permission in force
            // outside is restored right after.
            allowUpdating = true;
            AbstractFunction body = translate(bodyNode);
            allowUpdating = outerAllow;
            // The return type check wraps the body, so callers receive the checked result.
            if (function.getReturnType() != null) {
                body = new TypeCheck(createInfo(decl), body, function.getReturnType(),
                        "return type of function " + function.getName());
            }
            function.setBody(body);
        }
        // The slot count of the body is taken before the caller's counter and maximum are
        // restored.
        function.setSlotCount(Math.max(variableCounter, maxVariableSlots));
        variableCounter = outerCounter;
        maxVariableSlots = outerMax;
    }

    /* ********************************************************************** */
    /* Expressions */
    /* ********************************************************************** */

    private AbstractFunction[] translateChildren(XQueryAst ast, int from) throws RecognitionException {
        // Math.max keeps the length at zero when the start index lies past the last child, so the
        // loop then adds nothing.
        AbstractFunction[] result = new AbstractFunction[Math.max(0, ast.getChildCount() - from)];
        for (int i = from; i < ast.getChildCount(); i++) {
            result[i - from] = translate(ast.childAt(i));
        }
        return result;
    }

    /**
     * Translates one node of the tree.
     */
    public AbstractFunction translate(XQueryAst ast) throws RecognitionException {
        // One stack-trace info is made per node and shared by the expression built for it and any
        // literal parts it creates.
        XQueryStackTraceElementImpl info = createInfo(ast);
        switch (ast.getType()) {
        case XQueryParser.EMPTY_SEQUENCE:
            return new EmptyResult(info);
        case 35:
            return new StringLiteral(info, ast.getText());
        case 206:
            // Integer literals go through BigInteger, so literals longer than a long keep their
            // exact value.
            return new Constant(info, new IntegerValue(new BigInteger(ast.getText())));
        case 207:
            // Decimal literals are not parsed here: their text is cast to the schema decimal type
            // by a CastChecker when evaluated.
            return new CastChecker(info, new QName(XS_NS, "decimal", "xs"), ast.scope, schemaTypes,
                    new StringLiteral(info, ast.getText()), false);
        case 208:
            return new Constant(info, new DoubleValue(Double.parseDouble(ast.getText())));
        // A sequence node's children are translated in order and combined into one sequence
        // expression.
        case 47: {
            List<AbstractFunction> list = new ArrayList<AbstractFunction>();
            for (XQueryAst child : ast) {
                list.add(translate(child));
            }
            return combineSequence(list, info);
        }
        case 166:
            return variableReference(ast, info);
        case XQueryParser.PATH:
            return path(ast, info);
        case XQueryParser.FILTER:
            return filter(ast, info);
        case 142:
            return new RootStep(info, translate(ast.childAt(0)));
        // Each of these node-test tokens goes to nodeTest, which reads the axis from child 0.
        case 33:
        case 162:
        case 163:
        case 164:
        case 165:
        case 217:
        case 218:
        case 219:
        case 220:
        case 221:
            return nodeTest(ast, info);
        case 150:
            // An attribute axis with a name is wrapped in a name test of kind 2; without a name,
            // every non-namespace attribute is returned.
            if (ast.qname != null) {
                return new NameTestStep(info, SequenceType.create((short) 2, ast.qname, null, (short) 0),
                        new AxisStep(info, 150, translate(ast.childAt(0))));
            }
            return new AxisStep(info, 150, translate(ast.childAt(0)));
        case 146:
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        case 156:
        case 157:
        case 158:
        case 159:
        case 160:
            return new AxisStep(info, ast.getType(), translate(ast.childAt(0)));
        case 71:
            return forClause(ast, info);
        case 76:
        case 77:
            return letClause(ast, info);
        // Translated as a conditional whose else branch is empty, so a false condition yields the
        // empty sequence.
        case 78:
            return new ConditionalExpression(info, translate(ast.childAt(0)), translate(ast.childAt(1)),
                    new EmptyResult(info));
        case 80:
            return orderBy(ast, info);
        case XQueryParser.TUPLE_BINDER:
            return tupleBinder(ast, info);
        case 86:
        case 87:
            return quantified(ast, info);
        case 102:
            return typeswitch(ast, info);
        // Children 0, 1 and 2 are the condition, the then branch and the else branch.
        case 105:
            return new ConditionalExpression(info, translate(ast.childAt(0)), translate(ast.childAt(1)),
                    translate(ast.childAt(2)));
        case 108:
        case 109:
            // The flag is whether the token is 109; all children become operands, so a chain of
            // more than two terms is one expression.
            return new AndOrExpression(info, ast.getType() == 109, translateChildren(ast, 0));
        case 34:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
            // General and value comparisons share the operator codes of comparisonOperator; which
            // class is built decides how the operands are compared.
            return new GeneralCompare(info, comparisonOperator(ast.getType()), translate(ast.childAt(0)),
                    translate(ast.childAt(1)));
        case 115:
        case 116:
        case 117:
        case 118:
        case 119:
        case 120:
            return new ValueComparisonExpression(info, comparisonOperator(ast.getType()), translate(ast.childAt(0)),
                    translate(ast.childAt(1)));
        case 121:
            return new NodeComparisonExpression(info, 0, translate(ast.childAt(0)), translate(ast.childAt(1)));
        case 122:
            return new NodeComparisonExpression(info, 2, translate(ast.childAt(0)), translate(ast.childAt(1)));
        case 123:
            return new NodeComparisonExpression(info, 3, translate(ast.childAt(0)), translate(ast.childAt(1)));
        case 125:
            return new RangeExpression(info, translate(ast.childAt(0)), translate(ast.childAt(1)));
        case 126:
        case 127:
        case 128:
        case 129:
        case 130:
        case 131:
            return new Arithmetic(info, ast.getType(), translate(ast.childAt(0)), translate(ast.childAt(1)));
        case XQueryParser.NEGATE:
        case XQueryParser.UNARY_PLUS:
            // A sign has no right operand; Arithmetic treats a null right side as unary.
            return new Arithmetic(info, ast.getType(), translate(ast.childAt(0)), null);
        case 132:
            // A union becomes a call of the union operator function, with every child as an
            // argument.
            return createFunctionCall(info, QNameFactory.operator("union"), translateChildren(ast, 0), false, ast.scope);
        case 134:
            return new IntersectExpr(info, translate(ast.childAt(0)), translate(ast.childAt(1)));
        case 135:
            return new ExceptExpression(info, translate(ast.childAt(0)), translate(ast.childAt(1)));
        case 136:
            return new InstanceOf(info, translate(ast.childAt(0)), sequenceType(ast.childAt(1)));
        case 137:
            return new TreatExpr(info, sequenceType(ast.childAt(1)), translate(ast.childAt(0)));
        case 138:
            // Child 1 carries the target type name and whether an empty operand is allowed.
            return new CastableExpression(info, ast.childAt(1).typeName, ast.scope, schemaTypes,
                    translate(ast.childAt(0)), ast.childAt(1).isOptional);
        case 139:
            return new CastChecker(info, ast.childAt(1).typeName, ast.scope, schemaTypes, translate(ast.childAt(0)),
                    ast.childAt(1).isOptional);
        case 210:
            // Single-argument calls of unordered, empty, exists and not in the function namespace
            // are built inline: unordered returns its argument, empty and exists become one
            // operator, and not negates the argument's boolean value.
            if (ast.getChildCount() == 1 && QNameFactory.FUNCTION_NAMESPACE.equals(ast.qname.getNamespaceURI())) {
                String local = ast.qname.getLocalPart();
                if ("unordered".equals(local)) {
                    return translate(ast.childAt(0));
                }
                if ("empty".equals(local) || "exists".equals(local)) {
                    return new ExistsEmptyOperator(info, translate(ast.childAt(0)), "exists".equals(local));
                }
                if ("not".equals(local)) {
                    final AbstractFunction operand = translate(ast.childAt(0));
                    // The anonymous expression overrides evaluateBoolean only; anything else it
                    // offers comes from AbstractExpression.
                    return new AbstractExpression(info) {
                        @Override
                        public boolean evaluateBoolean(XQueryContext context) {
                            return !operand.evaluateBoolean(context);
                        }
                    };
                }
            }
            // Every other call, including these names with a different arity, becomes an ordinary
            // function call; TAIL_CALL passes true for the tail flag.
            return createFunctionCall(createNamedInfo(ast, ast.qname), ast.qname, translateChildren(ast, 0), false,
                    ast.scope);
        case XQueryParser.TAIL_CALL:
            return createFunctionCall(createNamedInfo(ast, ast.qname), ast.qname, translateChildren(ast, 0), true,
                    ast.scope);
        case 167:
        case 168:
            return translate(ast.childAt(0));
        case 124:
            // The right operand becomes a full-text selection when its token is one ftSelection
            // handles; otherwise it is an ordinary expression with no selection.
            if (isFtSelection(ast.childAt(1))) {
                return new FullTextContainsCall(info, translate(ast.childAt(0)), ftSelection(ast.childAt(1)));
            }
            return new FullTextContainsCall(info, translate(ast.childAt(0)), translate(ast.childAt(1)), null);
        case 169:
        case 170:
        case 171:
            // These three tokens raise XQST0075 with no further checks.
            throw new MinetraXQueryUnsupportedException(info, "XQST0075", "validate expressions are not supported");
        case 197:
        case 198:
            return element(ast, info);
        case XQueryParser.DIRECT_ATTRIBUTE:
            // Direct attributes pass true for direct, so their literal parts join the enclosed
            // values without spaces (see NodeConstructor).
            return new NodeConstructor(info, 2, ast.qname, null, translateChildren(ast, 0), true);
        case 199:
            return new NodeConstructor(info, 2, ast.qname, null, translateChildren(ast, 0), false);
        case 200:
            // A computed name comes from child 0, and the content from the remaining children.
            return new NodeConstructor(info, 2, null, translate(ast.childAt(0)), translateChildren(ast, 1), false);
        case 202:
            return new NodeConstructor(info, 3, null, null, translateChildren(ast, 0), false);
        case 201:
            return new DocumentConstructor(info, translate(ast.childAt(0)));
        case 205:
            return new CommentConstructor(info, translate(ast.childAt(0)));
        case 191:
            // A direct comment keeps its node text; the computed form above evaluates child 0 at
            // run time.
            return new CommentConstructor(info, ast.getText());
        case 194:
            return new ProcessingInstructionConstructor(info, new QName(ast.getText()), ast.childAt(0).getText());
        case 203:
            // A missing content child becomes an empty result, so a processing instruction with no
            // content can still be built.
            return new ProcessingInstructionConstructor(info, ast.scope, null,
                    ast.getChildCount() > 0 ? translate(ast.childAt(0)) : new EmptyResult(info), new QName(ast.getText()));
        case 204:
            return new ProcessingInstructionConstructor(info, ast.scope, translate(ast.childAt(0)),
                    ast.getChildCount() > 1 ? translate(ast.childAt(1)) : new EmptyResult(info), null);
        case 89:
            // Each updating expression first checks that updates are allowed here and marks the
            // query updating.
            checkUpdating(info);
            return new InsertExpression(info, insertPosition(ast.sixthOperandType), translate(ast.childAt(0)),
                    translate(ast.childAt(1)));
        case 95:
            checkUpdating(info);
            return new Update(info, 95, translate(ast.childAt(0)), null, ast.scope);
        case 96:
        case 97:
        case 98:
            checkUpdating(info);
            return new Update(info, ast.getType(), translate(ast.childAt(0)), translate(ast.childAt(1)), ast.scope);
        case 100:
            return copy(ast, info);
        default:
            // Any token without a case fails, naming the token from the parser's table and the
            // node's text.
            throw new MinetraXQueryUnsupportedException(info, "Unsupported expression: "
                    + XQueryParser.tokenNames[ast.getType()] + " (" + ast.getText() + ")");
        }
    }

    /**
     * Lists exactly the tokens that ftSelection handles itself; any other right operand of
     * ftcontains is an ordinary expression.
     */
    private static boolean isFtSelection(XQueryAst ast) {
        switch (ast.getType()) {
        case 42:
        case 228:
        case 229:
        case 230:
        case 231:
        case 232:
        case 243:
        case 244:
        case 255:
        case 259:
        case 263:
        case 264:
        case 265:
            return true;
        default:
            return false;
        }
    }

    /** The full-text selection of the tree that the parser makes of it (see ftContainsExpr). */
    private XqftSelection ftSelection(XQueryAst ast) throws RecognitionException {
        XqftSelection selection;
        switch (ast.getType()) {
        case 228:
        case 229:
        case 230:
        // Combinators collect their operand selections recursively, and XqftSelection.combine
        // merges them according to the token.
        case 231: {
            List<XqftSelection> operands = new ArrayList<XqftSelection>();
            for (XQueryAst child : ast) {
                operands.add(ftSelection(child));
            }
            return XqftSelection.combine(ast.getType(), operands);
        }
        case 232:
            // Child 0 gives the words to search, and the node text gives the match mode.
            return XqftSelection.words(translate(ast.childAt(0)), ast.getText());
        case 255:
            // Modifiers translate their operand selection first and then set an option on it, so
            // nested modifiers stack, with the outermost applied last.
            selection = ftSelection(ast.childAt(0));
            selection.setWildcards();
            return selection;
        case 259:
        case 263:
            selection = ftSelection(ast.childAt(0));
            // Passes true for token 259 and false for token 263.
            selection.setStopWords(ast.getType() == 259);
            return selection;
        case 264:
        case 265:
            selection = ftSelection(ast.childAt(0));
            // Passes true for token 264 and false for token 265.
            selection.setCaseSensitive(ast.getType() == 264);
            return selection;
        case 42:
            selection = ftSelection(ast.childAt(0));
            selection.addOrdered();
            return selection;
        case 243:
            selection = ftSelection(ast.childAt(0));
            selection.addWindow(translate(ast.childAt(1)));
            return selection;
        case 244: {
            selection = ftSelection(ast.childAt(0));
            AbstractFunction bound = translate(ast.childAt(1));
            // The node text picks the bounds: "at most" sets only an upper bound, "at least" only
            // a lower one, "exactly" the lower bound with the exact flag, and any other text is a
            // range from child 1 to child 2.
            String range = ast.getText();
            if (range.startsWith("at most")) {
                selection.addDistance(null, bound, false);
            } else if (range.startsWith("at least")) {
                selection.addDistance(bound, null, false);
            } else if (range.startsWith("exactly")) {
                selection.addDistance(bound, null, true);
            } else {
                selection.addDistance(bound, translate(ast.childAt(2)), false);
            }
            return selection;
        }
        default:
            // Any other node is an expression whose value is searched for with mode "any".
            return XqftSelection.words(translate(ast), "any");
        }
    }

    /**
     * The position of an insert as the insert modification takes it: 0 before, 1 after, 2 as
     * first into, 3 into (as last).
     */
    private static short insertPosition(int token) {
        // Reads the insert node's sixthOperandType: 94 maps to 0 and 93 to 1; 90 maps to 2, and
        // any other token falls to 3.
        switch (token) {
        case 94:
            return 0;
        case 93:
            return 1;
        case 90:
            return 2;
        default:
            return 3;
        }
    }

    /**
     * copy $v := E, ... modify E return E: the copies are bound to their slots, the modify clause
     * updates them and the return clause sees the result.
     */
    private AbstractFunction copy(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // Nested copy clauses are walked down child 1 without recursion; each source is translated
        // before its variable gets a slot, so a source cannot read its own copy variable.
        CopyExpr copy = new CopyExpr(info);
        XQueryAst clause = ast;
        while (clause.getType() == 100) {
            AbstractFunction source = translate(clause.childAt(0));
            assignVariableSlotAlways(clause.leftOperand);
            copy.addCopySource(source, clause.leftOperand.index);
            clause = clause.childAt(1);
        }
        // The modify clause may contain updates; afterwards updating is put back, so updates
        // inside a copy do not make the enclosing query updating.
        boolean outerUpdating = updating;
        boolean outerAllow = allowUpdating;
        allowUpdating = true;
        copy.setModifyExpr(translate(clause.childAt(0)));
        updating = outerUpdating;
        allowUpdating = outerAllow;
        // The return clause is translated under the outer permission, so updates there are checked
        // as anywhere else.
        copy.setReturnExpr(translate(clause.childAt(1)));
        return copy;
    }

    private void checkUpdating(XQueryStackTraceElementImpl info) {
        // Raises XUST0001 outside a context that allowed updates (a function body or a modify
        // clause); otherwise it marks the query updating.
        if (!allowUpdating) {
            throw new MinetraXQueryErrorException(info, "XUST0001", "Updating expression not allowed here");
        }
        updating = true;
    }

    /**
     * Maps general and value comparison tokens in pairs to codes 0 to 4, and anything else to 5.
     * Example: 110 and 116 both give 1, while 114, 120 and unknown tokens give 5.
     */
    private static short comparisonOperator(int type) {
        switch (type) {
        case 34:
        case 115:
            return 0;
        case 110:
        case 116:
            return 1;
        case 111:
        case 117:
            return 2;
        case 113:
        case 119:
            return 3;
        case 112:
        case 118:
            return 4;
        default:
            return 5;
        }
    }

    /**
     * References resolve in a fixed order: the context variable, a Java-bound variable, a declared
     * variable (its own address, then an imported one by name), and finally a local slot.
     */
    private AbstractFunction variableReference(XQueryAst ast, XQueryStackTraceElementImpl info) {
        NameEntry var = ast.leftOperand;
        // An entry missing here means the name was not resolved before the walk, which is reported
        // as an internal error.
        if (var == null) {
            throw new MinetraXQueryInternalException(info, "unresolved variable " + ast.getText());
        }
        if (var.isDeclared && XQueryBaseParser.CONTEXT_VARIABLE.equals(var.name)) {
            return new ContextItemExpr(info);
        }
        if (var.owner != null) {
            return new JavaVariableExpr(info, var.owner);
        }
        // A declared variable with no address is a forward reference, unless it is external or
        // imported; then it is read by name at run time.
        if (var.isDeclared) {
            Integer address = declaredAddresses.get(var);
            if (address == null) {
                address = importedAddresses.get(var.name);
            }
            if (address == null) {
                if (var.isExternal() || var.isImported) {
                    return new ExternalVariable(info, var.name);
                }
                throw new MinetraXQueryErrorException(info, "XQST0054", "Variable $" + var.name
                        + " is used before its declaration");
            }
            return new DeclaredVariableNode(info, address.intValue());
        }
        // A local variable must have received its slot from its binder before this reference is
        // translated; a negative index means it did not.
        if (var.index < 0) {
            throw new MinetraXQueryInternalException(info, "variable without a slot: $" + var.name);
        }
        return new MultiVarExpr(info, var.index);
    }

    private int slotOf(NameEntry var) {
        // Returns -1 for a missing entry or one whose count is 0 or less, so an unused position or
        // size variable takes no slot.
        if (var == null || var.count <= 0) {
            return -1;
        }
        assignVariableSlotAlways(var);
        return var.index;
    }

    private AbstractFunction path(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // The input is translated before the context variable gets its slot, and the step after,
        // so only the step sees the new binding.
        AbstractFunction input = translate(ast.childAt(0));
        int contextSlot = variableCounter;
        assignVariableSlotAlways(ast.leftOperand);
        int positionSlot = slotOf(ast.fourthOperand);
        AbstractFunction step = translate(ast.childAt(1));
        // The plain ForExpression is always built; indexablePath either returns it unchanged or
        // wraps it in an indexed plan.
        return indexablePath(ast, info, new ForExpression(info, true, false, contextSlot, positionSlot, -1, step, input, null));
    }

    /**
     * The path with the step tree that the index planner may answer it from (see IndexedPath),
     * for the paths the planner answers alike: steps by name on the child axis, or "//", from the
     * root of the context item to name[C], where C compares the node itself, an attribute of it
     * or a child element of it with a literal by a general or value comparison, followed by steps
     * by name on the child and descendant axes. Other paths are returned as they are.
     */
    private AbstractFunction indexablePath(XQueryAst ast, XQueryStackTraceElementImpl info, AbstractFunction steps)
            throws RecognitionException {
        List<XQueryAst> parts = new ArrayList<XQueryAst>();
        // Nested PATH nodes are flattened left to right, so parts[0] is the start of the path and
        // the rest are its steps in order.
        collectSteps(ast, parts);
        // filter ends at the index of the first FILTER among the steps, or at parts.size() when
        // there is none.
        int filter = 1;
        while (filter < parts.size() && parts.get(filter).getType() != XQueryParser.FILTER) {
            filter++;
        }
        // Only a path that starts with token 142 and whose first filter has a named child step as
        // its base can be indexed.
        if (parts.get(0).getType() != 142 || filter == parts.size()
                || !isNamedStep(parts.get(filter).childAt(0), 151)) {
            return steps;
        }
        QueryCondition predicate = indexableCondition(parts.get(filter).childAt(1));
        if (predicate == null) {
            return steps;
        }
        // The leaf is the value test itself, or the predicate of the child step that wraps it (see
        // indexableCondition).
        ValuePredicate leaf = predicate instanceof ValuePredicate ? (ValuePredicate) predicate
                : (ValuePredicate) ((StepExpr) predicate).getPredicate();
        StepExpr child = null;
        // The step tree is built from the last step back to the first, each new step taking the
        // previous one as its child. Example: with parts root, a, b[C], c, the loop builds c, then
        // b carrying C, then a; a named descendant step is accepted only after the filter.
        for (int i = parts.size() - 1; i > 0; i--) {
            XQueryAst part = parts.get(i);
            if (i == filter) {
                child = ExprNodeFactory.createNamedStepCondition(child, predicate, false, (short) 0,
                        part.childAt(0).qname, -1, false);
            } else if (isNamedStep(part, 151)) {
                child = ExprNodeFactory.createNamedStepCondition(child, null, false, (short) 0, part.qname, -1, false);
            } else if (i > filter && isNamedStep(part, 152)) {
                child = ExprNodeFactory.createDescendantStep(child, null, (short) 0, part.qname);
            } else if (i < filter && part.getType() == 165 && part.childAt(0).getType() == 153) {
                child = (StepExpr) ExprNodeFactory.createDescendantOrSelfStep(child, null, (short) 1, null);
            } else {
                // A step of any other shape abandons the plan, and the plain path is used alone.
                return steps;
            }
        }
        // The root step gets no parent and computes its levels, and every step on the chain below
        // it is marked as part of the main path.
        RootPathStep root = ExprNodeFactory.createRootPathStep(child, null, null, false);
        root.setParent(null);
        root.computeLevel();
        for (StepExpr step = root; step != null; step = step.getChild()) {
            step.setMainPath(true);
        }
        // The array is sized by what assignIndices returns when numbering starts at 0, and the
        // leaf is stored at its own value index.
        ExistsCondition[] values = new ExistsCondition[root.assignIndices(0)];
        values[leaf.getValueIndex()] = leaf;
        List<QName> names = root.getQNames();
        root.collectSortableConditions();
        root.sortChildren();
        // The start of the path is translated a second time for the indexed plan; the plain steps
        // keep the translation made earlier.
        AbstractFunction rootExpr = translate(parts.get(0));
        // The last flag tells IndexedPath whether the leaf is a full-text test.
        return new IndexedPath(info, steps, rootExpr, new PathExpression(info, rootExpr, root,
                names.toArray(new QName[names.size()]), values, false, false),
                leaf.isFullText() || leaf.isFtContains());
    }

    private static void collectSteps(XQueryAst ast, List<XQueryAst> parts) {
        if (ast.getType() == XQueryParser.PATH) {
            collectSteps(ast.childAt(0), parts);
            collectSteps(ast.childAt(1), parts);
        } else {
            parts.add(ast);
        }
    }

    /**
     * A name test (token 33) with a name containing no '*' and with the given axis as its only
     * child.
     */
    private static boolean isNamedStep(XQueryAst ast, int axis) {
        return ast.getType() == 33 && ast.qname != null && ast.qname.getLocalPart().indexOf('*') < 0
                && ast.getChildCount() == 1 && ast.childAt(0).getType() == axis;
    }

    /**
     * The condition of the predicate: the node itself (subtype 0) or its attribute (subtype 7)
     * compared with a literal by a general or value comparison, or a child step by name whose
     * predicate so compares the child; or the node itself or its attribute searched by ftcontains
     * with a query string or a full-text selection. Null for any other predicate.
     */
    private QueryCondition indexableCondition(XQueryAst ast) throws RecognitionException {
        short type;
        // The comparison token picks the condition type; tokens 110 and 116 have no case here, so
        // those comparisons are left unindexed.
        switch (ast.getType()) {
        case 34: type = 9; break;
        case 111: type = 11; break;
        case 112: type = 13; break;
        case 113: type = 15; break;
        case 114: type = 17; break;
        case 115: type = 8; break;
        case 117: type = 10; break;
        case 118: type = 12; break;
        case 119: type = 14; break;
        case 120: type = 16; break;
        case 124: type = 21; break;
        default: return null;
        }
        XQueryAst target = ast.childAt(0);
        XQueryAst value = ast.childAt(1);
        int valueType = value.getType();
        boolean fullText = type == 21;
        // The right side must be a string literal or, for a comparison, a numeric literal (206,
        // 207, 208), or for ftcontains a full-text selection.
        if (valueType != 35 && (fullText ? !isFtSelection(value)
                : valueType != 206 && valueType != 207 && valueType != 208)) {
            return null;
        }
        // The left side must be the context item itself, an attribute step with a name free of
        // '*', or a named child step under a comparison token below 115. Example: a comparison of
        // token 34 on a child step qualifies; one of token 115 does not.
        boolean self = target.getType() == 166 && target.leftOperand != null
                && XQueryBaseParser.CONTEXT_VARIABLE.equals(target.leftOperand.name);
        boolean attribute = target.getType() == 150 && target.qname != null
                && target.qname.getLocalPart().indexOf('*') < 0;
        // a value comparison of child elements fails where there are several, and a full-text match
        // scores the best of them: those stay as they are
        boolean child = isNamedStep(target, 151) && ast.getType() < 115;
        if (!self && !attribute && !child) {
            return null;
        }
        // Subtype 7 marks an attribute test and carries the attribute's name; the node itself and
        // a child's value use subtype 0 with no name.
        short subtype = (short) (attribute ? 7 : 0);
        QName name = attribute ? target.qname : null;
        ValuePredicate leaf;
        if (!fullText) {
            // A comparison becomes a typed value predicate over the translated literal.
            leaf = ExprNodeFactory.createTypedValuePredicate(type, translate(value), subtype, name, false, null,
                    -1, false);
        } else if (valueType == 35) {
            // A plain string under ftcontains becomes a full-text node over that string.
            leaf = ExprNodeFactory.createFtsNode(translate(value), false, subtype, name, null, null);
        } else {
            // a selection that reads variables or the context, a negation that makes up the whole
            // selection (it matches where its operand does not), or one whose case or stop word
            // options choose its own analyzer in place of the index's, is evaluated per node
            XqftSelection selection = readsVariables(value) ? null : ftSelection(value);
            if (selection == null || selection.getKind() == XqftSelection.NOT
                    || selection.getAnalyzerOptions() != null) {
                return null;
            }
            leaf = ExprNodeFactory.createXqftsNode(false, subtype, name, null, selection, -1, false);
        }
        // A child test is returned inside a named step condition with the leaf as its predicate;
        // indexablePath unwraps it again to find the leaf.
        return child ? ExprNodeFactory.createNamedStepCondition(null, leaf, false, (short) 0, target.qname, -1, false)
                : leaf;
    }

    private static boolean readsVariables(XQueryAst ast) {
        // Any variable reference anywhere below counts, the context variable included, so a
        // selection over "." is also evaluated per node.
        if (ast.getType() == 166) {
            return true;
        }
        for (XQueryAst child : ast) {
            if (readsVariables(child)) {
                return true;
            }
        }
        return false;
    }

    private AbstractFunction filter(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // The base is translated first, then the focus slots are assigned, then the predicate, so
        // the predicate's context, position and size references find the slots just taken; unused
        // ones stay -1.
        AbstractFunction base = translate(ast.childAt(0));
        int contextSlot = slotOf(ast.leftOperand);
        int positionSlot = slotOf(ast.fourthOperand);
        int sizeSlot = slotOf(ast.fifthOperand);
        AbstractFunction predicate = translate(ast.childAt(1));
        // the predicates of a step, a name or kind test over its axis, count on that axis
        XQueryAst step = ast.childAt(0);
        // Nested filters are peeled to reach the innermost base, so every predicate in a chain
        // like step[1][2] counts along the same axis.
        while (step.getType() == XQueryParser.FILTER) {
            step = step.childAt(0);
        }
        int type = step.getType();
        // Only node-test tokens carry an axis as child 0; any other base gets axis 0, which
        // isReverse treats as forward.
        int axis = type == 33 || type >= 162 && type <= 165 || type >= 217 && type <= 221
                ? step.childAt(0).getType() : 0;
        return new Filter(info, base, predicate, contextSlot, positionSlot, sizeSlot, AxisStep.isReverse(axis));
    }

    private AbstractFunction nodeTest(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // The axis child is translated first and becomes the input of the test.
        XQueryAst axis = ast.childAt(0);
        int axisType = axis.getType();
        AbstractFunction axisExpr = translate(axis);
        short kind;
        QName name = null;
        QName typeName = null;
        // For a name test (33) the kind is 2 on the attribute axis (150) and 1 on any other; other
        // tests take kind, name and type name from the node.
        if (ast.getType() == 33) {
            kind = (short) (axisType == 150 ? 2 : 1);
            name = ast.qname;
        } else {
            kind = ast.nodeKind;
            name = ast.qname;
            typeName = ast.typeName;
        }
        // A kind 507 test without a name adds no test, and the axis step is returned as it is.
        if (kind == 502 && name == null) {
            return axisExpr;
        }
        return new NameTestStep(info, SequenceType.create(kind, name, typeName, (short) 0), axisExpr);
    }

    private AbstractFunction forClause(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // The input is translated before the variable's slot is assigned; the position and score
        // variables take slots only when present and counted.
        AbstractFunction input = translate(ast.childAt(0));
        assignVariableSlotAlways(ast.leftOperand);
        int varSlot = ast.leftOperand.index;
        int positionSlot = ast.rightOperand != null ? slotOf(ast.rightOperand) : -1;
        int scoreSlot = ast.thirdOperand != null ? slotOf(ast.thirdOperand) : -1;
        AbstractFunction body = translate(ast.childAt(1));
        // A declared type for the variable, when declaredTypes has one, is passed to the
        // ForExpression.
        XQueryAst typeNode = declaredTypes != null ? declaredTypes.get(ast.leftOperand) : null;
        SequenceType type = typeNode != null ? sequenceType(typeNode) : null;
        return new ForExpression(info, false, false, varSlot, positionSlot, scoreSlot, body, input, type);
    }

    private AbstractFunction letClause(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // The value is translated before the variable's slot is assigned, and the body after.
        AbstractFunction value = translate(ast.childAt(0));
        // Token 77 binds the score of the value, through Score, instead of the value itself.
        if (ast.getType() == 77) {
            value = new Score(info, value);
        }
        XQueryAst typeNode = declaredTypes != null ? declaredTypes.get(ast.leftOperand) : null;
        // A declared type wraps the value in a TypeCheck before it is bound.
        if (typeNode != null) {
            value = new TypeCheck(info, value, sequenceType(typeNode), "type of variable $" + ast.leftOperand.name);
        }
        assignVariableSlotAlways(ast.leftOperand);
        int slot = ast.leftOperand.index;
        AbstractFunction body = translate(ast.childAt(1));
        return new VariableBindingExpression(info, slot, value, body);
    }

    /**
     * An order by node: the clause chain (ending in the tuple binder) as child 0, then the order
     * specs, then the return expression.
     */
    private AbstractFunction orderBy(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        // The clause chain is translated first, so the binder variables already hold their slots
        // when their indices are read below.
        AbstractFunction binder = translate(ast.childAt(0));
        List<NameEntry> vars = ast.getBinderVars();
        // A missing variable list is treated as empty, giving no addresses.
        if (vars == null) {
            vars = new ArrayList<NameEntry>();
        }
        int[] addresses = new int[vars.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = vars.get(i).index;
        }
        List<AbstractFunction> specs = new ArrayList<AbstractFunction>();
        List<AbstractFunction> flagExprs = new ArrayList<AbstractFunction>();
        ArrayList<boolean[]> flags = new ArrayList<boolean[]>();
        int last = ast.getChildCount() - 1;
        // Children between the first and the last are the order specs; each key is atomized, has
        // no flag expression, and gets the flags { not descending, sixthOperandType not 2 }.
        for (int i = 1; i < last; i++) {
            XQueryAst spec = ast.childAt(i);
            specs.add(new Atomize(createInfo(spec), translate(spec.childAt(0))));
            flagExprs.add(null);
            flags.add(new boolean[] { !spec.isDescending, spec.sixthOperandType != 2 });
        }
        AbstractFunction result = translate(ast.childAt(last));
        return new OrderByExpr(info, binder, ast.isOptional, specs, flagExprs, flags, addresses, result);
    }

    private AbstractFunction tupleBinder(XQueryAst ast, XQueryStackTraceElementImpl info) {
        List<NameEntry> vars = ast.getBinderVars();
        // Collects the slots of the binder variables; the clauses that enclose the binder assigned
        // them before translating it.
        int[] addresses = new int[vars == null ? 0 : vars.size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = vars.get(i).index;
        }
        return new SlotBinder(info, addresses);
    }

    private AbstractFunction quantified(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        AbstractFunction input = translate(ast.childAt(0));
        assignVariableSlotAlways(ast.leftOperand);
        int slot = ast.leftOperand.index;
        AbstractFunction condition = translate(ast.childAt(1));
        XQueryAst typeNode = declaredTypes != null ? declaredTypes.get(ast.leftOperand) : null;
        if (typeNode != null) {
            // Passes true as the first flag for token 86; a declared variable type is passed only
            // when declaredTypes has one.
            return new QuantifiedExpression(info, ast.getType() == 86, slot, input, condition, sequenceType(typeNode));
        }
        return new QuantifiedExpression(info, ast.getType() == 86, slot, input, condition);
    }

    /**
     * typeswitch: the operand is bound to a slot; each case tests its type and binds its variable
     * to the operand.
     */
    private AbstractFunction typeswitch(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        AbstractFunction operand = translate(ast.childAt(0));
        // The operand's slot is a bare counter value with no name entry, reserved before any case
        // variable gets a slot.
        int operandSlot = variableCounter++;
        int last = ast.getChildCount() - 1;
        // The last child is the default clause with its body at child 0; it is translated before
        // the cases, so its variable takes a lower slot than theirs.
        AbstractFunction result = caseBody(ast.childAt(last), ast.childAt(last).childAt(0), operandSlot);
        List<AbstractFunction> tests = new ArrayList<AbstractFunction>();
        List<AbstractFunction> bodies = new ArrayList<AbstractFunction>();
        for (int i = 1; i < last; i++) {
            XQueryAst clause = ast.childAt(i);
            // Each case tests the operand, read back from its slot, against the sequence type in
            // child 0; child 1 is the case body.
            tests.add(new InstanceOf(createInfo(clause), new MultiVarExpr(info, operandSlot), sequenceType(clause.childAt(0))));
            bodies.add(caseBody(clause, clause.childAt(1), operandSlot));
        }
        // Cases are folded from the last back, so the first case is the outermost test. Example:
        // cases A and B with default D give if (A) then a else if (B) then b else d.
        for (int i = tests.size() - 1; i >= 0; i--) {
            result = new ConditionalExpression(info, tests.get(i), bodies.get(i), result);
        }
        // The operand is evaluated once and bound to its slot around the whole chain of tests.
        return new VariableBindingExpression(info, operandSlot, operand, result);
    }

    private AbstractFunction caseBody(XQueryAst clause, XQueryAst body, int operandSlot) throws RecognitionException {
        XQueryStackTraceElementImpl info = createInfo(clause);
        // A case variable gets a slot only when its count is positive; it is then bound to the
        // operand value read from the operand slot.
        if (clause.leftOperand != null && clause.leftOperand.count > 0) {
            assignVariableSlotAlways(clause.leftOperand);
            int slot = clause.leftOperand.index;
            return new VariableBindingExpression(info, slot, new MultiVarExpr(info, operandSlot), translate(body));
        }
        return translate(body);
    }

    /**
     * An element constructor: the name is static (197) or computed (198); direct attributes come
     * first among the children, then the content.
     */
    private AbstractFunction element(XQueryAst ast, XQueryStackTraceElementImpl info) throws RecognitionException {
        AbstractFunction nameExpr = null;
        int first = 0;
        // For a computed name (198), child 0 is the name expression and the content starts at
        // child 1.
        if (ast.getType() == 198) {
            nameExpr = translate(ast.childAt(0));
            first = 1;
        }
        List<AbstractFunction> content = new ArrayList<AbstractFunction>();
        // Example: children {1}{2} become 1, an empty text node, 2; literal text or an attribute
        // between two enclosed expressions adds no empty node.
        boolean enclosedBefore = false;
        for (int i = first; i < ast.getChildCount(); i++) {
            XQueryAst child = ast.childAt(i);
            switch (child.getType()) {
            case 179:
                // literal text is a text node: no space joins it to the values beside it
                content.add(textNode(child, child.getText()));
                enclosedBefore = false;
                break;
            default:
                if (enclosedBefore) {
                    // an empty text node ends the run of atomic values of the expression before
                    content.add(textNode(child, ""));
                }
                content.add(translate(child));
                // An attribute does not count as an enclosed expression, so content right after it
                // gets no separating empty text node.
                enclosedBefore = child.getType() != XQueryParser.DIRECT_ATTRIBUTE;
                break;
            }
        }
        return new ElementConstructor(info, ast.scope, nameExpr, combineSequence(content, info), ast.qname);
    }

    private AbstractFunction textNode(XQueryAst ast, String text) {
        XQueryStackTraceElementImpl info = createInfo(ast);
        // A text node constructor (kind 3) over one string literal, not a direct attribute, so its
        // value is that literal's atomized text.
        return new NodeConstructor(info, 3, null, null, new AbstractFunction[] {new StringLiteral(info, text)}, false);
    }

    /* ********************************************************************** */
    /* Types */
    /* ********************************************************************** */

    /**
     * The sequence type of a type node (22 or 215), or null when the node gives none.
     */
    public SequenceType sequenceType(XQueryAst type) {
        // Returns null for a null node, so callers can pass an optional type child directly.
        if (type == null) {
            return null;
        }
        if (type.getType() == 215) {
            // Token 215 always gives kind 507 with cardinality 4, no matter what the node holds.
            return SequenceType.create((short) 507, null, null, (short) 4);
        }
        // A node without a kind counts as kind 507, which is answered from the cardinality alone
        // through the predefined item types.
        short kind = type.nodeKind != 0 ? type.nodeKind : 507;
        if (kind == 507) {
            switch (type.cardinality) {
            case 0:
                return SequenceType.ITEM_ONE;
            case 3:
                return SequenceType.ITEM_OPTIONAL;
            case 2:
                return SequenceType.ITEM_ONE.withPossiblyMany(true);
            default:
                return SequenceType.ITEM_ZERO_OR_MORE;
            }
        }
        // A named atomic type (kind 348) is rejected with XPST0051 only if it has no built-in type
        // code, schemaTypes is set but does not know it, and it is outside the XML Schema
        // namespace.
        if (kind == 348 && type.typeName != null && AtomicValue.getTypeCode(type.typeName) == 0
                && schemaTypes != null && schemaTypes.lookupType(type.typeName) == null
                && !XS_NS.equals(type.typeName.getNamespaceURI())) {
            throw new MinetraXQueryTypeException(createInfo(type), "XPST0051", "Unknown atomic type " + type.typeName);
        }
        return SequenceType.create(kind, type.qname, type.typeName, type.cardinality);
    }

    /* ********************************************************************** */
    /* Expressions of the walker */
    /* ********************************************************************** */

    /** A constant item. */
    static final class Constant extends AbstractFunction {
        private final Item item;

        Constant(XQueryStackTraceElementImpl info, Item item) {
            super(info);
            this.item = item;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // Each evaluation returns a new singleton over the same item.
            return ResultFactory.singleton(info, item);
        }

        @Override
        public SequenceType getSignature() {
            // The signature is derived from the item's type code.
            return SequenceType.ofSchemaType(item.getTypeCode());
        }
    }

    /** The atomized value of an expression, such as an order by key. */
    static final class Atomize extends AbstractFunction {
        private final AbstractFunction expr;

        Atomize(XQueryStackTraceElementImpl info, AbstractFunction expr) {
            super(info);
            this.expr = expr;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            return expr.evaluate(context, ordered).atomize();
        }

        @Override
        public SequenceType getSignature() {
            // Reports kind 348 with cardinality 1, whatever the wrapped expression's own
            // signature.
            return SequenceType.ofSchemaTypeCardinality((short) 348, (short) 1);
        }
    }

    /** The score of an expression, which let score binds: that of its first item, 0 without one. */
    static final class Score extends AbstractFunction {
        private final AbstractFunction expr;

        Score(XQueryStackTraceElementImpl info, AbstractFunction expr) {
            super(info);
            this.expr = expr;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // The operand is evaluated with scoring turned on, and only its first item is read;
            // its score becomes a double, and an empty operand gives 0.
            Item first = expr.evaluate(context.withScoring(true), ordered).nextItem();
            return ResultFactory.singleton(info, new DoubleValue(first == null ? 0 : first.getScore()));
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.ofSchemaType((short) 303);
        }
    }

    /** The result of a wrapped expression, checked against a declared type. */
    static final class TypeCheck extends AbstractFunction {
        private final AbstractFunction expr;
        private final SequenceType type;
        private final String what;

        TypeCheck(XQueryStackTraceElementImpl info, AbstractFunction expr, SequenceType type, String what) {
            super(info);
            this.expr = expr;
            this.type = type;
            this.what = what;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // checkType receives the description for its messages and the declared type; the
            // wrapped expression's result is not changed otherwise.
            return expr.evaluate(context, ordered).checkType(info, what, null, type, true);
        }

        @Override
        public SequenceType getSignature() {
            return type;
        }
    }

    /** instance of: whether the whole sequence matches the type. */
    static final class InstanceOf extends AbstractFunction {
        private final AbstractFunction expr;
        private final SequenceType type;

        InstanceOf(XQueryStackTraceElementImpl info, AbstractFunction expr, SequenceType type) {
            super(info);
            this.expr = expr;
            this.type = type;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // Evaluates to a single boolean item, built from matches.
            return ResultFactory.singleton(info, matches(context) ? BooleanValue.TRUE : BooleanValue.FALSE);
        }

        private boolean matches(XQueryContext context) {
            // Reads the sequence item by item and stops at the first item that fails. A type of
            // cardinality 4 fails on any item, so only an empty sequence can match it, and then
            // only if it allows empty. Example: three matching items against a type that disallows
            // many fail at the second.
            ResultSequence seq = expr.evaluate(context, false);
            int count = 0;
            for (Item item = seq.nextItem(); item != null; item = seq.nextItem()) {
                count++;
                if (type.getCardinality() == 4 || !type.matchesValue(item)) {
                    return false;
                }
                if (count > 1 && !type.allowsMultiple()) {
                    return false;
                }
            }
            return count > 0 || type.allowsEmpty();
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.BOOLEAN_ONE;
        }
    }

    /**
     * A general comparison (=, !=, <, <=, >, >=): true if some pair of the atomized operands
     * compares true. An untyped value is compared as a double with a number, as a string with an
     * untyped value, else as a value of the other operand's type.
     */
    static final class GeneralCompare extends AbstractFunction {
        private final short operator;
        private final AbstractFunction lhs;
        private final AbstractFunction rhs;

        GeneralCompare(XQueryStackTraceElementImpl info, short operator, AbstractFunction lhs, AbstractFunction rhs) {
            super(info);
            this.operator = operator;
            this.lhs = lhs;
            this.rhs = rhs;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            return ResultFactory.singleton(info, compare(context) ? BooleanValue.TRUE : BooleanValue.FALSE);
        }

        /**
         * The right side is evaluated only once a left item exists, then cached in a list and
         * reused for every later left item; an empty left side never evaluates it.
         */
        private boolean compare(XQueryContext context) {
            List<Item> right = null;
            ResultSequence left = lhs.evaluate(context, false).atomize();
            // The default collation of the evaluation state applies to every pair compared.
            StringCollation collation = context.getEvalState().getDefaultCollation();
            for (Item a = left.nextItem(); a != null; a = left.nextItem()) {
                if (right == null) {
                    right = new ArrayList<Item>();
                    ResultSequence r = rhs.evaluate(context, false).atomize();
                    for (Item b = r.nextItem(); b != null; b = r.nextItem()) {
                        right.add(b);
                    }
                }
                for (Item b : right) {
                    Item x = a;
                    Item y = b;
                    // Conversion is decided per pair, so one untyped left item can be cast to a
                    // double against a number and to another type against a typed value; two
                    // untyped values are compared as they are.
                    if (x.getTypeCode() == 347 && y.isNumber()) {
                        x = CastChecker.cast(x, (short) 303, null, info);
                    } else if (y.getTypeCode() == 347 && x.isNumber()) {
                        y = CastChecker.cast(y, (short) 303, null, info);
                    } else if (x.getTypeCode() == 347 && y.getTypeCode() != 347) {
                        x = CastChecker.cast(x, y.getTypeCode(), null, info);
                    } else if (y.getTypeCode() == 347 && x.getTypeCode() != 347) {
                        y = CastChecker.cast(y, x.getTypeCode(), null, info);
                    }
                    // Returns at the first pair that compares true, leaving the rest of both sides
                    // unchecked.
                    if (ValueComparisonExpression.compareValues(operator, x, y, collation, info)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.BOOLEAN_ONE;
        }
    }

    /**
     * Arithmetic on the atomized operands: empty if either is empty, an untyped value counts as a
     * double.
     */
    static final class Arithmetic extends AbstractFunction {
        private final int operator;
        private final AbstractFunction lhs;
        private final AbstractFunction rhs;

        Arithmetic(XQueryStackTraceElementImpl info, int operator, AbstractFunction lhs, AbstractFunction rhs) {
            super(info);
            this.operator = operator;
            this.lhs = lhs;
            this.rhs = rhs;
        }

        /**
         * Atomizes the operand; more than one item raises XPTY0004, an untyped item is cast to a
         * double, and an empty operand returns null.
         */
        private Item operand(XQueryContext context, AbstractFunction expr) {
            ResultSequence seq = expr.evaluate(context, false).atomize();
            Item item = seq.nextItem();
            if (item != null && seq.nextItem() != null) {
                throw new MinetraXQueryTypeException(info, "XPTY0004",
                        "An operand of an arithmetic expression is a sequence of more than one item");
            }
            if (item != null && item.getTypeCode() == 347) {
                item = CastChecker.cast(item, (short) 303, null, info);
            }
            return item;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // The left operand is evaluated first, and the right is not evaluated when the left is
            // empty. Example: () + (1, 2) is empty with no error, while (1, 2) + () raises
            // XPTY0004.
            Item a = operand(context, lhs);
            if (a == null) {
                return new EmptyResult(info).evaluate(context, ordered);
            }
            Item result;
            if (rhs == null) {
                // A unary node has a null right side, and the operator decides between negation
                // and unary plus.
                result = operator == XQueryParser.NEGATE ? a.negate() : a.unaryPlus();
            } else {
                Item b = operand(context, rhs);
                if (b == null) {
                    return new EmptyResult(info).evaluate(context, ordered);
                }
                switch (operator) {
                case 126:
                    result = a.plus(info, b);
                    break;
                case 127:
                    result = a.minus(info, b);
                    break;
                case 128:
                    result = a.multiply(info, b);
                    break;
                case 129:
                    result = a.divide(info, b);
                    break;
                case 130:
                    result = a.integerDivide(info, b);
                    break;
                // Token 131, like any other code not listed, reaches modulo.
                default:
                    result = a.modulo(info, b);
                    break;
                }
            }
            return ResultFactory.singleton(info, result);
        }

        @Override
        public SequenceType getSignature() {
            // a sign keeps the type of a numeric operand
            SequenceType operand = rhs == null ? lhs.getSignature() : null;
            // Binary operations report an optional item of any type; a sign keeps only a numeric
            // atomic signature.
            if (operand != null && operand.isAtomicType() && SequenceType.isNumericType(operand.getSchemaType())) {
                return operand;
            }
            return SequenceType.ITEM_OPTIONAL;
        }
    }

    /**
     * An attribute (kind 2) or text (kind 3) node constructor, created in the document of the
     * query's constructed nodes. The value joins the parts: for a direct attribute its literal
     * parts as they are and the values of its enclosed expressions separated by spaces; else all
     * values separated by spaces. A computed name comes from nameExpr.
     */
    static final class NodeConstructor extends AbstractFunction {
        private final int kind;
        private final QName name;
        private final AbstractFunction nameExpr;
        private final AbstractFunction[] parts;
        private final boolean direct;

        NodeConstructor(XQueryStackTraceElementImpl info, int kind, QName name, AbstractFunction nameExpr,
                AbstractFunction[] parts, boolean direct) {
            super(info);
            this.kind = kind;
            this.name = name;
            this.nameExpr = nameExpr;
            this.parts = parts;
            this.direct = direct;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // Example for a direct attribute a="x{1, 2}y": parts x, (1, 2), y give "x1 2y"; with
            // direct false the same parts give "x 1 2 y".
            StringBuilder value = new StringBuilder();
            boolean any = false;
            for (int i = 0; i < parts.length; i++) {
                ResultSequence seq = parts[i].evaluate(context, true).atomize();
                boolean first = true;
                for (Item item = seq.nextItem(); item != null; item = seq.nextItem()) {
                    if (!first || (!direct && any)) {
                        value.append(' ');
                    }
                    value.append(item.asString());
                    first = false;
                    any = true;
                }
                // After a literal part of a direct attribute, any is reset, so the next enclosed
                // value starts with no space.
                if (direct && parts[i] instanceof StringLiteral) {
                    any = false;
                }
            }
            org.w3c.dom.Document document = (org.w3c.dom.Document) context.getCollationResolver();
            if (kind == 3) {
                // A text constructor with no values and no text yields the empty sequence instead
                // of a node.
                if (!any && value.length() == 0) {
                    return new EmptyResult(info).evaluate(context, ordered);
                }
                return ResultFactory.singleton(info, (Item) document.createTextNode(value.toString()));
            }
            QName qname = name;
            if (qname == null) {
                // A computed name takes the first atomized item, resolved against the context's
                // scope; an empty name raises XPTY0004.
                Item n = nameExpr.evaluate(context, true).atomize().nextItem();
                if (n == null) {
                    throw new MinetraXQueryTypeException(info, "XPTY0004", "The name of an attribute is empty");
                }
                QNameValue q = n.toQName(context.getScope());
                qname = new QName(q.getURI(), q.getLocalName(), q.getPrefix() == null ? "" : q.getPrefix());
            }
            // A non-empty prefix gives the qualified form prefix:local, and an empty namespace is
            // passed as null to createAttributeNS, which DOM uses for no namespace.
            String qualified = qname.getPrefix() == null || qname.getPrefix().length() == 0 ? qname.getLocalPart()
                    : qname.getPrefix() + ":" + qname.getLocalPart();
            String uri = qname.getNamespaceURI();
            org.w3c.dom.Attr attr = document.createAttributeNS(uri == null || uri.length() == 0 ? null : uri, qualified);
            attr.setValue(value.toString());
            return ResultFactory.singleton(info, (Item) attr);
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.ofNodeType((short) kind, (short) 0);
        }
    }

    /**
     * delete (95), rename (96), replace (97) and replace value of (98): records the modification
     * on the context, to be applied when the query ends; the expression itself is empty.
     */
    static final class Update extends AbstractFunction {
        private final int kind;
        private final AbstractFunction target;
        private final AbstractFunction value;
        /** The namespaces in scope where the expression is, which resolve a new name. */
        private final NamespaceBindings.Scope scope;

        Update(XQueryStackTraceElementImpl info, int kind, AbstractFunction target, AbstractFunction value,
                NamespaceBindings.Scope scope) {
            super(info);
            this.kind = kind;
            this.target = target;
            this.value = value;
            this.scope = scope;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // Targets are evaluated with order preserved, so a multi-node delete lists its nodes
            // in that order.
            ResultSequence targets = target.evaluate(context, true);
            // Delete accepts any number of targets, none included; any item that is not a node
            // raises XUTY0007.
            if (kind == 95) {
                List<StoredNode> nodes = new ArrayList<StoredNode>();
                for (Item item = targets.nextItem(); item != null; item = targets.nextItem()) {
                    if (!item.isNode()) {
                        throw new MinetraXQueryTypeException(info, "XUTY0007", "The target of delete is not a node");
                    }
                    nodes.add(item.getNode());
                }
                context.addModification(new RemoveNodesFunction.RemoveModification(nodes), info);
                return new EmptyResult(info).evaluate(context, ordered);
            }
            Item item = targets.nextItem();
            // The other kinds need exactly one node target: nodeKind is 0 for an empty or non-node
            // first item, and a second item also fails. Example: renaming a text node fails with
            // XUTY0012.
            short nodeKind = item != null && item.isNode() ? item.getNode().getNodeType() : 0;
            // rename takes an element, attribute or processing instruction; replace any node but a document
            if (nodeKind == 0 || targets.nextItem() != null
                    || (kind == 96 ? nodeKind != 1 && nodeKind != 2 && nodeKind != 7 : nodeKind == 9)) {
                throw new MinetraXQueryTypeException(info, kind == 96 ? "XUTY0012" : "XUTY0008",
                        "The target of the update is not a single node of a kind that it changes");
            }
            StoredNode node = item.getNode();
            switch (kind) {
            case 96: {
                // The new name is the first atomized item; an element's name is resolved by
                // toElementQName, any other kind's by toQName, both in the expression's scope.
                Item name = value.evaluate(context, true).atomize().nextItem();
                if (name == null) {
                    throw new MinetraXQueryTypeException(info, "XPTY0004", "The new name is empty");
                }
                context.addModification(new Modifications.RenameModification(info, node,
                        node.getNodeType() == 1 ? name.toElementQName(scope) : name.toQName(scope)), info);
                break;
            }
            case 97: {
                // The replacement content is built as element content in the target's own
                // document, and its nodes are collected before the modification is recorded.
                ElementConstructor.ElementContentResult content = new ElementConstructor.ElementContentResult(context,
                        value.evaluate(context, true), node.getOwnerDocument(), true);
                List<StoredNode> replacement = new ArrayList<StoredNode>();
                for (StoredNode n = content.nextItem(); n != null; n = content.nextItem()) {
                    replacement.add(n);
                }
                context.addModification(new Modifications.ReplaceNodeModification(info, node, replacement), info);
                break;
            }
            default: {
                // Replace value joins the atomized values with single spaces. Example: (1, "a")
                // gives "1 a"; a space is added only once text is non-empty, so ("", "b") gives
                // "b".
                StringBuilder text = new StringBuilder();
                ResultSequence values = value.evaluate(context, true).atomize();
                for (Item v = values.nextItem(); v != null; v = values.nextItem()) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(v.asString());
                }
                context.addModification(new Modifications.ReplaceValueModification(info, node, text.toString()), info);
                break;
            }
            }
            // Every update returns the empty sequence; its effect is only the recorded
            // modification.
            return new EmptyResult(info).evaluate(context, ordered);
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.ITEM_ZERO_OR_MORE;
        }
    }

    /** The root of the tree of the context node; it must be a document node. */
    static final class RootStep extends AbstractFunction {
        private final AbstractFunction context;

        RootStep(XQueryStackTraceElementImpl info, AbstractFunction context) {
            super(info);
            this.context = context;
        }

        @Override
        public ResultSequence evaluate(XQueryContext dynamicContext, boolean ordered) {
            // A library as context stands for the documents below it: each gives its own root.
            ResultSequence items = context.evaluate(dynamicContext, true);
            // An empty context raises XPDY0050; each context node then climbs its parents to the
            // top, which must be a document node.
            Item item = items.nextItem();
            if (item == null) {
                throw new MinetraXQueryTypeException(info, "XPDY0050", "The context item of '/' is not a node");
            }
            List<Item> roots = new ArrayList<Item>();
            for (; item != null; item = items.nextItem()) {
                if (!item.isNode()) {
                    throw new MinetraXQueryTypeException(info, "XPDY0050", "The context item of '/' is not a node");
                }
                // The axis parent is used for the first step, so an attribute climbs to its
                // element.
                for (Item parent = AxisStep.parent(item); parent != null; parent = parent.parent()) {
                    item = parent;
                }
                if (item.getNodeType() != 9) {
                    throw new MinetraXQueryTypeException(info, "XPDY0050", "The root of the context node is not a document");
                }
                roots.add(item);
            }
            // One root is returned as a singleton; several form a list in context order,
            // duplicates kept.
            return roots.size() == 1 ? ResultFactory.singleton(info, roots.get(0))
                    : new ItemListSequence(info, dynamicContext, roots);
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.ofNodeType((short) 9, (short) 0);
        }
    }

    /**
     * The nodes on an axis of the context node, in document order; the predicates of a step on a
     * reverse axis count positions from the nearest (see Filter). A document is the root of its
     * tree: the other children of its library are no siblings of it.
     */
    static final class AxisStep extends AbstractFunction {
        private final int axis;
        private final AbstractFunction context;

        AxisStep(XQueryStackTraceElementImpl info, int axis, AbstractFunction context) {
            super(info);
            this.axis = axis;
            this.context = context;
        }

        @Override
        public ResultSequence evaluate(XQueryContext dynamicContext, boolean ordered) {
            // A library as context stands for the documents below it: the step runs from each.
            ResultSequence items = context.evaluate(dynamicContext, true);
            // An empty context gives the empty sequence; a non-node item raises XPTY0020. The
            // nodes of each context item are appended in turn, with no sorting or duplicate
            // removal across items.
            Item item = items.nextItem();
            if (item == null) {
                return new EmptyResult(info).evaluate(dynamicContext, ordered);
            }
            List<Item> result = new ArrayList<Item>();
            for (; item != null; item = items.nextItem()) {
                if (!item.isNode()) {
                    throw new MinetraXQueryTypeException(info, "XPTY0020", "The context item of an axis step is not a node");
                }
                result.addAll(nodes(item));
            }
            return new ItemListSequence(info, dynamicContext, result);
        }

        private List<Item> nodes(Item node) {
            List<Item> result = new ArrayList<Item>();
            switch (axis) {
            case 146: // self
                result.add(node);
                break;
            case 151: // child
                for (Item c = node.firstChild(); c != null; c = c.nextSibling()) {
                    result.add(c);
                }
                break;
            case 152: // descendant
                descendants(node, result);
                break;
            case 153: // descendant-or-self
                result.add(node);
                descendants(node, result);
                break;
            case 150: { // attribute
                if (node.getNodeType() == 1) {
                    NamedNodeMap attributes = node.getNode().getAttributes();
                    for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                        Item attribute = (Item) attributes.item(i);
                        String name = attributes.item(i).getNodeName();
                        // Namespace declaration attributes (xmlns and xmlns:*) are left out.
                        if (!"xmlns".equals(name) && !name.startsWith("xmlns:")) {
                            result.add(attribute);
                        }
                    }
                }
                break;
            }
            case 154: { // parent
                Item parent = parent(node);
                if (parent != null) {
                    result.add(parent);
                }
                break;
            }
            case 155: // ancestor
                for (Item p = parent(node); p != null; p = p.parent()) {
                    result.add(p);
                }
                break;
            case 156: // ancestor-or-self
                for (Item p = node; p != null; p = parent(p)) {
                    result.add(p);
                }
                break;
            case 158: // following-sibling
                // Attributes and documents have no siblings on the sibling axes.
                if (node.getNodeType() != 2 && node.getNodeType() != 9) {
                    for (Item s = node.nextSibling(); s != null; s = s.nextSibling()) {
                        result.add(s);
                    }
                }
                break;
            case 160: // preceding-sibling
                if (node.getNodeType() != 2 && node.getNodeType() != 9) {
                    for (Item s = node.previousSibling(); s != null; s = s.previousSibling()) {
                        result.add(s);
                    }
                }
                break;
            case 157: { // following
                Item start = node;
                // For an attribute, following first takes its element's descendants, then goes on
                // from the element's siblings; the climb stops before the document node.
                if (node.getNodeType() == 2) {
                    start = parent(node);
                    if (start != null) {
                        descendants(start, result);
                    }
                }
                for (Item n = start; n != null && n.getNodeType() != 9; n = n.parent()) {
                    for (Item s = n.nextSibling(); s != null; s = s.nextSibling()) {
                        result.add(s);
                        descendants(s, result);
                    }
                }
                break;
            }
            case 159: { // preceding
                // Preceding walks the previous siblings of the start and of each ancestor, adding
                // each sibling's subtree in reverse, so the list runs nearest first; ancestors are
                // removed from it at the end.
                Item start = node.getNodeType() == 2 ? parent(node) : node;
                List<Item> ancestors = new ArrayList<Item>();
                for (Item p = start == null ? null : start.parent(); p != null; p = p.parent()) {
                    ancestors.add(p);
                }
                for (Item n = start; n != null && n.getNodeType() != 9; n = n.parent()) {
                    for (Item s = n.previousSibling(); s != null; s = s.previousSibling()) {
                        List<Item> sub = new ArrayList<Item>();
                        sub.add(s);
                        descendants(s, sub);
                        for (int i = sub.size() - 1; i >= 0; i--) {
                            result.add(sub.get(i));
                        }
                    }
                }
                result.removeAll(ancestors);
                break;
            }
            default:
                throw new MinetraXQueryInternalException(info, "unknown axis " + axis);
            }
            // Reverse axes were collected nearest first, so reversing them puts every axis in
            // document order.
            if (isReverse(axis)) {
                Collections.reverse(result);
            }
            return result;
        }

        /** Whether the axis is ancestor, ancestor-or-self, preceding or preceding-sibling. */
        static boolean isReverse(int axis) {
            // Filter uses this to count positions on these axes from the last item.
            return axis == 155 || axis == 156 || axis == 159 || axis == 160;
        }

        /** The parent in the data model: an attribute's is its element. */
        private static Item parent(Item node) {
            // An attribute's element is read through its node's parentItem; other nodes use
            // parent().
            return node.getNodeType() == 2 ? node.getNode().parentItem() : node.parent();
        }

        private static void descendants(Item node, List<Item> into) {
            // Depth-first and parent before children, so descendants are appended in document
            // order.
            for (Item c = node.firstChild(); c != null; c = c.nextSibling()) {
                into.add(c);
                descendants(c, into);
            }
        }

        @Override
        public SequenceType getSignature() {
            return SequenceType.NODE_ZERO_OR_MORE;
        }
    }

    /**
     * A predicate: keeps the items of the base for which the predicate holds, with the item,
     * its position and the size of the base bound to the given slots (-1: not used). A numeric
     * predicate value selects the item at that position. Over a step on a reverse axis, positions
     * count from the last item, the nearest to the context node.
     */
    static final class Filter extends AbstractFunction {
        private final AbstractFunction base;
        private final AbstractFunction predicate;
        private final int itemSlot;
        private final int positionSlot;
        private final int sizeSlot;
        private final boolean reverse;

        Filter(XQueryStackTraceElementImpl info, AbstractFunction base, AbstractFunction predicate, int itemSlot,
                int positionSlot, int sizeSlot, boolean reverse) {
            super(info);
            this.base = base;
            this.predicate = predicate;
            this.itemSlot = itemSlot;
            this.positionSlot = positionSlot;
            this.sizeSlot = sizeSlot;
            this.reverse = reverse;
        }

        @Override
        public ResultSequence evaluate(XQueryContext context, boolean ordered) {
            // The whole base is read into a list first, since the size must be known before any
            // position is counted.
            ResultSequence source = base.evaluate(context, true);
            List<Item> items = new ArrayList<Item>();
            for (Item item = source.nextItem(); item != null; item = source.nextItem()) {
                items.add(item);
            }
            List<Item> result = new ArrayList<Item>();
            long size = items.size();
            for (int i = 0; i < items.size(); i++) {
                Item item = items.get(i);
                // Example: with 4 items on a reverse axis, the first item in the list has position
                // 4 and the last has position 1.
                long position = reverse ? size - i : i + 1;
                XQueryContext focus = context.copyBindings();
                // The item, its position and the size are bound only to the slots the predicate
                // uses.
                if (itemSlot >= 0) {
                    focus.setBinding(itemSlot, new SessionBoundValue(item));
                }
                if (positionSlot >= 0) {
                    focus.setBinding(positionSlot, new LongValue(position));
                }
                if (sizeSlot >= 0) {
                    focus.setBinding(sizeSlot, new LongValue(size));
                }
                ResultSequence value = predicate.evaluate(focus, false);
                Item first = value.nextItem();
                boolean keep;
                // A numeric first item selects by position, so the item is kept when the number
                // equals the position; two or more items starting with a number raise FORG0006.
                if (first != null && first.isNumber()) {
                    if (value.nextItem() != null) {
                        throw new MinetraXQueryTypeException(info, "FORG0006",
                                "A predicate value is a sequence of more than one item starting with a number");
                    }
                    keep = first.asDouble() == position;
                } else if (first == null) {
                    keep = false;
                } else if (first.isNode()) {
                    keep = true;
                } else {
                    if (value.nextItem() != null) {
                        throw new MinetraXQueryTypeException(info, "FORG0006",
                                "Effective boolean value is not defined for a sequence of two or more atomic values");
                    }
                    keep = ResultFactory.singleton(info, first).getBooleanValue();
                }
                if (keep) {
                    // a full-text match carries its score to the item it keeps
                    result.add(first.getScore() > 0 && !first.isNode() ? item.withScore(first.getScore()) : item);
                }
            }
            return new ItemListSequence(info, context, result);
        }

        @Override
        public SequenceType getSignature() {
            // The result can be empty even when the base is not, so the base signature is widened
            // to allow empty.
            return base.getSignature().withPossiblyEmpty(true);
        }
    }
}
