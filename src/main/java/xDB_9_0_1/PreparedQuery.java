/*
 * Holds a compiled query with its extension functions and security policy, so it can run
 * repeatedly against sessions or nodes. Built from text, it compiles once using a StaticContext
 * rooted at the given node. Every execute and executeOn call funnels into executeQuery.
 * executeQuery clears the timers map and calls QueryText.execute with an empty parameter map.
 * createQuery instead passes the same compiled text, functions and policy to a new QueryExecution.
 * The remaining accessors list the query's external functions, external variables and options.
 */
package xDB_9_0_1;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of a prepared XQuery.
 * 
 */
public class PreparedQuery implements MinetraPreparedQueryIf {

	/**
	 * The query.
	 */
	public final QueryText query;

    /**
     * Set from the config, from the constructor argument, or through setSecurityPolicy. It is
     * passed to every execution and to every QueryExecution created here.
     */
    public MinetraXQueryPolicyIf securityPolicy;

	/**
	 * External functions used by the query.
	 */
	public final HashMap<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions;

    /**
     * Filled by QueryText.execute. It is cleared at the start of each executeQuery, so it holds
     * only the most recent run's timers.
     */
    public HashMap<String, Profiler.Timer> timers = Maps.newHashMapWithExpectedSize(0);

	public PreparedQuery(String expr, MinetraSessionIf session, QueryConfig.StaticXQuerySettings settings) {
        // The session's database root becomes the static context node for compilation.
        this(expr, (StoredNode) session.getDatabase().getRoot(), settings);
	}

    public PreparedQuery(String expr, StoredNode contextnode, QueryConfig.StaticXQuerySettings config) {
        query = XQueryCompiler.compile(expr, new StaticContext(contextnode, config, false), config);
        securityPolicy = config.getSecurityPolicy();
        extensionFunctions = Maps.newHashMapWithExpectedSize(config.getExtensionFunctions().size());
        // Triples with a null function are skipped, and the arity in the second slot is ignored.
        // For duplicate names the first entry wins: (q,1,f1) then (q,2,f2) leaves q mapped to f1.
        for (Triple<QName, Integer, MinetraXQueryExtensionFunctionIf> fun : config.getExtensionFunctions()) {
            if (fun.third != null) {
				if (!extensionFunctions.containsKey(fun.first)) {
					extensionFunctions.put(fun.first, fun.third);
				}
            }
        }
    }

	public PreparedQuery(QueryText query, HashMap<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions, MinetraXQueryPolicyIf securityPolicy) {
		this.query = query;
        this.securityPolicy = securityPolicy;
		// The map is cloned shallowly, so later puts or removes on the caller's map do not change
		// this query, although the function objects are shared.
		this.extensionFunctions = copyFunctions(extensionFunctions);
	}

	public QueryExecution createQuery(MinetraSessionIf session) {
		return new QueryExecution((AbstractSession) session, query, extensionFunctions, securityPolicy);
	}

    public QueryExecution createQuery(MinetraNodeIf root) {
        return new QueryExecution(
                (AbstractSession) root.getSession(),
                root, query, extensionFunctions, securityPolicy);
    }

	public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session) {
		return execute(session, null);
	}

	public IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session, MinetraDocumentIf doc) {
		return executeQuery((AbstractSession) session, null, (StoredDocument) doc);
	}

	public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf root) {
		return executeOn(root, null);
	}

	public IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf contextitem, MinetraDocumentIf doc) {
        StoredNode root = (StoredNode) contextitem;
		return executeQuery(root.getSessionImpl(), root, (StoredDocument) doc);
	}

	public IterableIterator<? extends MinetraXQueryValueIf> executeQuery(
			AbstractSession session,
			StoredNode root,
			StoredDocument doc) {

        // The parameter map is empty, so no external variable gets a value through this path.
        Map<QName, List<?>> params = Collections.emptyMap();

        timers.clear();

		return query.execute(session, root, params, extensionFunctions, doc, securityPolicy, null, null, 0, null, timers,
                null, null, Collections.<QName, java.io.PrintWriter>emptyMap());
	}

	public List<QName> getExternalFunctionNames() {
		// Maps each external function definition to its name, in the order the query's iterator
		// supplies them.
		return Lists.newArrayList(Iterators.transform(query.getExternalFunctions(), new Function<UserFunctionDefinition, QName>() {
			@Override
			public QName apply(UserFunctionDefinition from) {
				return from.getName();
			}
		}));
	}

	public List<QName> getExternalVariableNames() {
		ArrayList<QName> list = new ArrayList<QName>();
		for (VariableDefinition var_pair : query.getVariables()) {
			NameEntry variable = var_pair.getVariable();
			// Only variables marked external are listed. Declared internal variables are left out.
			if (variable.isExternal()) {
				list.add(variable.getName());
			}
		}
		return list;
	}

	public synchronized void setSecurityPolicy(MinetraXQueryPolicyIf securityPolicy) {
		// A null argument installs DefaultMinetraXQueryPolicy(true), so this setter never leaves the
		// policy null.
		this.securityPolicy = securityPolicy != null ? securityPolicy : new DefaultMinetraXQueryPolicy(true);
	}

	public static HashMap<QName, MinetraXQueryExtensionFunctionIf> copyFunctions(HashMap<QName, MinetraXQueryExtensionFunctionIf> extensionFunctions) {
		return (HashMap<QName, MinetraXQueryExtensionFunctionIf>) extensionFunctions.clone();
	}

	public Map<QName, String> getOptions() {
		// The map is a read-only view, so later changes to the query's own options map still show
		// through it.
		return Collections.unmodifiableMap(query.getOptions());
	}

}
