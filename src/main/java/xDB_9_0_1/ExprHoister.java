package xDB_9_0_1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Moves context-independent subexpressions of a query tree into let clauses.
 */
public final class ExprHoister
{
	private final static QName highlightName = NamespaceBindings.createQName("highlight");

	/** Root of the tree being rewritten; replaced when an expression is hoisted above it. */
	private XQueryAst rootNode;
	/** Maps each declared variable to the AST that declares it, or to {@link #sentinelNode}. */
	private Map<NameEntry, XQueryAst> parentMap;
	/**
	 * Marks variables to whose declaration no expression may be hoisted. This node is only compared, never
	 * dereferenced.
	 */
	private final static XQueryAst sentinelNode = new XQueryAst(null, null);
	/** Name of the variables introduced for hoisted expressions. */
	private final static QName hoistedVarName = new QName("rewritten expression");
	/**
	 * Used by findDeepestVar.  Keeps track of variables local to a context-independent expression.
	 */
	private Set<NameEntry> localVars = new HashSet<NameEntry>();
	
	/**
	 * Hoists the context-independent subexpressions of {@code root} into let clauses. If {@code root} is a nil
	 * node, each of its children is rewritten separately and replaced by its result.
	 * @return the rewritten tree, which may have a new root
	 */
	public static XQueryAst hoist(XQueryAst root)
	{
		// One instance serves all children; rewriteRoot resets parentMap and rootNode for each
		// one.
		ExprHoister cis = new ExprHoister();
		if(root.isNil()){
			for(int i = 0; i < root.getChildCount(); ++i){
				XQueryAst newAST = cis.rewriteRoot(root.childAt(i));
				root.setChild(i, newAST);
			}
			return root;
		}else{
			return cis.rewriteRoot(root);
		}
	}

	private ExprHoister() {}
	
	private XQueryAst rewriteRoot(XQueryAst root)
	{
		//1. initialize in-scope-variables
		parentMap = new HashMap<NameEntry, XQueryAst>();
		rootNode = root; // make sure rootNode is set
		// The parameters of a 225 or 226 root are declared by the root itself.
		if (root.getType() == 225 || root.getType() == 226) {
			XQueryAst paramList = root.childAt(0);
			for(XQueryAst declaration:paramList){
				parentMap.put(declaration.leftOperand, root);
			}
			// findDeepestVar returns null for an expression without variables, so the null key
			// sends such an expression to the root. HashMap accepts a null key.
			parentMap.put(null, root);
		} else if (root.getType() == 61) {
			parentMap.put(null, root);
		}
		//2. recurse
		visit(root, 0, (ASTStack)null);
		//3. return
		return rootNode;
	}
	
