package xDB_9_0_1;

/**
 * An expression union.
 */
public class ExpressionUnion extends AbstractNodeSet {
    
    /**
     * An object list of expressions.
     */
    private ObjectList expressions;
    
    /**
     * The iterator used to find the next result node.
     */
    private transient OperandEnumeration currentIterator;
    
    /**
     * The node list used to find the next result node.
     */
    private transient AbstractNodeSet currentNodeSet;
    
    
    /**
     * Creates a new expression union
     *
     * @param aList the object list of expressions
     */
    public ExpressionUnion(ObjectList aList) throws QueryException {
        expressions = aList;
        // Nodes are produced expression by expression, not merged into document order.
        ordered =  false;
    }
    

    /**
     * Performs a node set evaluation with an expression using the current context
     * values.
     *
     * @param evaluator an expression.
     *
     * @return the result of the node set evaluation.
     */

    public AbstractNodeSet evaluateWith(Expression evaluator)
    {
        // The evaluator gets this union's whole context, so the context must be set before
        // evaluation.
        evaluator.setContext(
                            context,
                            contextNode,
                            contextPosition,
                            contextNodeSet,
                            rootNode);

        return evaluator.evaluate().getTypedValue();
    }    
    
    
    /**
     * Returns the first node in document order over the node sets of all expressions.
     *
     * @return the first node.
     *
     * @exception QueryException if an error occurred during the evaluation.
     */
    
    @Override
    public XmlNode getFirstNode() throws QueryException
    {
       
            // minNode starts as null and is replaced whenever compareDocumentOrder(minNode,
            // candidate) returns 1.
            XmlNode minNode = null;
           	OperandEnumeration i;
       
            
            i = expressions.wrap();
          
            while( i.hasMoreElements() ) {
                
                // Each expression is evaluated afresh against the current context.
                AbstractNodeSet nodeSet = evaluateWith((Expression) i.nextElement());
                XmlNode nodePointer = nodeSet.getFirstNode();
            
               int documentOrder  = NodeComparator.compareDocumentOrder(minNode, nodePointer);
            
                 if ( documentOrder == 1 ) {
            
                        minNode = nodePointer;
                 }
                            
            }
            
        return minNode;

    }


    /**
     * Return the next candidate node found in the iterator.
     *
     */
    public XmlNode nextFromIterator(OperandEnumeration iterator) {
        // Expressions whose first node is null are skipped, and cachedIndex counts the nodes
        // returned since the last restart.
        while (iterator.hasMoreElements()) {
          Expression currentExpr = (Expression) iterator.nextElement();
          currentExpr.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
          // The set is kept so that getLastNode can continue through its remaining nodes.
          currentNodeSet = currentExpr.evaluate().getTypedValue();
          cachedNode = currentNodeSet.getNodeForBoolean();
          if (cachedNode != null) {
              cachedIndex++;
              return cachedNode;
          }
        }
        // All expressions are exhausted, so the cache is cleared and null is returned.
        cachedNode = null;
        return cachedNode;
    }


    /**
     * Restarts the iteration over the expression list and returns the first
     * node found.
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException
    {
        // Resetting the set, the count and the iterator lets the union be walked again from the
        // first expression.
        currentNodeSet = null;
        cachedIndex = 0;
        currentIterator = expressions.wrap();
        return nextFromIterator(currentIterator);
    }


    /**
     * Returns the next node, moving on to the following expressions when the
     * current node set is exhausted.
     *
     * @return the next node.
     *
     * @exception QueryException if an error occurred during the evaluation.
     */
    
    @Override
    public XmlNode getLastNode() throws QueryException {
        // Needs a prior getNodeForBoolean call, because currentNodeSet and currentIterator stay
        // null until then.
        cachedNode = currentNodeSet.getLastNode();
        if (cachedNode != null) {
            cachedIndex++;
            return cachedNode;
        }
        // When the current set is exhausted, iteration moves on to the next expression that yields
        // a node.
        return nextFromIterator(currentIterator);
    }
 

    /**
     * Gets the number of nodes in the node set.
     *
     * @return the number of nodes in this node set.
     */
    
    @Override
    public int getSize() throws QueryException
    {
        // -1 means the size has not been counted yet; once counted it is cached.
        if (size == -1) {
            // Counting works on a copy so the iteration state of this union is not disturbed.
            ExpressionUnion mCopy = (ExpressionUnion) copyNodeSet();
            mCopy.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            // The count is taken through a UniqueNodeSet over the copy, not from the raw
            // expression results.
            UniqueNodeSet orderedUniqueNodeSet = new UniqueNodeSet(mCopy);
            orderedUniqueNodeSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            size = orderedUniqueNodeSet.getSize();
        }
        return size;            
    }
    
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
      // The copy shares the expression list but has no context or iteration state, so callers must
      // set the context, as getSize does.
      return new ExpressionUnion(expressions);
    }
}
