package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * The dynamic state of one execution of a query, shared by all the contexts of that execution:
 * the session and context item, external values and functions, the declared variables, settings,
 * the documents read so far and the pending updates.
 */
public class QueryState implements Cloneable {

	private AbstractSession session;
	private StoredNode contextItem;
	private StoredDocument temporaryDocument;
	private final StoredDocument defaultDocument;
	private final Map<QName, List<?>> params;
	private final CachedVariableValue[] declaredVariables;
	private final List<UserFunctionDefinition> functions;
	private final Map<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions;
	private String baseURI;
	private final String defaultCollation;
	private final boolean preserveTypes;
	private final boolean preserveNamespace;
	private final MinetraXQueryPolicyIf securityPolicy;
	private final MinetraXQueryCompilerIf.XMLVersion xmlVersion;
	private final Executor executor;
	private final MinetraXQueryFilterIf documentFilter;
	private final int documentFilterSizeHint;
	private final MinetraXQueryExtensionFunctionIf highlighter;
	private final String queryText;
	private final Map<String, Profiler.Timer> timers;
	private final Map<Integer, String> options;
	private final PrintWriter debugWriter;
	private final Map<QName, PrintWriter> debugStreams;

	/** The moment the execution started; the current date and time of the query. */
	private final long startTime = System.currentTimeMillis();

	private NamespaceBindings.Scope scope;
	private final Map<URL, StoredDocument> documentsByUrl = Collections.synchronizedMap(new HashMap<URL, StoredDocument>());
	private final Map<String, XQueryContext> subContexts = Collections.synchronizedMap(new HashMap<String, XQueryContext>());
	private List<Modification> pendingUpdates = new ArrayList<Modification>();

	/** Time spent reading each variable, in nanoseconds, by variable number. */
	private final Map<Integer, Long> variableTimes = Collections.synchronizedMap(new HashMap<Integer, Long>());
	private Deque<long[]> runningVariableTimers = new ArrayDeque<long[]>();

	public QueryState(AbstractSession session, StoredNode contextItem, StoredDocument temporaryDocument, Map<QName, List<?>> params,
			CachedVariableValue[] declaredVariables, List<UserFunctionDefinition> functions,
			Map<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions, String baseURI, String defaultCollation,
			boolean preserveTypes, boolean preserveNamespace, MinetraXQueryPolicyIf securityPolicy,
			MinetraXQueryCompilerIf.XMLVersion xmlVersion, Executor executor, MinetraXQueryFilterIf documentFilter,
			int documentFilterSizeHint, MinetraXQueryExtensionFunctionIf highlighter, String queryText,
			Map<String, Profiler.Timer> timers, Map<Integer, String> options, PrintWriter debugWriter,
			Map<QName, PrintWriter> debugStreams) {
		this.session = session;
		this.contextItem = contextItem;
		this.temporaryDocument = temporaryDocument;
		this.defaultDocument = temporaryDocument;
		this.params = params;
		this.declaredVariables = declaredVariables;
		this.functions = functions;
		this.extensionFunctions = extensionFunctions;
		this.baseURI = baseURI;
		this.defaultCollation = defaultCollation;
		this.preserveTypes = preserveTypes;
		this.preserveNamespace = preserveNamespace;
		this.securityPolicy = securityPolicy;
		this.xmlVersion = xmlVersion;
		this.executor = executor;
		this.documentFilter = documentFilter;
		this.documentFilterSizeHint = documentFilterSizeHint;
		this.highlighter = highlighter;
		this.queryText = queryText;
		this.timers = timers;
		this.options = options;
		this.debugWriter = debugWriter;
		this.debugStreams = debugStreams;
	}

