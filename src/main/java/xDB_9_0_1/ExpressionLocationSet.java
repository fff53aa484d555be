package xDB_9_0_1;

/** ExpressionLocationSet, a nodeset holding the value ranges of the nodes returned by an expression
 * that is evaluated in the context of this nodeset.
 */
public class ExpressionLocationSet extends AbstractNodeSet {
	/** The expression */
	private Expression expression;

	/** The current node that we work on */
	private transient XmlNode currentNode;
	/** The nodeset backing this expressionlocationset */
	private transient AbstractNodeSet locationSet;

	/** Constructs a new ExpressionLocationSet with the given expression.
	 * @param expression The expression as location path of this nodelocationset
	 */
	public ExpressionLocationSet(Expression expression) throws QueryException {
		// Results come from the expression, so they are not kept in document order.
		ordered=false;
		this.expression = expression;
	}

	/**Returns the first node, according to the sort order in this ExpressionLocationSet
	 * @return The first node
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException {
		// The expression is re-evaluated on each call in the current context.
		expression.setContext(context,contextNode,contextPosition,contextNodeSet, rootNode);
		XPathValue result = expression.evaluate();
		AbstractNodeSet locationSet = result.getTypedValue();
		locationSet.setContext(context,contextNode,contextPosition,contextNodeSet, rootNode);
		XmlNode location = locationSet.getNodeForBoolean();
		NodeRange oldRange = null;
		// The scan visits every node and keeps the range that compareRanges reports as lower than
		// the one kept so far. Null comes back when the expression yields nothing.
		while (location != null) {
			NodeRange range = location.getValueRange();
			// check order. The first node will be the node with the lowest value range
			if (NodeComparator.compareRanges(range,oldRange) == -1) {
				oldRange = range;
			}
			location = locationSet.getLastNode();
		}
		return oldRange;
	}

	/** Start fetching nodes from this nodeset
	 * @return The first node that fits the criteria of this ExpressionLocationSet
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		// The backing set and the current node are kept in fields, so getLastNode can continue
		// from here. getLastNode must not be called before this method.
		cachedIndex = 0;
		expression.setContext(context,contextNode,contextPosition,contextNodeSet, rootNode);
		XPathValue result = expression.evaluate();
		locationSet = result.getTypedValue();
		locationSet.setContext(context,contextNode,contextPosition,contextNodeSet, rootNode);
		currentNode = locationSet.getNodeForBoolean();
		while (currentNode != null) {
			cachedNode = currentNode.getValueRange();

			// Nodes without a value range are skipped and not counted.
			if (cachedNode != null) {
                cachedIndex++;
				return cachedNode;
            }
			currentNode = locationSet.getLastNode();
		}
		cachedNode = null;
		return null;
	}

	/**Returns the next node, according to the sort order in this ExpressionLocationSet
	 * @return The next node
	 */
	@Override
	public XmlNode getLastNode() throws QueryException {
        currentNode = locationSet.getLastNode();
        while (currentNode != null) {
            cachedNode = currentNode.getValueRange();

            if (cachedNode != null) {
                cachedIndex++;
                return cachedNode;
            }
			currentNode = locationSet.getLastNode();
        }
        cachedNode = null;
        return null;
    }

    /** Returns the size of this ExpressionLocationSet
     * @return The size, as number of unique nodes in this ExpressionLocationSet
     */
	@Override
	public int getSize() throws QueryException {
        // -1 means the size has not been computed; once computed it is cached.
        if (size != -1) {
            return size;
        }
        // Counting runs on a fresh copy, so this set's own iteration state is untouched.
        // UniqueNodeSet drops duplicates from the count.
        ExpressionLocationSet mCopy = (ExpressionLocationSet) copyNodeSet();
        mCopy.setContext(context,contextNode,contextPosition,contextNodeSet, rootNode);
        UniqueNodeSet orderedUniqueNodeSet = new UniqueNodeSet(mCopy);
		orderedUniqueNodeSet.setContext(context,contextNode,contextPosition,contextNodeSet, rootNode);
		size = orderedUniqueNodeSet.getSize();
        return size;
	}

	/** Copies this nodeset so it can be used in thread safe situations.
	 * @return An internal copy of this nodeset which can be used concurrently
	 */
	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		// The copy shares the expression and starts with no iteration state.
		return new ExpressionLocationSet(expression);
	}
}
