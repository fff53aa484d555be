/*
 * Bundles a query with the settings for running it: external variables, extension functions,
 * options, executor, document filter with size hint, highlighter, debug writers and the document
 * new nodes are created in. The setters only store values, and each execute, executeOn or
 * executeQuery call passes the current state to query.execute, so settings made before a run apply
 * to it. Variable values are kept as lists keyed by QName, with scalars wrapped as one-item lists.
 * The timers are cleared at the start of each run and read afterwards by getTimings.
 */
package xDB_9_0_1;

import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * Executes an XQuery within a session, optionally against a context node, with the variables,
 * extension functions, options and debug streams set on this object.
 */
public class QueryExecution extends PreparedQuery implements MinetraXQueryQueryIf {

    private final StoredNode contextNode;
    
    private final AbstractSession session;
    
    /**
     * Every value is a list. A QName built with a null URI has no namespace, so the one-name
     * overloads and isVariableSet(localname) share keys with calls that pass the no-namespace URI.
     */
    private final HashMap<QName, List<?>> variables = Maps.newHashMap();
    
    private Executor executor;
    
    private MinetraXQueryFilterIf documentFilter;

    private MinetraXQueryExtensionFunctionIf highlighter;
    
    private int sizeHint;

    private StoredDocument creationDocument;

    /* options is filled lazily */
    private final HashMap<Integer, String> options = Maps.newHashMapWithExpectedSize(0);

    private PrintWriter debugWriter;

    /**
     * One writer per QName; a later setDebugStream call with the same name replaces the writer.
     */
    private Map<QName, PrintWriter> debugWriters = new HashMap<QName, PrintWriter>();

    @Deprecated
    public QueryExecution(String query, StoredNode contextNode, MinetraXQueryParam[] parameters, StoredDocument creationDocument) {
        // Parameters are applied after the main constructor runs; a null array leaves no variables
        // set.
        this(query, contextNode, creationDocument, new QueryConfig.StaticXQuerySettings());
        if (parameters!=null) {
            for(MinetraXQueryParam param: parameters) {
                setVariable(param.getUri(), param.getLocalName(), param.getSequence());
            }
        }
    }

    public QueryExecution(StoredNode domNode, String query, MinetraXQueryPolicyIf policy) {
        // No creation document is given here; setCreationDocument can supply one before execute.
        this(query, domNode, null, new QueryConfig.StaticXQuerySettings(policy));
    }

    public QueryExecution(String query, StoredNode contextNode, StoredDocument resultDocument, QueryConfig.StaticXQuerySettings xQueryEvaluatorSettings) {
        super(query, contextNode, xQueryEvaluatorSettings);

        this.contextNode = contextNode;
        // contextNode must be non-null, because the session is taken from it.
        this.session = contextNode.getSession();
        this.creationDocument = resultDocument;
    }

    public QueryExecution(AbstractSession session, QueryText query, HashMap<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions, MinetraXQueryPolicyIf policy) {
        super(query, extensionFunctions, policy);
        // Without a context node, execute runs with a null context, and with a null creation
        // document unless setCreationDocument is called.
        this.contextNode = null;
        this.session = session;
    }

    public QueryExecution(AbstractSession session, MinetraNodeIf context, QueryText query, HashMap<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions, MinetraXQueryPolicyIf policy) {
        super(query, extensionFunctions, policy);
        this.contextNode = (StoredNode) context;
        this.session = session;
    }
    
    public IterableIterator<? extends MinetraXQueryValueIf> execute() {
        return executeQuery(session, contextNode, creationDocument);
    }

