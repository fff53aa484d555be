/*
 * Turns XQuery source text into an executable QueryText. compileNamed runs a lexer, a buffered
 * token stream and a parser, applies the static settings to the parser before parsing, and
 * prepends declarations for externally declared variables. The tree then goes through the optimize
 * passes and a tree walker set up from both the settings and state the parser collected. Parse
 * failures become XPST0003 errors located at the failing token; tree walker failures become
 * internal errors.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.TokenStream;
import org.antlr.runtime.tree.CommonTreeNodeStream;

public final class XQueryCompiler
{
    private XQueryCompiler()
    {
        // Intentionally private, this class is static(-ish)
    }

    /**
     * -1 is mapped to "EOF" before the token name table is indexed.
     */
    public static String tokenName(int tokentype)
    {
        if(tokentype == -1)
            return "EOF";
        return XQueryParser.tokenNames[tokentype];
    }

    /**
     * Uses "query" as the file name in error locations.
     */
    public static QueryText compile(String expression, StaticContext staticContext,
            QueryConfig.StaticXQuerySettings settings)
    {
        return compileNamed(expression, staticContext, "query", settings);
    }

    public static QueryText compileNamed(String expression, StaticContext staticContext, String fileName,
            QueryConfig.StaticXQuerySettings settings)
    {
        XQueryLexer lexer = new XQueryLexer(expression, fileName, settings.getXQueryVersion());
        TokenStream stream = new BufferedTokenStream(lexer);
        XQueryParser parser = new XQueryParser(stream, lexer, staticContext);
        parser.setFilename(fileName);
        XQueryAstAdaptor adaptor = new XQueryAstAdaptor(parser.getStaticContext());
        parser.setTreeAdaptor(adaptor);
        // Runs before parseModule, so the parser already holds the namespaces, options, variables,
        // extension functions and module imports while parsing.
        applySettings(staticContext, settings, parser);
        parser.emptyLeast = !settings.isEmptyLeast();
        parser.preserveSpace = !settings.isBoundarySpacePolicyStrip();
        parser.constructionPreserve = settings.isConstructionModePreserve();
        // Returns null when no variables are declared, in which case attachVirtualRoot leaves the
        // tree unchanged.
        XQueryAst virtualRoot = createVirtualVariables(settings, adaptor, parser);
        XQueryAst ast;
        try
        {
            ast = parser.parseModule();
        }
        catch(org.antlr.runtime.RecognitionException e)
        {
            // The recognition error becomes an XPST0003 parse error, located at the token the
            // parser reports for it.
            CommonToken token = (CommonToken) parser.tokenOf(e);
            XQueryStackTraceElementImpl info = new XQueryStackTraceElementImpl(fileName, token);
            String msg = parser.getErrorMessage(e, TokenNames.getTokenNames());
            throw new MinetraXQueryParseException(info, "XPST0003", e, msg);
        }

        ast = attachVirtualRoot(ast, virtualRoot);
        ast = optimize(fileName, ast);

        // transform into QueryText for execution
        CommonTreeNodeStream treeStream = new CommonTreeNodeStream(ast);
        XQueryTreeWalker walker = new XQueryTreeWalker(treeStream);
        walker.setFilename(fileName);
        walker.unordered = !settings.isOrdered();
        walker.defaultCollation = settings.getDefaultCollation();
        walker.revalidationMode = settings.getRevalidationMode();
        walker.baseURI = settings.getBaseURI();
        // Several walker fields come from parser state rather than the settings, so the walker can
        // only be set up after parsing.
        walker.staticBaseUri = parser.staticBaseUri;
        walker.schemaTypes = new SchemaTypes(parser.typeNamespaces, staticContext.getSchemaRegistry(),
                settings.getSchemaLocations(), fileName);
        walker.constructionPreserve = parser.constructionPreserve;
        // The 2 bit of parserFlags turns on xpathOnly.
        walker.xpathOnly = ((parser.parserFlags & 2) != 0);
        walker.prologOptions = parser.prologOptions;
        walker.moduleImports = parser.getModuleImports();
        walker.declaredTypes = parser.declaredTypes;
        walker.options = parser.options;
        walker.xqueryVersion = settings.getXQueryVersion();
        walker.queryText = expression;
        try
        {
            return walker.transform();
        }
        catch(org.antlr.runtime.RecognitionException e)
        {
            // Walker failures are reported as internal errors with no token location, unlike parse
            // errors.
            throw new MinetraXQueryInternalException(new XQueryStackTraceElementImpl(fileName), e,
                    "internal error transforming the query: " + e.getMessage());
        }
    }

    /**
     * When the parsed root has type 0, the virtual declarations are spliced in front of its
     * children. Otherwise the parsed tree becomes the last child of the virtual root, which
     * becomes the new root.
     */
    private static XQueryAst attachVirtualRoot(XQueryAst ast, XQueryAst virtualRoot)
    {
        if(virtualRoot != null)
        {
            if(ast.getType() == 0)
            {
                ast.getChildren().addAll(0, virtualRoot.getChildren());
            }
            else
            {
                virtualRoot.addChild(ast);
                ast = virtualRoot;
            }
        }
        return ast;
    }

    /**
     * Builds a nil-rooted list with one node of type 61 per declared variable. Each node holds an
     * untyped node of type 22 and a node of type 63 carrying the name. prependChild reverses the
     * order, so variables a, b end up as b, a.
     */
    private static XQueryAst createVirtualVariables(QueryConfig.StaticXQuerySettings settings,
            XQueryAstAdaptor adaptor, XQueryParser parser)
    {
        final List<QName> variables = settings.getDeclaredVariables();
        if(variables.size() == 0)
            return null;
        final XQueryAst ast = (XQueryAst) adaptor.nil();
        for(QName varName : variables)
        {
            XQueryAst decl = (XQueryAst) adaptor.create(61, "virtual external var");
            decl.qname = varName;
            decl.leftOperand = parser.globalVariables.declareVariable(varName, false, true);
            XQueryAst itemType = (XQueryAst) adaptor.create(22, "virtual external var");
            itemType.markAsUntyped();
            decl.addChild(itemType);
            XQueryAst ext = (XQueryAst) adaptor.create(63, "virtual external var");
            decl.addChild(ext);
            ext.qname = varName;
            ast.prependChild(decl);
        }
        return ast;
    }

    private static void applySettings(StaticContext staticContext, QueryConfig.StaticXQuerySettings settings,
            XQueryParser parser)
    {
        for(Map.Entry<String, String> ns : settings.getNamespaces().entrySet())
        {
            parser.namespaceBindings.declare(ns.getKey(), ns.getValue());
        }
        for(Map.Entry<QName, String> setting : settings.getOptions().entrySet())
        {
            parser.options.setOption(setting.getKey(), setting.getValue());
        }
        for(QName name : settings.getDeclaredVariables())
        {
            parser.globalVariables.declareVariable(name, false, true);
        }
        for(Triple<QName, Integer, MinetraXQueryExtensionFunctionIf> fun : settings
                .getExtensionFunctions())
        {
            // Extension functions get parameter names from arg1 upward: an arity of 3 yields arg1,
            // arg2, arg3, and a parameter type array of length 3 whose entries are all null.
            LinkedHashSet<QName> argNames = new LinkedHashSet<QName>(4);
            int argc = fun.second.intValue();
            for(int i = 1; i < argc + 1; i++)
                argNames.add(new QName("arg" + i));
            UserFunctionDefinition ufunc = new UserFunctionDefinition(parser.currentLocation(), fun.first, argNames, false,
                    true, false);
            ufunc.setParamTypes(new SequenceType[argc]);
            parser.declareFunction(ufunc);
        }
        // Modules from the settings are only imported outside a module context
        if(!staticContext.isModuleContext())
        {
            for(Map.Entry<QName, String[]> module : settings.getModules().entrySet())
            {
                QName name = module.getKey();
                // Each module's QName also binds its local part as a prefix for its namespace URI
                // before the import.
                parser.namespaceBindings.declare(name.getLocalPart(), name.getNamespaceURI());
                parser.importModule(name.getNamespaceURI(), Arrays.asList(module.getValue()), parser.currentLocation());
            }
        }
    }

    /**
     * Runs the passes in a fixed sequence. The first three return nothing, while AstRewriter and
     * ExprHoister return the tree the next step must use.
     */
    public static XQueryAst optimize(String fileName, XQueryAst ast)
    {
        ExprComparator.rewrite(fileName, ast);
        TailRecursionMarker.markTailCalls(fileName, ast);
        AstAnnotator.annotate(ast);
        ast = AstRewriter.rewrite(ast);
        ast = ExprHoister.hoist(ast);
        return ast;
    }
}
