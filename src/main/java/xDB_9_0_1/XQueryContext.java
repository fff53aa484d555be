/*
 * Carries the evaluation state of an XQuery. A QueryState holds what derived contexts share:
 * session, parameters, declared variables, functions, base URI, pending updates and timers. Each
 * context also has its own variable slots, scoring flag, pending order instruction and token
 * scope. Derived contexts are made with Object.clone, so each with* method copies shallowly and
 * replaces only the field it targets; everything else, evalState included, stays shared with the
 * source, except in withSession. The constructor creates one lazily evaluated CachedVariableValue
 * per declared variable and derives a base URI when none was given.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.io.PrintWriter;
import java.net.URL;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

public final class XQueryContext implements Cloneable 
{
    private QueryState evalState;
    
    /**
     * Slots for variables.
     */
    private Value[] variableBindings;
    
    private ExecStats pendingOrder;
    
    private boolean needScore;
       
    private TokenScope tokenSet;
    
    public XQueryContext(
        AbstractSession optSession,
        StoredNode optContextItem,
        Map<QName,List<?>> optParams,
        StoredDocument temporaryDoc,
        int numVariableSlots,
        List<UserFunctionDefinition> functions,
        Map<QName,MinetraXQueryExtensionFunctionIf> extensionFunctions, 
        List<VariableDefinition> vardefList, 
        String optBaseURI,
        String optDefaultCollation,
        boolean preserveTypes,
        boolean preserveNamespace,
        MinetraXQueryPolicyIf securityPolicy,
        MinetraXQueryCompilerIf.XMLVersion xmlVersion,
        Executor optExecutor,
        MinetraXQueryFilterIf optDocumentFilter,
        int filterSizeHint,
        MinetraXQueryExtensionFunctionIf optHighlighter,
        String queryText,
        Map<String,Profiler.Timer> timers,
        Map<Integer,String> minetraOptions,
        PrintWriter optDebugWriter,
        Map<QName,PrintWriter> debugStreamsByOption
    )
    {
        // The root token scope has no parent; withTokens chains child scopes onto it.
        this.tokenSet = new TokenScope(null);
        
        // All slots start null; setBinding fills each slot at most once.
        this.variableBindings = new Value[numVariableSlots];
        
        int numDeclaredVars = vardefList.size();
        CachedVariableValue[] declaredVars = new CachedVariableValue[numDeclaredVars];
        for ( int i = 0; i < numDeclaredVars; ++i ) {
            // Each declared variable is owned by this context. CachedVariableValue later evaluates
            // its expression in a clone made by withBindings with a fresh empty slot array, so
            // global variables never see local bindings.
            declaredVars[i] = new CachedVariableValue(vardefList.get(i), this);
        }
        
        this.evalState = new QueryState(
            optSession,
            optContextItem,
            temporaryDoc,
            optParams,
            declaredVars,
            functions,
            extensionFunctions,
            optBaseURI,
            optDefaultCollation,
            preserveTypes,
            preserveNamespace,
            securityPolicy,
            xmlVersion,
            optExecutor,
            optDocumentFilter,
            filterSizeHint,
            optHighlighter,
            queryText,
            timers,
            minetraOptions,
            optDebugWriter,
            debugStreamsByOption
        );

        // Fallback base URI: "/" when there is no library, the library's own full path when its
        // node type is 201, otherwise its owner library's full path, or "/" when it has no owner.
        if (this.evalState.getBaseURI() == null) { // no statically known base URI
            LibraryNode lib = getLibrary();
            if ( lib == null )
                this.evalState.setBaseURI("/");                
            else if (lib.getNodeType() == 201)
                this.evalState.setBaseURI(lib.getFullPath());
            else {
                AbstractNode node = lib.getOwnerLibrary();
                if (node == null) {
                    this.evalState.setBaseURI("/");
                } else {
                    this.evalState.setBaseURI(node.getFullPath()); // the full path of the owner library becomes the base URI
                }
            }
        }
    }

    /**
     * Creates a copy (<code>Object.clone</code>) of this context,
     * with a copy of the variable bindings array.
     */
    public XQueryContext copyBindings()
    {
        try {
            XQueryContext cloned = (XQueryContext)clone();
            // A fresh array, so setBinding on the copy leaves this context's slots untouched; the
            // Value objects themselves are shared.
            cloned.variableBindings = new Value[this.variableBindings.length];
            System.arraycopy(this.variableBindings, 0, cloned.variableBindings, 0, this.variableBindings.length);
            return cloned;
        } catch (CloneNotSupportedException csne) {
            throw new MinetraXQueryInternalException("Cloning XQueryContext failed");
        }
    }

    public XQueryContext withBindings(LazySequence[] newBindings)
    {
        try {
            XQueryContext newContext = (XQueryContext)clone();
            // The supplied array is installed as it is, so the caller's array and the new context
            // share the same slots.
            newContext.variableBindings = newBindings;
            return newContext;
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException("Cloning of an XQueryContext failed.");
        }
    }
    
    public XQueryContext withScoring(boolean needScore)
    {
        try {
            XQueryContext newContext = (XQueryContext)clone();
            // The bindings array and evalState stay shared with this context; only the scoring
            // flag differs.
            newContext.needScore = needScore;
            return newContext;
        } catch (CloneNotSupportedException e) {
            throw new MinetraXQueryInternalException("Cloning of an XQueryContext failed.");
        }
    }    
    
    public AbstractSession getSession() {
        return this.evalState.getSession();
    }

    public Iterator<?> getVariableValues(QName optName) {
        return this.evalState.getParamIterator(optName);
    }

    public LibraryNode getLibrary() {
        return this.evalState.getLibrary();
    }

    public Library getNamespaceResolver() {
        return this.evalState.getNamespaceResolver();
    }

    public StoredNode getDocumentContext() {
        return this.evalState.getDocumentContext();
    }
    
    /**
     * Gets the base URI for this context.
     */
    public String getBaseURI() {
        return this.evalState.getBaseURI();
    }
    
    public StoredDocument getCollationResolver() {
        return this.evalState.getTemporaryDocument();
    }

    public void setBinding(int n, Value value) {
        if ( n >= 0 ) {
            // Each slot may be assigned only once per bindings array, which is checked only when
            // assertions are enabled. A negative slot number is ignored.
            assert this.variableBindings[n]==null : this.variableBindings[n];
            this.variableBindings[n] = value;
        }
    }

    public Value getBinding(int n) {
        // There is no range check here: n must be below the slot count of this context's bindings
        // array.
        return this.variableBindings[n];
    }

    public CachedVariableValue getDeclaredVariable(int n) {
        return this.evalState.getDeclaredVariable(n);
    }

    public MinetraXQueryExtensionFunctionIf getExtensionFunction(QName name) {
        return this.evalState.getExternalFunction(name);
    }

    public void setScope(NamespaceBindings.Scope scope) {
        // Writes into the shared QueryState, so the new scope is visible to every context that
        // holds the same evalState.
        this.evalState.setScope(scope);
    }

    public NamespaceBindings.Scope getScope() {
        return this.evalState.getScope();
    }
    
    public QueryState getEvalState() {
        return this.evalState;
    }
    
    public GregorianCalendar getCalendar(String timeZone) {
        return this.evalState.getCalendar(timeZone);
    }    

    public Map<URL,StoredDocument> getDocumentsByUrl() {
        return this.evalState.getDocumentsByUrl();
    }
    
    public void setNamespaceContext(String ns, XQueryContext context) {
    	this.evalState.setNamespaceContext(ns, context);
    }
    
    public XQueryContext withNamespace(String ns) {
        return this.evalState.getSubContext(ns);
    }
    
    public List<Modification> applyModifications(List<Modification> newList) {
        return this.evalState.swapPendingUpdates(newList);
    }
    
    public void addModification(Modification modification, XQueryStackTraceElementImpl info) {
        this.evalState.addModification(modification, info);
    }
    
    public List<Modification> getModifications() {
		return this.evalState.collectPendingUpdates();
	}

    /**
     * Returns the pending order instruction and clears it.
     */
    public ExecStats takeOrderInstruction() {
        // Read-and-clear: a second call returns null until setOrderInstruction runs again. The
        // field belongs to each context, so clones made after setOrderInstruction carry the same
        // instruction.
        ExecStats retval = this.pendingOrder;
        this.pendingOrder = null;
        return retval;
    }
    
    public void setOrderInstruction(ExecStats orderInstruction) {
        this.pendingOrder = orderInstruction;
    }

    public void enterVariable(int varnum)
    {
		// enterVariable and exitVariable start and stop the timers kept in the shared state under
		// the same variable number.
		this.evalState.startTimers(varnum);
	}
    
	public void exitVariable(int varnum)
	{
		this.evalState.stopTimers(varnum);
	}
    
    public void addTimer(String label, Profiler.Timer timer) {
        this.evalState.addTimer(label, timer);
    }
    
    public boolean isTracing() {
        return this.evalState.isPreserveTypes();
    }
    
    public MinetraXQueryPolicyIf getSecurityPolicy() {
        return this.evalState.getSecurityPolicy();
    }


	public XQueryContext withSession(AbstractSession session) 
	{
        try {
            XQueryContext context = (XQueryContext)clone();
            // Unlike the other with* methods, this one detaches the state. evalState is copied for
            // the new session and every non-null binding is rebound to it, while empty slots stay
            // null.
            context.evalState = this.evalState.copyForSession(session);
            context.variableBindings = new Value[this.variableBindings.length];
            for ( int i = 0; i < this.variableBindings.length; ++i ) {
                if ( this.variableBindings[i] != null ) 
                    context.variableBindings[i] = this.variableBindings[i].withSession(session);
            }
            return context;
        } catch (CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
	}
	
	public boolean needsScore() {
		return this.needScore;
	}

    public Collection<String> getTokens() {
        return tokenSet.getTokens();
    }
    
    public void addToken(String token) {
        tokenSet.addToken(token);
    }
    
    public XQueryContext withTokens() {
        try {
            XQueryContext context = (XQueryContext)clone();
            // The new scope is created with this context's scope as its parent; other clones keep
            // pointing at the parent scope itself.
            context.tokenSet = new TokenScope(this.tokenSet);
            return context;
        } catch(CloneNotSupportedException e) {
            throw new MinetraException(2, e);
        }
    }
    
    public String getTypeName(int sType) {
        return this.evalState.getOption(sType);
    }
    
    public PrintWriter getDebugStream(QName name) {
        return this.evalState.getDebugStream(name);
    }
}
