package xDB_9_0_1;

// returns the set of nodes (in ascending docnumber order) from the input list
// for which the predicate is satisfied

public class PredicateNodeSet extends AbstractNodeSet {
    private Expression predicate;
    private AbstractNodeSet input;

    /**
     * Constructs a new PredicateNodeSet from the given input
     * The new nodeset can be traversed in document order
     * The order of the input set is not relevant
     */
    public PredicateNodeSet(Expression predicate, AbstractNodeSet input) throws DatabaseException {
        this.predicate = predicate;
        // An unordered input is wrapped in a UniqueNodeSet so that traversal follows document
        // order. The positional test below compares against input.getIndex(), which depends on
        // that order.
        if (!input.isOrdered()) {
            this.input = new UniqueNodeSet(input);
        } else {
            this.input = input;
        }
    }

    @Override
    public XmlNode getFirstNode() throws DatabaseException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws DatabaseException {
        // Restarting the traversal also restarts the count of matches returned.
        cachedIndex = 0;
        // The input gets this set's context before each restart so the predicate sees the same
        // bindings.
        input.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        cachedNode = input.getNodeForBoolean();
        while (cachedNode != null) {
            predicate.setContext(context, cachedNode, input.getIndex(), input, rootNode);
            XPathValue result = predicate.evaluate();
            boolean bVal = false;
            // A result of type 4 is treated as a position. The node matches only when the input's
            // current index equals the number exactly, so 2.9 selects no node. Any other
            // result type is used as a boolean.
            if (result.getType() == 4) {
                // if int (positional filter) compare to index
                if (input.getIndex() == result.getNumberValue()) {
                    bVal = true;
                }
            } else {
                // if boolean result
                bVal = result.getBooleanValue();
            }

            if (bVal) {
                cachedIndex++;
                return cachedNode;
            } else {
                // getLastNode() on the input is the step used to move to the next input node. The
                // loop ends when it returns null.
                cachedNode = input.getLastNode();
            }
        }
        // Null here means no remaining input node satisfies the predicate.
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws DatabaseException {
        cachedNode = input.getLastNode();
        while (cachedNode != null) {
            predicate.setContext(context, cachedNode, input.getIndex(), input, rootNode);
            XPathValue result = predicate.evaluate();
            boolean bVal = false;
            if (result.getType() == 4) {
                // if int (positional filter) compare to index
                if (input.getIndex() == result.getNumberValue()) {
                    bVal = true;
                }
            } else {
                // if boolean result
                bVal = result.getBooleanValue();
            }

            if (bVal) {
                cachedIndex++;
                return cachedNode;
            } else {
                cachedNode = input.getLastNode();
            }
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws DatabaseException {
        // A size of -1 means not yet counted. Once counted, the value is reused.
        if (size != -1) {
            return size;
        }
        // Counting runs on a copy so the traversal position of the input is left untouched.
        AbstractNodeSet nodeSetCopy = input.copyNodeSet();
        nodeSetCopy.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        if (!nodeSetCopy.isOrdered()) {
            nodeSetCopy = new UniqueNodeSet(nodeSetCopy);
            nodeSetCopy.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        }
        size = 0;
        for (XmlNode cNode = nodeSetCopy.getNodeForBoolean(); cNode != null; cNode = nodeSetCopy.getLastNode()) {
            predicate.setContext(context, cNode, nodeSetCopy.getIndex(), nodeSetCopy, rootNode);
            XPathValue result = predicate.evaluate();
            boolean bVal = false;
            
            if (result.getType() == 4) {
                // if number (positional filter) compare to index
                if (nodeSetCopy.getIndex() == result.getNumberValue()) {
                    bVal = true;
                }
            } else {
                // if boolean result
                bVal = result.getBooleanValue();
            }

            if (bVal) {
                size++;
            }
        }
        return size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws DatabaseException {
        return new PredicateNodeSet(predicate, input.copyNodeSet());
    }
}