	private void visit(XQueryAst current, int depth, ASTStack s)
	{
		if(s == null){
			s = new ASTStack(current);
		}else{
			s = s.push(current);
		}
		// Declarations of current are registered before its children are visited, so lookups in
		// the children find their declaring node and depth.
		registerDecls(current, depth, parentMap);
		int childIndex = 0;
		switch(current.getType()){
		 case 17:
		 case 71:
		 case 76:
		 case 86:
		 case 87:
		 case 102:
		 	// For these types the first child is visited but never bound itself; the loop below
		 	// then starts at index 1.
		 	visit(current.childAt(childIndex++), depth+1, s); //register, then skip first child
		 	//fall through to "default"
		 default:
			 for(; childIndex < current.getChildCount(); ++childIndex){
				XQueryAst child = current.childAt(childIndex);
			 	XQueryAst varAccess = null;
			 	// A path step inside a path is left alone; only the path as a whole may be bound.
			 	boolean pathPart = (current.getType() == 7 || current.getType() == 8) &&
			 					   (child.getType() == 7 || child.getType() == 8);
			 	if(	 !pathPart && !child.isLiteral() && 				              //but don't bind literals or path fragments
			 		 child.getType() != 166 && //and don't bind already-bound variables
			 		 isHoistableKind(child) && isContextFree(child) )
			 	{
			 		//find the appropriate parent for the new variable
			 		NameEntry deepestUsed = findDeepestVar(child);
			 		XQueryAst parentA = parentMap.get(deepestUsed);
			 		// For other root types parentA stays null here, and the let then wraps the
			 		// whole tree as the new root.
			 		if(parentA == null && (rootNode.getType() == 61 || rootNode.getType() == 225)){
			 			//no declaring parent found: hoist to the root
			 			parentA = rootNode;
			 		}
			 		// A sentinel parent means the deepest variable used is bound by a path node or
			 		// a binder, so the child stays in place. The child is also left in place
			 		// unless crossesScope finds that it was reached through a later child of a
			 		// repeating node.
			 		if(sentinelNode != parentA && crossesScope(parentA, s)){
			 			//bind the child to a variable
			 			varAccess = new XQueryAst(child, 166, "context independent expression");
			 			XQueryAst letExpr = null;
			 			//check if there's an equivalent in-scope $g* of this child
			 			for(XQueryAst ast:s){
			 				if(ast.getType() != 76){
			 					continue;
			 				}
			 				XQueryAst source = ast.childAt(0);
							if(ExprComparator.pathsEquivalent(child, source, null, null)){
				 				letExpr = ast;
		 						varAccess.leftOperand = letExpr.leftOperand;
				 				varAccess.leftOperand.count++;
				 				break;
			 				}
			 			}
			 			//replace child with varAccess
			 			current.setChild(childIndex, varAccess);
			 			if(varAccess.leftOperand == null){
				 			//go from for-var to the top of "current" flwor
				 			for(XQueryAst ast:s){
				 				if(ast == parentA){
				 					break;
				 				}
				 				if(ast.getType() != 167 && ast.getType() != 43){
				 					continue;
				 				}
				 				parentA = ast;
				 			}
			 			
				 			//build an expression for "let $g = child"
			 				letExpr = new XQueryAst(child, 76, "context independent expression");
			 				letExpr.leftOperand = new NameEntry(hoistedVarName, false, false);
		 					letExpr.nodeKind = 507;
		 					letExpr.cardinality = 1;
				 			letExpr.addChild(child);
				 			// Registering the new variable means that a later expression using it
				 			// is hoisted no higher than this let.
				 			parentMap.put(letExpr.leftOperand, letExpr);
			 				varAccess.leftOperand = letExpr.leftOperand;
			 				varAccess.leftOperand.count++;
			 				ASTStack tmp;
			 				if(parentA != null){
				 				//take parentA's lastChild and add as lastChild of let
			 					int lastChildIndex = parentA.getChildCount()-1;
			 					XQueryAst lastChild = parentA.childAt(lastChildIndex);
			 				
			 					// The let takes parentA's last child as its body. The child was
			 					// already replaced by the access, so it now appears only as the
			 					// let's first child.
			 					letExpr.addChild(lastChild);
			 					// Depth is one below parentA's variable, or 0; findDeepestVar
			 					// compares these depths. Example: a parentA variable at depth 2
			 					// gives the new variable depth 3.
			 					letExpr.leftOperand.depth = (parentA.leftOperand != null ? parentA.leftOperand.depth + 1 : 0);
			 					parentA.setChild(lastChildIndex, letExpr);
	 							
			 					//add to ASTStack at "parentA"
			 					s.insertAfter(parentA, letExpr);
			 				
			 					//stack for visiting the hoisted child: the let on top of parentA
			 					for(tmp = s; ASTStack.getNode(tmp) != parentA; tmp = ASTStack.getNext(tmp)){
			 					}
			 					tmp = tmp.push(letExpr);
			 				}else{
				 				//add "Let $g Return <Current-Expr>" as root
				 				letExpr.addChild(rootNode);
				 				rootNode = letExpr;
				 				letExpr.leftOperand.depth = 0;

				 				//add to ASTStack at "null"
				 				s.insertAfter(null, letExpr);
				 				
				 				//stack for visiting the hoisted child: the new root let
				 				tmp = new ASTStack(letExpr);
				 			}
				 			// The hoisted child is visited from its new position so that the
				 			// variables it declares are registered.
				 			visit(child, depth+1, tmp); //register all variable declarations
			 			}
					}else{
						visit(child, depth+1, s);
					}
			 	}else{
			 		visit(child, depth+1, s);
			 	}
			}
		}
	}
	
	/**
	 * Returns true if, on the way from the top of {@code s} down to {@code parentA}, one of the node types below
	 * is entered through a child other than its first one.
	 */
	private boolean crossesScope(XQueryAst parentA, ASTStack s)
	{
		XQueryAst last = null;
		// The walk goes from the visited node towards parentA, with last as the node just below
		// ast on that path. If parentA is null or not on the stack, the whole stack is walked.
		for(XQueryAst ast:s){
			if(ast == parentA){
				break;
			}
			switch(ast.getType()){
			  case 7:
			  case 8:
			  case 17:
			  case 71:
			  case 86:
			  case 87:
			  	// Entering through the first child does not count. Without any later-child entry
			  	// the result is false and nothing is hoisted.
			  	if(last != null && ast.childAt(0) != last){
			  		//entered through a later child
			  		return true;
			  	}
			}
			last = ast;
		}
		return false;
	}
	
