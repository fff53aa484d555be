package xDB_9_0_1;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.error.xquery.MinetraXQueryException;
import com.minetra.error.xquery.MinetraXQueryInternalException;
import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.error.xquery.MinetraXQueryUnsupportedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public abstract class XQueryBaseParser extends Parser {
	/**
	 * These local names start with '%', which XML names do not allow, so they cannot clash with
	 * variables declared in a query.
	 */
	public static final QName CONTEXT_VARIABLE = new QName("%$");
	public static final QName POSITION_VARIABLE = new QName("%position");
	public static final QName SIZE_VARIABLE = new QName("%size");
	
	/**
	 * Variable scope holding in-scope variables.
	 */
	public final VariableScopeStack globalVariables = new VariableScopeStack();
	
	/**
	 * Namespaces that are in scope at the current location.
	 */
	public final NamespaceBindings namespaceBindings = new NamespaceBindings();
	
	/**
	 * The static context used in the parser.
	 */
	public OptionRegistry staticContext = new OptionRegistry();
	
	/**
	 * The default namespace for functions.
	 */
	public String functionNamespace = "http://www.w3.org/2005/xpath-functions";
	
	/**
	 * Query has the <code>ordering mode ordered</code> property.
	 */
	public boolean ordered;
	
	/**
	 * Query has the <code>boundary-space preserve</code> property.
	 */
	public boolean preserveSpace;
	
	/**
	 * Query mandates schema validation of instances and input documents.
	 */
	public boolean schemaAware;
	
	/**
	 * Query strictly matches the requirements for being W3C
   	 * conformant.
   	 */
	public boolean strictMode;

	public boolean backwardsCompatible;
	
	/** true if the empty order has been defined in the prolog. */
	public boolean emptyOrderLeast;

	/** Indicates whether or not the query uses updates. */
	public boolean updating;

	/**
	 * Indicate whether the current module being parsed is a library
	 * module or the main module.
	 */
	public boolean inModule;
	
	/** flag for inheriting namespaces in node constructors */
	public boolean constructionStrip;
	
	/** limit on number of nested element constructors */
	public int maxNestingDepth = 6;
	
	/**
	 * Indicated whether the base uri has been declared.
	 */
	public boolean baseUriDeclared;

	/**
	 * Set of all declared namespaces.
	 */
	public Set<String> declaredNamespaces = Sets.<String>newHashSet();
	
	/**
	 * Flag to indicate that the main module contains
	 * updating exprs directly.
	 */
	public boolean hasUpdatingQuery;
	
	/**
   	 * Mapping from module namespaces to URI locations.
   	 * Each namespace can map to multiple locations. 
   	 */
	public HashMap<String, List<String>> moduleLocations = Maps.<String, List<String>>newHashMap();
	
	/**
	 * Mapping from module namespace to the imported module.
	 */
	public final HashMap<String,QueryText> importedModules = Maps.<String,QueryText>newHashMap();
	
	/**
   	 * List of user-defined functions.
   	 */
	public final ArrayList<UserFunctionDefinition> userFunctions = Lists.newArrayList();
	
	/**
	 * The static context used for resolving modules.
	 */
	public StaticContext moduleResolver;
	
	/**
   	 * Mapping from namespace to java module.
   	 */
	public final Map<String,ItemFactory> javaModules =
		Maps.<String,ItemFactory>newHashMap();
	
	private String filename;

	public XQueryBaseParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
   	 * Check whether the query is updating. A query is updating if either the
   	 * main module is updating or if one of the imported modules is updating.
   	 */
	public boolean isUpdating(){
		// One updating imported module makes the whole query updating.
		if (hasUpdatingQuery)
			return true;
		for (QueryText query : importedModules.values()){
			if (query.isUpdating())
				return true;
		}
		return false;
	}
	
	/**
	 * Lookup a stack trace element for the current location.
	 */
	public XQueryStackTraceElementImpl currentLocation(){
		CommonToken token = (CommonToken) input.LT(0);
		return locationOf(token);
	}
	
	public XQueryStackTraceElementImpl locationOf(CommonToken token){
		return new XQueryStackTraceElementImpl(getFilename(), token);
	}
	
	public XQueryStackTraceElementImpl locationOf(XQueryAst node){
		return locationOf(getFilename(), node);
	}
	
	public static XQueryStackTraceElementImpl locationOf(String filename, XQueryAst node){
		return new XQueryStackTraceElementImpl(filename, node);
	}

	/**
	 * Import the library module with the given namespace. The locations
   	 * argument is a list of URIs where the module may be found.
   	 * A Java module is imported if the namespace, or the only location,
   	 * starts with <code>java:</code>.
	 */
	public void importModule(String namespace, List<String> locations, XQueryStackTraceElementImpl info) {

		// custom imports of Java modules
		String className = null;
		// "java:" is five characters, so substring(5) leaves the class name, e.g. java:a.b.C gives
		// a.b.C. The namespace is tried first, and a location is used only when it is the only one
		// given.
		if(namespace.startsWith("java:")){
			className = namespace.substring(5);
		}else if(locations.size() == 1 && locations.get(0).startsWith("java:")){
			className = locations.get(0).substring(5);
		}
		if (className != null){
        	// The access policy is checked before the class is loaded, so a denied import loads
        	// nothing.
        	if (!moduleResolver.getAccessPolicy().allowMinetraJava(className))
                throw new MinetraXQuerySecurityException(info, "XQST0073", "Query not allowed to import Java module " + namespace);
			try{
                ItemFactory mod =
                    StaticContext.loadJavaModule(info, namespace, className, moduleResolver.getJavaContext());
                // Registering the module lets declareFunction detect clashes with its functions.
                javaModules.put(namespace, mod);

                // Declare variables.
                for (JavaField jvar : mod.getFields()) {
                    // Each field is declared twice, under its name and under its alias, and both
                    // entries point to the same field.
                    NameEntry var = globalVariables.declareImportedVariable(
                            new QName(namespace, jvar.getName()), false, true, true);
                    var.owner = jvar;
                    var = globalVariables.declareImportedVariable(
                            new QName(namespace, jvar.getAlias()), false, true, true);
                    var.owner = jvar;
                }
			}catch(MinetraXQueryException e){
				throw e;
			}
            // Java modules end here and never go through module resolution.
            return;
		}
		try{

            // Resolving the module changes the state of moduleResolver,
            // so it is saved before and restored afterwards.
            StaticContext.ModuleImport backup = moduleResolver.saveModuleImport();
            QueryText module = moduleResolver.resolveModule(namespace, locations, info);
            // raiseParseError always throws, so a module declaring another namespace is never
            // recorded.
            if (!namespace.equals(module.getNamespace()))
        		raiseParseError(info, "XQST0059", "module import with wrong namespace declared, was: "+namespace+" expected (from module): "+module.getNamespace());
            importedModules.put(namespace, module);

            // Import all variable definitions from the module to
            // the global scope.
            for (VariableDefinition varPair : module.getVariables()) {
                // Module variables are copied into the global scope so the importing query can
                // refer to them.
                globalVariables.cloneVariable(varPair.getVariable());
            }
            moduleResolver.restoreModuleImport(backup);
		}catch(MinetraXQueryException e){
    		// Errors are rethrown as parse errors that keep the W3C code and the original cause.
    		raiseParseErrorWithCause(info, e.getW3CCode(), e, "Error in imported module");
		}
    }
	
	/**
	 * Follows child 1 links to the end of the chain and adds child to the last node. Recursion
	 * depth equals the chain length.
	 */
	public void appendChild(XQueryAst to, XQueryAst child) {
		XQueryAst current = to.childAt(1);
		if (current == null) {
			to.addChild(child);
		} else {
			appendChild(current, child);
		}
	}
	
	/**
	 * Rewrites the ast corresponding to an order by clause, a for clause, and
	 * a return clause. The order by clause is moved into the tuple stream and
	 * let clauses whose variables the order by clause does not use are moved
	 * in front of the return clause.
	 * 
	 * @param forTree The ast corresponding to the for, let and/or where clauses
	 * @param orderTree The ast corresponding to the order by clause.
	 * @param returnTree The ast corresponding to the return clause.
	 * @return The rewritten tree.
	 */
	public XQueryAst rewriteOrderBy(XQueryAst forTree, XQueryAst orderTree, XQueryAst returnTree) {
		// Besides collecting bound variables, this appends a tuple binder if the chain has none.
		List<NameEntry> vars = collectOrderVars(forTree, (List<NameEntry>) null);
		List<NameEntry> orderVars = collectVarRefs(orderTree, (List<NameEntry>) null);
		// A let clause stays in place if the order by clause or any clause in the chain refers to
		// its variable.
		orderVars = collectVarRefs(forTree, orderVars);

		//intersection of bound and referenced variables.
		vars.retainAll(orderVars);
		
		XQueryAst unusedVars = removeUnusedVars(forTree, vars);
		
		// Must run after removeUnusedVars because it walks the chain that removal has shortened.
		XQueryAst tupleStreamRoot = moveOrderClause(orderTree, forTree, vars);
		
		// Binder variables are collected again because moving clauses changed what comes before
		// the order by clause.
		vars = collectOrderVars(tupleStreamRoot, (List<NameEntry>) null);
		orderTree.setBinderVars(vars);

		if (unusedVars!=null){
			appendChild(unusedVars, returnTree);
			orderTree.addChild(unusedVars);
		}else{
			orderTree.addChild(returnTree);	
		}
		
		// If no clause was skipped, the order by clause has become the root.
		if (tupleStreamRoot == forTree)
			return orderTree;
		
		return forTree;
	}	
	
	// Collects the variables bound by the clauses of the tuple stream and
	// adds a tuple binder at its end if there is none yet.
	private List<NameEntry> collectOrderVars(XQueryAst forClauses, List<NameEntry> vars) {
		if (vars == null)
			vars = new ArrayList<NameEntry>();
		switch (forClauses.getType()) {
			case 71:
			case 76:
			case 77:
				// Operands with count 0 are not collected.
				if (forClauses.leftOperand.count>0)	
					vars.add(forClauses.leftOperand);
				if ((forClauses.rightOperand != null)&&(forClauses.rightOperand.count>0))
					vars.add(forClauses.rightOperand);
				if ((forClauses.thirdOperand != null)&&(forClauses.thirdOperand.count>0))
					vars.add(forClauses.thirdOperand);
				break;
			case 78:
				break;

			// An existing binder ends the walk and receives the list gathered so far.
			case 24:
				forClauses.setBinderVars(vars);
				return vars;
			default:
				throw new MinetraXQueryInternalException(locationOf(forClauses),
						"malformed order by query tree");
		}
		XQueryAst rightChild = forClauses.childAt(1);
		if (rightChild!=null)
			return collectOrderVars(rightChild, vars);
		else {
			// The chain ended without a binder, so one is appended to the last clause.
			XQueryAst tupleBinder = new XQueryAst(forClauses,
					24,
					"tuple binder");
			tupleBinder.setBinderVars(vars);
			forClauses.addChild(tupleBinder);
		}
		return vars;
	}
	
	/**
	 * Removes let clauses whose variables are not in <code>usedVars</code>
	 * from the tree and returns them as a chain, or <code>null</code> if
	 * there are none.
	 */
	private XQueryAst removeUnusedVars(XQueryAst origTree, Collection<NameEntry> usedVars){
		// The walk stops at the tuple binder or at the end of the chain.
		if ((origTree==null)||(origTree.getType()==24)) return null;
		XQueryAst nextAST = origTree.childAt(1);

		if (origTree.getType()==71){
			boolean used = usedVars.contains(origTree.leftOperand) ||
			usedVars.contains(origTree.rightOperand) ||
			usedVars.contains(origTree.thirdOperand);
			// The clause is cloned, then overwritten in place by its successor so that the
			// parent's link stays valid. The recursion restarts on the same node because it now
			// holds the successor.
			if (!used){
				//remove unused variable.
				XQueryAst unusedAtt = origTree.cloneNode();
				//delete it from the tree:
				origTree.copyFrom(nextAST);
				//continue cleaning up.
				XQueryAst nextUnused = removeUnusedVars(origTree, usedVars);
				// Removed clauses are chained through child 1 in their original order.
				if (nextUnused==null){
					unusedAtt.deleteChild(1);
				}
				else{
					unusedAtt.setChild(1,nextUnused);
				}
				return unusedAtt;
			}
		}

		//continue cleaning up.
		XQueryAst unusedAtt = removeUnusedVars(nextAST, usedVars);

		return unusedAtt;
	}
	
	/**
	 * Find all variable refs in the given ast.
	 * 
	 * @param ast the ast to search. 
	 * @param vars list to store the found vars in.
	 * @return vars
	 */
	private List<NameEntry> collectVarRefs(XQueryAst ast, List<NameEntry> vars){
		if (vars==null) vars = new ArrayList<NameEntry>();
		// Nodes of this type hold their variable in leftOperand. The whole subtree is searched,
		// and a variable referenced twice is added twice.
		if (ast.getType() == 166){
			vars.add(ast.leftOperand);
		}
		for(XQueryAst child : ast){
			collectVarRefs(child, vars);
		}
		return vars;
	}
	
	/**
	 * Move the order by clause into the binding sequence. The order by
	 * clause is placed behind the leading for and where clauses.
	 * 
	 * @param orderBy The order by ast
	 * @param expr The current ast of the expr
	 * @param vars Variables used in the order by clause; variables bound by
	 * the skipped for clauses are removed from it.
	 * @return The first clause that follows the skipped clauses
	 */
	private XQueryAst moveOrderClause(XQueryAst orderBy, XQueryAst expr, Collection<NameEntry> vars){
		XQueryAst curr = expr;
		// expr trails one step behind curr. After the loop it is the last skipped clause, or the
		// start node if nothing was skipped.
		while((curr.getType() == 76)||
		      (curr.getType() == 78)){
			if (curr.getType() == 76)
				vars.remove(curr.leftOperand);
			expr = curr; 
			curr = expr.childAt(1);
		}
		// The order by clause takes the first unskipped clause as its first child, and the last
		// skipped clause is relinked to the order by clause.
		orderBy.prependChild(curr);
		if (expr != curr){
			expr.setChild(1,orderBy);
		}
		return curr;	
	}	

	/**
	 * Resolve a qualified name. Without a prefix, types 0 and 3 use the
	 * default namespace, type 2 the function namespace and other types
	 * no namespace.
	 *
	 * @param type The type of qname.
	 */
	public QName resolveQName(XQueryAst ast, int type){
		return resolveQName(ast.getCommonToken(),type);
	}

	public QName resolveQName(XQueryAst ast, String qname, int type){
		return resolveQName(ast.getCommonToken(),qname,type);
	}
	
	public QName resolveQName(CommonToken token, int type) {
		String qname = token.getText();
		return resolveQName(token, qname, type);
	}

	public QName resolveQName(CommonToken token, String qname, int type) {
		String prefix = null;
		String local;
		String uri;
		int colon = qname.indexOf(':');

		// An unprefixed '*' matches any namespace and local name.
		if (colon == -1) {
			
			//qname has no prefix
			
			if (qname.equals("*"))
				return new QName("*", "*");
			
			switch (type) {
				case 0: 
				case 3: uri = this.namespaceBindings.lookupNamespace(""); break;
				case 2: uri = this.functionNamespace; break;
				default: uri = null;
			}
			
		} else { 
			
			//qname has prefix
			
			prefix = qname.substring(0, colon);
			
			// A '*' prefix means any namespace. An empty URI from the lookup is reported as an
			// unbound prefix, XPST0081.
			if (prefix.equals("*")) {
				uri = "*";
			} else if ((uri = this.namespaceBindings.lookupNamespace(prefix)).length() == 0)
				throw new MinetraXQueryParseException(locationOf(token),"XPST0081","Unbound namespace prefix used in " + qname);
			
			local = qname.substring(colon + 1);
			
			return new QName(uri, local, prefix);
		}
		
		return new QName(uri, qname);
	}
	
	/**
	 * Register a user-defined function. Throws an error if a built-in,
	 * Java module or other user-defined function has the same name and
	 * number of arguments.
	 */
	public void declareFunction(UserFunctionDefinition function) {
		// Checked in order: built-ins, Java module functions in the same namespace, then earlier
		// user functions. The first clash throws XQST0034. The same name with another argument
		// count is allowed.
		QName name = function.getName();
		int argc = function.getArgumentCount();

		// Check for duplicate names with core functions
		if (FunctionTable.hasFunction(name, argc)) {
			throw new MinetraXQueryParseException(function.getLocation(), "XQST0034",
						"Duplicate function definition: there is more than one function with the name " +
						name + " and " + argc + " parameters (built-in library function and user defined)");
		}
		
		// Check for duplicate names with module functions.
		ItemFactory mod = javaModules.get(function.getName().getNamespaceURI());
		if (mod != null && mod.hasFunction(function.getName().getLocalPart(), argc)) {
			throw new MinetraXQueryParseException(function.getLocation(), "XQST0034",
					"Duplicate function definition: there is more than one function with the name " +
					name + " and " + argc + " parameters (Java module function and user defined)");
		}
		
		// Check for duplicate names with other user-defined functions.
		for (UserFunctionDefinition func : userFunctions)
			if (argc == func.getArgumentCount() && name.equals(func.getName()))
				throw new MinetraXQueryParseException(function.getLocation(), "XQST0034",
						"Duplicate function definition: there is more than one function with the name " +
						name + " and " + argc + " parameters (both user defined)");

		// Added only after all checks pass, so a rejected function leaves the list unchanged.
		userFunctions.add(function);
	}

	/**
	 * @return Returns the static context of the parser.
	 */
	public OptionRegistry getStaticContext() {
		return staticContext;
	}

    /**
     * These raise methods always throw and never return normally.
     */
    public void raiseErrorInfo(XQueryStackTraceElementImpl info, String code, String message){
		throw new MinetraXQueryErrorException(info, code, message);
    }

    public void raiseParseError(XQueryStackTraceElementImpl info, String code, String message){
		throw new MinetraXQueryParseException(info, code, message);
    }

    private void raiseParseErrorWithCause(XQueryStackTraceElementImpl info, String code, MinetraXQueryException cause, String message){
		throw new MinetraXQueryParseException(info, code, cause, message);
    }
    
    public void raiseUnsupported(XQueryStackTraceElementImpl info, String message){
		throw new MinetraXQueryUnsupportedException(info, message);
    }

    public void raiseUnsupportedWithCode(XQueryStackTraceElementImpl info, String w3cCode, String message){
		throw new MinetraXQueryUnsupportedException(info, w3cCode, message);
    }

    public Token tokenOf(RecognitionException re){
    	return re.token;
    }
    
	/**
	 * Every syntax error throws, so the first one aborts parsing. The token names come from
	 * TokenNames, not from the argument. Without a token an internal error is thrown instead of
	 * XPST0003.
	 */
	public void displayRecognitionError(String[] origTokenNames, RecognitionException ex) {
		CommonToken token = (CommonToken) tokenOf(ex);
		XQueryStackTraceElementImpl info = new XQueryStackTraceElementImpl(getFilename(), token);
		String msg = getErrorHeader(ex) + " " + getErrorMessage(ex, TokenNames.getTokenNames());
		
		if (token == null) {
			throw new MinetraXQueryInternalException(info, msg);
		}

		throw new MinetraXQueryParseException(info, "XPST0003", msg);
	}

	/**
	 * Check whether two nodes are the same. For variable reference nodes
	 * this means that their variable definitions are compared. Use this
	 * function with caution: For other expressions than variables references
	 * this function is neither sound or completely stable if the AST changes.
	 */
	public static boolean isSameNode(XQueryAst first, XQueryAst second) {
		if (first == second)
			return true;
		if (first == null || second == null)
			return false;
		if (first.getType() != second.getType())
			return false;
		switch (first.getType()) {
		case 29:
		case 35:
		case 141:
		case 173:
		case 179:
		case 180:
		case 186:
		case 188:
		case 191:
		case 194:
		case 195:
		case 206:
		case 207:
		case 208:
			return first.getText().equals(second.getText());
		// References match if they point to the same definition. Two %$ references also match when
		// their definitions differ, as long as both have one.
		case 166:
			if(first.leftOperand==second.leftOperand) return true;
			if((first.leftOperand==null)^(second.leftOperand==null)) return false;
			if(first.getText().equals("%$")&&second.getText().equals("%$")) return true;
			return false;
		case 33:
		case 140:
		case 150:
		case 197:
		case 199:
		case 203:
		case 210:
			if(first.qname==second.qname) return true;
			if((first.qname==null)^(second.qname==null))return false;
			return (first.qname.equals(second.qname));
		// Any other pair of the same type counts as the same node, whatever its children.
		default:
			return true;
		}
	}
}
