/*
 * Builds the executable query from a parsed XQuery tree: a subclass implements translateRoot and
 * calls back into these helpers while it walks the tree. Shared state includes the variable slot
 * counter, the list of variable bindings, local and imported functions, and flags such as updating
 * that end up in the QueryText made by createQuery. createFunctionCall resolves a name and arity
 * in a fixed order: constructor casts, the built-in function table, function modules by namespace,
 * then user-defined functions, local before imported.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQueryTypeException;
import com.minetra.error.xquery.MinetraXQueryUnknownFunctionException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.tree.TreeNodeStream;
import org.antlr.runtime.tree.TreeParser;

public abstract class XQueryTreeTransformer extends TreeParser
{
    public Map<String, QueryText> queryModules;
    public Map<String, ItemFactory> functionModules;
    public OptionRegistry staticContext;
    public SchemaTypes functionTable;
    public boolean strictMode;
    public boolean orderedMode;
    public MinetraXQueryCompilerIf.RevalidationMode revalidationMode = MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_LAX;
    public String baseURI;
    public String moduleUri;
    public boolean hasStaticErrors;
    public boolean preserveOrder;
    public String defaultNamespace;
    public String defaultFunctionNamespace = "http://www.w3.org/2005/xpath-functions";
    /**
     * Next slot index to hand out in the current scope; maxVariableSlots keeps the highest value
     * it has reached.
     */
    public int variableCounter;
    public int maxVariableSlots;
    public ArrayList<VariableDefinition> variableBindings = new ArrayList<VariableDefinition>();
    public ArrayList<UserFunctionDefinition> localFunctions;
    private String fileName;
    public boolean updating;
    /**
     * When false, any updating function call fails with XUST0001 instead of setting updating.
     */
    public boolean allowUpdating = true;
    public MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    public String encoding;

    public XQueryTreeTransformer(final TreeNodeStream stream, final RecognizerSharedState state)
    {
        super(stream, state);
    }

    public QueryText translateModule() throws RecognitionException
    {
        // Bindings from imported modules go in first, so they precede the ones addVariableBinding
        // adds while translateRoot runs.
        if (queryModules != null)
        {
            for (final QueryText query : queryModules.values())
            {
                variableBindings.addAll(query.getVariableBindings());
            }
        }
        return translateRoot();
    }

    public void reportError(final RecognitionException arg0)
    {
        // Any tree recognition error becomes an internal exception instead of being recovered
        // from.
        throw new MinetraXQueryInternalException(null, arg0, "internal error transforming query tree");
    }

    public abstract QueryText translateRoot() throws RecognitionException;

    public QueryText createQuery(final AbstractFunction expr)
    {
        // Folds the current counter into the high-water mark first, so the last scope is counted
        // in the slot total passed to QueryText.
        if (variableCounter > maxVariableSlots)
        {
            maxVariableSlots = variableCounter;
        }
        return new QueryText(defaultNamespace, defaultFunctionNamespace, expr, maxVariableSlots, variableBindings,
                localFunctions, queryModules, baseURI, moduleUri, strictMode, orderedMode, staticContext, updating,
                revalidationMode, xmlVersion, encoding);
    }

    /**
     * Example: counter 5 with max 3 leaves max 5 and counter 0; counter 2 with max 5 leaves max 5
     * and counter 0.
     */
    public void resetVariableCounter()
    {
        if (variableCounter > maxVariableSlots)
        {
            maxVariableSlots = variableCounter;
        }
        variableCounter = 0;
    }

    public void assignVariableSlot(final NameEntry variable)
    {
        // Only variables with a positive count get a slot; others keep their index unchanged.
        if (variable != null && variable.count > 0)
        {
            variable.index = variableCounter++;
        }
    }

    public void setFilename(final String newName)
    {
        fileName = newName;
    }

    public String getFilename()
    {
        return fileName;
    }

    public AbstractFunction combineSequence(final List<AbstractFunction> exprList, final XQueryStackTraceElementImpl info)
    {
        final int size = exprList.size();
        // No expressions give an empty result, one is returned unwrapped, and two or more become a
        // SequenceExpr.
        switch (size) {
        case 0:
            return new EmptyResult(info);
        case 1:
            return exprList.get(0);
        default:
            return new SequenceExpr(info, exprList.toArray(new AbstractFunction[size]));
        }
    }

    public AbstractFunction createFunctionCall(final XQueryStackTraceElementImpl info, final QName name,
            final AbstractFunction[] args, final boolean tailCallable, final NamespaceBindings.Scope scope)
    {
        // An empty namespace URI is rejected with XPST0081 before any lookup.
        if (name.getNamespaceURI().length() == 0)
        {
            throw new MinetraXQueryErrorException(null, "XPST0081", "No namespace in scope for QName \"" + name + '"');
        }
        final int argc = args.length;
        if (AtomicValue.getTypeCode(name) == 333)
        {
            throw new MinetraXQueryTypeException(info, "XPST0017", "No constructor function exists for xs:NOTATION");
        }

        // A one-argument call whose name has a non-zero atomic type code or is a type known to
        // functionTable becomes a cast check on that argument.
        if (argc == 1 && (AtomicValue.getTypeCode(name) != 0 || functionTable.lookupType(name) != null))
        {
            return new CastChecker(info, name, scope, functionTable, args[0], true);
        }

        // Built-in functions are found by name and arity before modules and user functions, so
        // they win on a clash.
        final FunctionDefinition func = FunctionTable.getFunction(name, argc);
        if (func != null)
        {
            // Calling an updating function marks the whole query as updating, unless updates are
            // disallowed here.
            if (func.isUpdating())
            {
                if (allowUpdating)
                {
                    updating = true;
                }
                else
                {
                    throw new MinetraXQueryParseException(info, "XUST0001", "Updating function not allowed here");
                }
            }
            return new FunctionCall(info, func, scope, args);
        }
        final ItemFactory mod = functionModules.get(name.getNamespaceURI());
        if (mod != null)
        {
            // Module functions are chosen by local name and the static types of the arguments, not
            // by arity alone.
            final SequenceType[] st = new SequenceType[args.length];
            for (int i = 0; i < args.length; i++)
            {
                st[i] = args[i].getSignature();
            }
            final ModuleFunction function = mod.findFunction(info, name.getLocalPart(), st);
            if (function != null)
            {
                return new FunctionCall(info, function, scope, args);
            }
        }
        final FunctionLookupResult lookup = lookupFunction(name, argc);
        if (lookup == null)
        {
            throw new MinetraXQueryUnknownFunctionException(info, name + "/" + argc);
        }
        final UserFunctionDefinition ufunc = lookup.function;
        if (ufunc.isUpdating())
        {
            if (allowUpdating)
            {
                updating = true;
            }
            else
            {
                throw new MinetraXQueryParseException(info, "XUST0001", "Updating function not allowed here");
            }
        }
        // External user functions get their own call node, ahead of the tail-call choice.
        if (ufunc.isExternal())
        {
            return new ExternalFunctionCall(info, ufunc, args);
        }
        // Tail-callable positions get UserFunctionCall; both paths pass whether the function came
        // from an imported module.
        if (tailCallable)
        {
            return new UserFunctionCall(info, ufunc, args, FunctionLookupResult.isImported(lookup));
        }
        else
        {
            return new FunctionCall(info, ufunc, args, FunctionLookupResult.isImported(lookup));
        }
    }

    public UserFunctionDefinition findFunction(final QName name, final int argc)
    {
        final FunctionLookupResult functionLookup = lookupFunction(name, argc);
        if (functionLookup != null)
        {
            return functionLookup.function;
        }
        return null;
    }

    public FunctionLookupResult lookupFunction(final QName name, final int argc)
    {
        // Local functions are searched first, and within each list the first entry with matching
        // arity and name wins; localFunctions and queryModules must be non-null here.
        for (final UserFunctionDefinition ufunc : localFunctions)
        {
            if (ufunc.getArity() == argc && ufunc.getName().equals(name))
            {
                return new FunctionLookupResult(ufunc, false);
            }
        }

        // Imported functions are looked up only in the module registered for the name's namespace
        // URI.
        final QueryText module = queryModules.get(name.getNamespaceURI());
        if (module != null)
        {
            for (final UserFunctionDefinition ufunc : module.getFunctions())
            {
                if (ufunc.getArity() == argc && ufunc.getName().equals(name))
                {
                    return new FunctionLookupResult(ufunc, true);
                }
            }
        }
        return null;
    }

    public void assignVariableSlotAlways(final NameEntry variable)
    {
        // Unlike assignVariableSlot, this ignores count and needs a non-null variable.
        variable.index = variableCounter++;
    }

    public void enterVariable(final NameEntry variable)
    {
        // nothing to do
    }

    public void exitVariable(final NameEntry variable)
    {
        // nothing to do
    }

    public XQueryStackTraceElementImpl createInfo(final XQueryAst ast)
    {
        // The trace element carries the file name current at this call, so setFilename must come
        // first for the name to appear.
        return new XQueryStackTraceElementImpl(getFilename(), ast);
    }

    public XQueryStackTraceElementImpl createNamedInfo(final XQueryAst ast, final QName fnName)
    {
        return new XQueryStackTraceElementImpl(getFilename(), ast, fnName);
    }

    public void addVariableBinding(final NameEntry variable, final AbstractFunction expr, final int nVars)
    {
        variableBindings.add(new VariableDefinition(variable, expr, nVars));
    }

    /**
     * Pairs a found user function with whether it came from an imported module rather than from
     * localFunctions.
     */
    static final class FunctionLookupResult
    {
        public UserFunctionDefinition function;
        private boolean imported;

        private FunctionLookupResult(final UserFunctionDefinition ufunc, final boolean isImport)
        {
            function = ufunc;
            imported = isImport;
        }

        public static boolean isImported(final FunctionLookupResult result)
        {
            return result.imported;
        }
    }
}