    @Override
    public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf node, MinetraDocumentIf creationDoc) {
        StoredNode domNode = (StoredNode) node;
        // The session comes from the given node, not from this object. The node must be a
        // StoredNode, and creationDoc a StoredDocument or null.
        return executeQuery(domNode.getSession(), domNode, (StoredDocument) creationDoc);
    }

    @Override
    public IterableIterator<? extends MinetraXQueryValueIf> executeQuery(AbstractSession queryContextSession, StoredNode contextNode, StoredDocument creationDoc) {
        // reset the timers
        timers.clear();
        // The variable, option and debug-writer maps are passed as they are, not copied at this
        // point.
        return query.execute(queryContextSession, contextNode, variables, extensionFunctions, creationDoc, this.securityPolicy, executor,
                documentFilter, sizeHint, highlighter, timers, options, debugWriter, debugWriters);
    }

    public void setCreationDocument(MinetraDocumentIf theDoc){
        this.creationDocument = (StoredDocument)theDoc;
    }    


    public MinetraSessionIf getSession() {
        return this.session;
    }

    public void setVariable(String localname, boolean value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String localname, double value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String localname, float value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String localname, int value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String localname, Iterator<?> sequence) {
        setVariable(null, localname, sequence);
    }

    public void setVariable(String localname, long value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String localname, Object value) {
        setVariable(null, localname, value);
    }

    public void setVariable(String localname, Object[] sequence) {
        setVariable(null, localname, sequence);
    }


    public void setVariable(String uri, String localname, boolean value) {
        setVariable(uri, localname, Boolean.valueOf(value));
    }

    public void setVariable(String uri, String localname, double value) {
        setVariable(uri, localname, Double.valueOf(value));
    }

    public void setVariable(String uri, String localname, float value) {
        setVariable(uri, localname, Float.valueOf(value));
    }

    public void setVariable(String uri, String localname, int value) {
        setVariable(uri, localname, Integer.valueOf(value));
    }

    public void setVariable(String uri, String localname, Iterator<?> sequence) {
        // Drains the iterator at once, so it is consumed and later changes to its source are not
        // seen; the collected list is wrapped read-only.
        List<Object> list = new ArrayList<Object>();
        while(sequence.hasNext()) {
            list.add(sequence.next());
        }
        variables.put(new QName(uri, localname), Collections.unmodifiableList(list));
    }

    public void setVariable(String uri, String localname, long value) {
        setVariable(uri, localname, Long.valueOf(value));
    }

    public void setVariable(String uri, String localname, Object value) {
        // Chooses by runtime type: an Object[] or an Iterator becomes a multi-item list, and
        // anything else, including a List or null, becomes a one-item list. For example, an
        // Integer[] of 1 and 2 gives two items, while a List of 1 and 2 gives one item.
        if(value instanceof Object[]) {
            setVariable(uri, localname, (Object[]) value);
        } else if(value instanceof Iterator<?>) {
            setVariable(uri, localname, (Iterator<?>) value);
        } else {
            variables.put(new QName(uri, localname), Collections.singletonList(value));
        }
    }

    public void setVariable(String uri, String localname, Object[] sequence) {
        // Arrays.asList is a view of the caller's array, so writes to the array after this call
        // show through in the variable.
        variables.put(new QName(uri, localname), Collections.unmodifiableList(Arrays.asList(sequence)));
    }

    public void setParallelExecution(Executor executor) {
        this.executor = executor;
    }

    public void setDocumentFilter(MinetraXQueryFilterIf filter, int sizeHint) {
        this.documentFilter = filter;
        // The size hint is stored together with the filter and passed with it on each run.
        this.sizeHint = sizeHint;
    }


    public void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter) {
        this.highlighter = highlighter;
    }

    public Map<String, Long> getTimings() {
        HashMap<String, Long> times = new HashMap<String, Long>(timers.size());
        // Copies each timer's current time into a new map, so the returned map does not change
        // when later runs reset the timers.
        for(Map.Entry<String, Profiler.Timer> entry : timers.entrySet()) {
            times.put(entry.getKey(), entry.getValue().getTime());
        }
        return times;
    }

    public boolean isVariableSet(String localname) {
        return variables.containsKey(new QName(null, localname));
    }

    public boolean isVariableSet(String uri, String localname) {
        return variables.containsKey(new QName(uri, localname));
    }

    public void setOption(QName name, String value) {
        Integer type = OptionRegistry.find(name);
        // Unknown option names are rejected here rather than at execution; a known option set
        // twice keeps the last value.
        if (type == null) {
            throw new IllegalArgumentException("unknown setting " + name);
        }
        options.put(type, value);
    }

    public void setDebugStream(PrintStream debug) {
        // Wraps the stream in a PrintWriter that flushes on println and encodes with the platform
        // default charset.
        setDebugStream(new PrintWriter(new OutputStreamWriter(debug), true));
    }

    public void setDebugStream(PrintWriter debug) {
        this.debugWriter = debug;
    }

    public void setDebugStream(QName name, PrintWriter debug) {
        debugWriters.put(name, debug);
    }

    
    public void setFunction(String localname, MinetraXQueryExtensionFunctionIf function) {
        // Registers the function under the XQuery local-functions namespace with prefix local.
        // QName equality ignores the prefix, so only the URI and the name matter for lookups.
        extensionFunctions.put(new QName("http://www.w3.org/2005/xquery-local-functions", localname, "local"), function);
    }

    public void setFunction(String uri, String localname, MinetraXQueryExtensionFunctionIf function) {
        extensionFunctions.put(new QName(uri, localname), function);
    }
    
    public boolean isFunctionSet(String localname) {
        // Looks the name up under XQUERY_LOCAL; the prefix plays no part in the match.
        return extensionFunctions.containsKey(new QName(XQUERY_LOCAL, localname));
    }
    
    public boolean isFunctionSet(String uri, String localname) {
        return extensionFunctions.containsKey(new QName(uri, localname));
    }


}