	/**
	 * Find the variable used in {@code ast} that was declared most deeply. Ignores variables declared inside
	 * {@code ast} and internal variables.
	 * @return Could return null, if the expression doesn't mention any variables.
	 */
	private NameEntry findDeepestVar(XQueryAst ast)
	{
		// localVars is shared by all calls and must start empty for each expression.
		localVars.clear();
		return collectDeepestVar(ast, null, localVars);
	}
	
	private static NameEntry collectDeepestVar(XQueryAst ast, NameEntry current, Set<NameEntry> localVars)
	{
		switch(ast.getType()){
		  case 24:
		      for(NameEntry bvar:ast.getBinderVars()){
		    	  if(localVars.contains(bvar)){
		    		  continue;
		    	  }
		    	  // The strict comparison keeps the first variable found among variables of equal
		    	  // depth.
		    	  if(current == null || current.depth < bvar.depth){
		    		  current = bvar;
		    	  }
		      }
		      break;
		  case 166:
		  	NameEntry var = ast.leftOperand;
		  	if(!var.isDeclared && !localVars.contains(var)){
		  		if(current == null || current.depth < var.depth){
		  			current = var;
		  		}
		  	}
		  	break;
		  default:{
			  // Operands of any other node are recorded as local before its children are walked,
			  // so references to them inside are skipped.
			  if(ast.leftOperand != null)   localVars.add(ast.leftOperand);
			  if(ast.rightOperand != null)  localVars.add(ast.rightOperand);
			  if(ast.thirdOperand != null)  localVars.add(ast.thirdOperand);
			  if(ast.fourthOperand != null) localVars.add(ast.fourthOperand);
			  if(ast.fifthOperand != null)  localVars.add(ast.fifthOperand);
			}
		}
		for(XQueryAst child:ast){
			current = collectDeepestVar(child, current, localVars);
		}
		return current;
	}

	/**
	 * Returns true for the kinds of expressions that may be hoisted.
	 */
	private static boolean isHoistableKind(XQueryAst ast)
	{
		switch(ast.getType()){
		  case 7:
		  case 126:
		  case 127:
		  case 129:
		  case 130:
		  case 210:
		  	return true;
		  default:
		  	return false;
		}	
	}
	
	/**
	 * @return <code>false</code> if {@code ast} contains a constructor or a call to the highlight function,
	 * <code>true</code> otherwise.
	 */
	private static boolean isContextFree(XQueryAst ast)
	{
		if(ast.isConstructor()){
			return false;
		}
		if(ast.getType() == 210 && ast.qname.equals(highlightName)){
			return false;
		}
		//else, recurse
		for(XQueryAst child:ast){
			if(!isContextFree(child)){
				return false;
			}
		}
		return true;
	}
	