	/**
	 * A copy for running the same execution in another session, as the parallel evaluation of a
	 * path does. The context item is bound to the new session and the copy times its own
	 * variable reads; the rest is shared.
	 */
	public QueryState copyForSession(AbstractSession newSession) {
		try {
			QueryState copy = (QueryState) clone();
			copy.session = newSession;
			copy.runningVariableTimers = new ArrayDeque<long[]>();
			if (contextItem != null) {
				copy.contextItem = (StoredNode) contextItem.bindToSession(newSession);
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new MinetraXQueryInternalException("Cloning the query state failed");
		}
	}

	public AbstractSession getSession() {
		return session;
	}

	public StoredNode getDocumentContext() {
		return contextItem;
	}

	/** The document given for constructed nodes, or the one made for them so far; may be null. */
	public StoredDocument getCreationDocument() {
		return temporaryDocument;
	}

	/** The document given for the execution, which fn:doc(()) returns; null when none was given. */
	public StoredDocument getDefaultDocument() {
		return defaultDocument;
	}

	/** The document that receives constructed nodes: the one given, or else a temporary one. */
	public StoredDocument getTemporaryDocument() {
		if (temporaryDocument == null) {
			temporaryDocument = session.createTemporaryDocument();
		}
		return temporaryDocument;
	}

	/**
	 * The library of the context item: the item itself when it is a library or document, else
	 * the document that holds it; null without a context item.
	 */
	public LibraryNode getLibrary() {
		if (contextItem == null) {
			return null;
		}
		if (contextItem instanceof LibraryNode) {
			return (LibraryNode) contextItem;
		}
		return contextItem.getDocument();
	}

	/**
	 * The library against which relative library paths are resolved: the context library, the
	 * library that holds the context document, or else the root library of the database.
	 */
	public Library getNamespaceResolver() {
		LibraryNode library = getLibrary();
		if (library instanceof Library) {
			return (Library) library;
		}
		if (library != null && library.getOwnerLibrary() != null) {
			return library.getOwnerLibrary();
		}
		return session.getDatabase().getRoot();
	}

	/**
	 * The values given for an external variable, or null when none were given.
	 */
	public Iterator<?> getParamIterator(QName name) {
		if (params == null) {
			return null;
		}
		List<?> values = params.get(name);
		return values == null ? null : values.iterator();
	}

	public CachedVariableValue getDeclaredVariable(int n) {
		return declaredVariables[n];
	}

	public List<UserFunctionDefinition> getFunctions() {
		return functions;
	}

	public MinetraXQueryExtensionFunctionIf getExternalFunction(QName name) {
		return extensionFunctions == null ? null : extensionFunctions.get(name);
	}

	public MinetraXQueryExtensionFunctionIf getHighlighter() {
		return highlighter;
	}

	public String getBaseURI() {
		return baseURI;
	}

	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	/**
	 * The default collation: the named one, or the codepoint collation when none is named.
	 */
	public StringCollation getDefaultCollation() {
		if (defaultCollation == null
				|| "http://www.w3.org/2005/xpath-functions/collation/codepoint".equals(defaultCollation)) {
			return CodepointCollations.codepointCollation();
		}
		return CollationRegistry.getCollation(null, defaultCollation);
	}

	public boolean isPreserveTypes() {
		return preserveTypes;
	}

	public boolean isPreserveNamespace() {
		return preserveNamespace;
	}

	public MinetraXQueryPolicyIf getSecurityPolicy() {
		return securityPolicy;
	}

	public MinetraXQueryCompilerIf.XMLVersion getXmlVersion() {
		return xmlVersion;
	}

	public Executor getExecutor() {
		return executor;
	}

	public String getQueryText() {
		return queryText;
	}

	/**
	 * The value of an engine option, by option number; null when it is not set.
	 */
	public String getOption(int option) {
		return options == null ? null : options.get(option);
	}

	/**
	 * The stream named by a debug option, or the general debug writer when that option has no
	 * stream of its own.
	 */
	public PrintWriter getDebugStream(QName name) {
		if (debugStreams != null && name != null) {
			PrintWriter stream = debugStreams.get(name);
			if (stream != null) {
				return stream;
			}
		}
		return debugWriter;
	}

	/**
	 * A calendar at the moment the execution started, in the named timezone (or the default
	 * timezone), so that every call within one execution sees the same current time. A timezone
	 * may also be given as an offset such as -05:00.
	 */
	public GregorianCalendar getCalendar(String timeZone) {
		TimeZone zone = timeZone == null ? TimeZone.getDefault()
				: TimeZone.getTimeZone(timeZone.startsWith("+") || timeZone.startsWith("-") ? "GMT" + timeZone : timeZone);
		GregorianCalendar calendar = new GregorianCalendar(zone);
		calendar.setTimeInMillis(startTime);
		return calendar;
	}

	public NamespaceBindings.Scope getScope() {
		return scope;
	}

	public void setScope(NamespaceBindings.Scope scope) {
		this.scope = scope;
	}

	/**
	 * The documents read by URL in this execution, so that reading one twice gives one node.
	 */
	public Map<URL, StoredDocument> getDocumentsByUrl() {
		return documentsByUrl;
	}

	/**
	 * Registers the context in which the functions of the module with the namespace run.
	 */
	public void setNamespaceContext(String namespace, XQueryContext context) {
		subContexts.put(namespace, context);
	}

	public XQueryContext getSubContext(String namespace) {
		return subContexts.get(namespace);
	}

	// ---- document filter

	public boolean hasDocumentFilter() {
		return documentFilter != null;
	}

	public int getDocumentFilterSizeHint() {
		return documentFilterSizeHint;
	}

	/**
	 * The items that the document filter keeps; all of them without a filter.
	 */
	public <T extends MinetraXQueryFilterIf.Item> List<T> filterSequence(List<T> items) {
		if (documentFilter == null) {
			return items;
		}
		return documentFilter.filter(items, null);
	}

	// ---- pending updates

	public void addModification(Modification modification, XQueryStackTraceElementImpl info) {
		if (modification == null) {
			throw new MinetraXQueryInternalException(info, "No modification to add");
		}
		pendingUpdates.add(modification);
	}

	/**
	 * Takes the pending updates, leaving an empty list.
	 */
	public List<Modification> collectPendingUpdates() {
		List<Modification> collected = pendingUpdates;
		pendingUpdates = new ArrayList<Modification>();
		return collected;
	}

	/**
	 * Installs a new list of pending updates and returns the list it replaces.
	 */
	public List<Modification> swapPendingUpdates(List<Modification> newList) {
		List<Modification> old = pendingUpdates;
		pendingUpdates = newList == null ? new ArrayList<Modification>() : newList;
		return old;
	}

	// ---- timing

	public void addTimer(String label, Profiler.Timer timer) {
		if (timers != null) {
			timers.put(label, timer);
		}
	}

	/**
	 * Starts timing a read of the variable; reads of variables nest.
	 */
	public void startTimers(int variable) {
		if (timers != null) {
			runningVariableTimers.push(new long[] { variable, System.nanoTime() });
		}
	}

	/**
	 * Stops the innermost timing started for the variable and adds its time to the variable.
	 */
	public void stopTimers(int variable) {
		if (timers != null && !runningVariableTimers.isEmpty() && runningVariableTimers.peek()[0] == variable) {
			long[] running = runningVariableTimers.pop();
			long elapsed = System.nanoTime() - running[1];
			synchronized (variableTimes) {
				Long total = variableTimes.get(variable);
				variableTimes.put(variable, total == null ? elapsed : total + elapsed);
			}
		}
	}

	/**
	 * The time spent reading each variable, in nanoseconds, by variable number.
	 */
	public Map<Integer, Long> getVariableTimes() {
		return variableTimes;
	}
}
