package xDB_9_0_1;

import com.google.common.collect.Iterators;
import com.google.common.base.Predicate;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * A compiled query or library module: the expression of its body, its declared variables and
 * functions, the modules it imports and the static settings of its prolog. A main module is run
 * with {@link #execute}; a library module only lends its functions and variables to the queries
 * that import it.
 */
public final class QueryText {
    private final String defaultNamespace;
    private final String defaultFunctionNamespace;
    private final AbstractFunction expression;
    private final int variableSlots;
    private final ArrayList<VariableDefinition> variables;
    private final ArrayList<UserFunctionDefinition> functions;
    private final Map<String, QueryText> modules;
    private final String baseURI;
    private final String namespace;
    private final boolean strictMode;
    private final boolean ordered;
    private final OptionRegistry staticContext;
    private final boolean updating;
    private final MinetraXQueryCompilerIf.RevalidationMode revalidationMode;
    private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
    private final String encoding;
    private Map<QName, String> options = new LinkedHashMap<QName, String>();
    private String defaultCollation;
    private boolean constructionPreserve = true;
    private boolean copyNamespacesPreserve = true;
    private String source;

    public QueryText(String defaultNamespace, String defaultFunctionNamespace, AbstractFunction expression,
            int variableSlots, ArrayList<VariableDefinition> variables, ArrayList<UserFunctionDefinition> functions,
            Map<String, QueryText> modules, String baseURI, String namespace, boolean strictMode, boolean ordered,
            OptionRegistry staticContext, boolean updating, MinetraXQueryCompilerIf.RevalidationMode revalidationMode,
            MinetraXQueryCompilerIf.XMLVersion xmlVersion, String encoding) {
        this.defaultNamespace = defaultNamespace;
        this.defaultFunctionNamespace = defaultFunctionNamespace;
        this.expression = expression;
        this.variableSlots = variableSlots;
        this.variables = variables != null ? variables : new ArrayList<VariableDefinition>();
        this.functions = functions != null ? functions : new ArrayList<UserFunctionDefinition>();
        this.modules = modules != null ? modules : Collections.<String, QueryText>emptyMap();
        this.baseURI = baseURI;
        this.namespace = namespace;
        this.strictMode = strictMode;
        this.ordered = ordered;
        this.staticContext = staticContext;
        this.updating = updating;
        this.revalidationMode = revalidationMode != null ? revalidationMode
                : MinetraXQueryCompilerIf.RevalidationMode.REVALIDATE_LAX;
        this.xmlVersion = xmlVersion != null ? xmlVersion : MinetraXQueryCompilerIf.XMLVersion.XML10;
        this.encoding = encoding;
    }

    /**
     * The target namespace of a library module; null for a main module.
     */
    public String getNamespace() {
        return namespace;
    }

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    public String getDefaultFunctionNamespace() {
        return defaultFunctionNamespace;
    }

    public AbstractFunction getExpression() {
        return expression;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public boolean isStrictMode() {
        return strictMode;
    }

    public boolean isOrdered() {
        return ordered;
    }

    public OptionRegistry getStaticContext() {
        return staticContext;
    }

    public String getEncoding() {
        return encoding;
    }

    public MinetraXQueryCompilerIf.XMLVersion getXmlVersion() {
        return xmlVersion;
    }

    public boolean isUpdating() {
        return isUpdating(this, new HashSet<QueryText>());
    }

    private static boolean isUpdating(QueryText query, HashSet<QueryText> seen) {
        if (!seen.add(query)) {
            return false;
        }
        if (query.updating) {
            return true;
        }
        for (QueryText module : query.modules.values()) {
            if (isUpdating(module, seen)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The functions that the query declares, in declaration order.
     */
    public Iterable<UserFunctionDefinition> getFunctions() {
        return functions;
    }

    /**
     * The functions that the query declares external: the extension functions of its settings and
     * those declared external in its prolog.
     */
    public Iterator<UserFunctionDefinition> getExternalFunctions() {
        return Iterators.filter(functions.iterator(), new Predicate<UserFunctionDefinition>() {
            public boolean apply(UserFunctionDefinition function) {
                return function.isExternal();
            }
        });
    }

    /**
     * The variables declared in the prolog of this query or module.
     */
    public Iterable<VariableDefinition> getVariables() {
        return variables;
    }

    /**
     * The declared variables that a query importing this module takes over: its own, which come
     * after those of the modules that it imports in turn.
     */
    public Collection<? extends VariableDefinition> getVariableBindings() {
        return variables;
    }

    public Map<String, QueryText> getModules() {
        return modules;
    }

    /**
     * The options declared for the query (declare option, or set on the compiler).
     */
    public Map<QName, String> getOptions() {
        return options;
    }

    public void setOptions(Map<QName, String> options) {
        this.options = options != null ? options : new LinkedHashMap<QName, String>();
    }

    public String getDefaultCollation() {
        return defaultCollation;
    }

    public void setDefaultCollation(String defaultCollation) {
        this.defaultCollation = defaultCollation;
    }

    public void setConstructionPreserve(boolean preserve) {
        this.constructionPreserve = preserve;
    }

    public void setCopyNamespacesPreserve(boolean preserve) {
        this.copyNamespacesPreserve = preserve;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Runs the query. The session, context item, variable values, extension functions and the
     * document that receives constructed nodes are those of this run; any argument after the
     * policy may be null. For an updating query the whole result is computed first, then the
     * pending updates are applied.
     */
    public IterableIterator<? extends MinetraXQueryValueIf> execute(AbstractSession session, StoredNode contextItem,
            Map<QName, List<?>> params, Map<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions,
            StoredDocument creationDocument, MinetraXQueryPolicyIf securityPolicy, Executor executor,
            MinetraXQueryFilterIf documentFilter, int filterSizeHint, MinetraXQueryExtensionFunctionIf highlighter,
            Map<String, Profiler.Timer> timers, Map<Integer, String> engineOptions, PrintWriter debugWriter,
            Map<QName, PrintWriter> debugStreams) {
        if (expression == null) {
            throw new com.minetra.error.xquery.MinetraXQueryErrorException(null, "XPST0003",
                    "A library module cannot be executed");
        }
        if (isUpdating() && securityPolicy != null && !securityPolicy.allowUpdates()) {
            throw new com.minetra.error.xquery.MinetraXQuerySecurityException(new XQueryStackTraceElementImpl("query"),
                    "Query not allowed to update the database");
        }
        List<UserFunctionDefinition> allFunctions = new ArrayList<UserFunctionDefinition>(functions);
        collectModuleFunctions(this, allFunctions, new HashSet<QueryText>());
        XQueryContext context = new XQueryContext(session, contextItem,
                params != null ? params : Collections.<QName, List<?>>emptyMap(), creationDocument, variableSlots,
                allFunctions,
                extensionFunctions != null ? extensionFunctions
                        : Collections.<QName, MinetraXQueryExtensionFunctionIf>emptyMap(),
                variables, baseURI, defaultCollation, constructionPreserve, copyNamespacesPreserve, securityPolicy,
                xmlVersion, executor, documentFilter, filterSizeHint, highlighter, source, timers,
                engineOptions != null ? engineOptions : Collections.<Integer, String>emptyMap(), debugWriter,
                debugStreams != null ? debugStreams : Collections.<QName, PrintWriter>emptyMap());
        // Functions of imported modules run in the namespace context of their module; the modules
        // share this run's state, variables and slots.
        for (String moduleNamespace : modules.keySet()) {
            context.setNamespaceContext(moduleNamespace, context);
        }
        ResultSequence result = expression.evaluate(context, ordered);
        if (isUpdating()) {
            List<Item> items = new ArrayList<Item>();
            for (Item item = result.nextItem(); item != null; item = result.nextItem()) {
                items.add(item);
            }
            List<Modification> modifications = context.getModifications();
            if (modifications != null && !modifications.isEmpty()) {
                PendingUpdates.validate(new XQueryStackTraceElementImpl("query"), modifications, revalidationMode,
                        null);
            }
            return new ItemIterator(items.iterator());
        }
        return new ResultIterator(result);
    }

    private static void collectModuleFunctions(QueryText query, List<UserFunctionDefinition> into, HashSet<QueryText> seen) {
        for (QueryText module : query.modules.values()) {
            if (seen.add(module)) {
                into.addAll(module.functions);
                collectModuleFunctions(module, into, seen);
            }
        }
    }

    /**
     * The items of a result sequence, computed as they are read.
     */
    private static final class ResultIterator extends IterableIteratorBase<Item> {
        private final ResultSequence result;
        private Item next;
        private boolean done;

        ResultIterator(ResultSequence result) {
            this.result = result;
        }

        public boolean hasNext() {
            if (next == null && !done) {
                next = result.nextItem();
                done = next == null;
            }
            return next != null;
        }

        public Item next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Item item = next;
            next = null;
            return item;
        }
    }

    private static final class ItemIterator extends IterableIteratorBase<Item> {
        private final Iterator<Item> items;

        ItemIterator(Iterator<Item> items) {
            this.items = items;
        }

        public boolean hasNext() {
            return items.hasNext();
        }

        public Item next() {
            return items.next();
        }
    }
}