	private static void registerDecls(XQueryAst child, int depth, Map<NameEntry, XQueryAst> parentASTs)
	{
		if(child == null){
			return;
		}
		switch(child.getType()){
		  case 17:
		    // A variable already in the map keeps its first declaring node and depth.
		    if(child.leftOperand != null && !parentASTs.containsKey(child.leftOperand)){
		    	child.leftOperand.depth = depth;
		    	parentASTs.put(child.leftOperand, child);
		    }
		    if(child.rightOperand != null && !parentASTs.containsKey(child.rightOperand)){
		    	child.rightOperand.depth = depth;
		    	parentASTs.put(child.rightOperand, child);
		    }
		    if(child.thirdOperand != null && !parentASTs.containsKey(child.thirdOperand)){
		    	child.thirdOperand.depth = depth;
		    	parentASTs.put(child.thirdOperand, child);
		    }
		    if(child.fourthOperand != null && !parentASTs.containsKey(child.fourthOperand)){
		    	child.fourthOperand.depth = depth;
		    	parentASTs.put(child.fourthOperand, child);
		    }
		    if(child.fifthOperand != null && !parentASTs.containsKey(child.fifthOperand)){
		    	child.fifthOperand.depth = depth;
		    	parentASTs.put(child.fifthOperand, child);
		    }
		  	break;
		  case 71:{
		  	if(child.rightOperand != null && !parentASTs.containsKey(child.leftOperand)){
				child.rightOperand.depth = depth;
				parentASTs.put(child.rightOperand, child);
			}
		  	if(child.thirdOperand != null && !parentASTs.containsKey(child.leftOperand)){
				child.thirdOperand.depth = depth;
				parentASTs.put(child.thirdOperand, child);
			}
		  	//fall through
		  }
		  case 76:
		  case 86:
		  case 87:
		  case 102:
		  case 104:
		  	if(child.leftOperand != null && !parentASTs.containsKey(child.leftOperand)){
		  		child.leftOperand.depth = depth;
		  		parentASTs.put(child.leftOperand, child);
		  	}
		  	break;
		  case 7:
		  case 8:
		  	// Variables bound by path nodes map to the sentinel, so no expression using them is
		  	// hoisted.
		  	if(child.leftOperand != null && !parentASTs.containsKey(child.leftOperand)){
		  		child.leftOperand.depth = depth;
		  		parentASTs.put(child.leftOperand, sentinelNode);
		  	}
		    if(child.fourthOperand != null && !parentASTs.containsKey(child.fourthOperand)){
		    	child.fourthOperand.depth = depth;
		    	parentASTs.put(child.fourthOperand, sentinelNode);
		    }
		    if(child.fifthOperand != null && !parentASTs.containsKey(child.fifthOperand)){
		    	child.fifthOperand.depth = depth;
		    	parentASTs.put(child.fifthOperand, sentinelNode);
		    }
		  	break;
		  case 80:
		  	// Binder variables map to the sentinel unconditionally, replacing any earlier entry.
		  	for(NameEntry var:child.getBinderVars()){
		  		var.depth = depth;
				parentASTs.put(var, sentinelNode);
		  	}
		  	break;
		}
	}
	
	/**
	 * Linked stack of the ASTs from the node being visited up to the root.
	 */
	private static class ASTStack implements Iterable<XQueryAst>
	{
		private final XQueryAst node;
		private ASTStack next;
		
		/**
		 * Construct a new ASTStack singleton consisting of the single ASTNode {@code root}.
		 */
		public ASTStack(XQueryAst root){
			this.node = root;
		}

		/**
		 * Pushes "ast" onto the stack.
		 * @return a new {@code ASTStack} containing the new top item {@code ast}.
		 */
		public ASTStack push(XQueryAst ast)
		{
			// push leaves this stack unchanged and shares its tail, so a caller's stack stays
			// valid after a child pushes.
			ASTStack nstack = new ASTStack(ast);
			nstack.next = this;
			return nstack;
		}

		/**
		 * Returns an iterator from the top of the stack to its bottom.
		 */
		public Iterator<XQueryAst> iterator()
		{
			return new ASTStackIterator(this);
		}

		/** Return the entire stack, for debugging. */
		@Override
		public String toString()
		{
			// Prints from bottom to top, starting with "[".
			return (next!=null ? next.toString() : "[") + " " + XQueryCompiler.tokenName(node.getType());
		}
		
		/**
		 * Inserts "what" directly above the node "after". If "after" is not on the stack, "what" is added
		 * at the bottom of the stack.
		 * @return this {@code ASTStack}
		 */
		public ASTStack insertAfter(XQueryAst after, XQueryAst what)
		{
			// This changes links in place, so every stack sharing that tail sees the inserted
			// node.
			ASTStack last = this, curr = this;
			for(; curr != null; curr = curr.next){
				if(curr.node == after){
					//found, insert above it
					ASTStack nstack = curr.push(what);
					last.next = nstack;
					return this;
				}
				last = curr;
			}
			//not found, add to bottom
			//"last" is pointing at the old bottom of the stack
			ASTStack nstack = new ASTStack(what);
			last.next = nstack;
			return this;
		}
		
		/**
		 * Return this top of the stack.
		 */
		public static XQueryAst getNode(ASTStack stack)
		{
			return stack.node;
		}

		/**
		 * Return the tail of the stack.
		 */
		public static ASTStack getNext(ASTStack stack)
		{
			return stack.next;
		}

	}

	private final static class ASTStackIterator extends IterableIteratorBase<XQueryAst>
	{
		private ASTStack cursor;

		private ASTStackIterator(ASTStack s)
		{
			cursor = s;
		}

		public boolean hasNext()
		{
			return cursor != null;
		}

		public XQueryAst next()
		{
			// next() does not check hasNext(); past the end, getNode fails on the null cursor.
			XQueryAst ret = ASTStack.getNode(cursor);
			cursor = ASTStack.getNext(cursor);
			return ret;
		}		
	}
}
