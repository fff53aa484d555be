/*
 * Gives the start point of each location in an expression's result as a node set. The expression
 * is evaluated against this set's context, and getNodeForBoolean and getLastNode walk the
 * converted locations in the order the inner set returns them. getFirstNode scans all of them to
 * pick one by document order. Locations of types 2 and 202 raise QueryException 19, and types not
 * handled in the switch pass through unchanged.
 */
package xDB_9_0_1;

/**
 * Maps each location from expr to its start point. Nodes of types 1 and 9 and text-like types 3,
 * 7 and 8 become a TextPosition at 0, and a range (302) gives its start position.
 */
public class StartLocations extends AbstractNodeSet {
    private Expression expr;

    /**
     * Set by getNodeForBoolean and read by getLastNode, so getNodeForBoolean must run first.
     */
    private transient AbstractNodeSet locationSet;

    public StartLocations(Expression expression) throws QueryException {
        this.ordered = false;
        this.expr = expression;
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        // Evaluates the expression again and scans a local set, leaving the locationSet field and
        // the cursor untouched.
        this.expr.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        XPathValue result = this.expr.evaluate();
        AbstractNodeSet locationSet = result.getTypedValue();
        locationSet.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        XmlNode location = locationSet.getNodeForBoolean();
        XmlNode oldLocation = null;
        for (; location != null; location = locationSet.getLastNode()) {
            switch (location.getNodeType()) {
            case 1:
            case 9:
            case 3:
            case 7:
            case 8:
                // Example: an element becomes TextPosition(element, 0).
                location = new TextPosition((StoredNode) location, 0);
                break;
            case 2:
            case 202:
                throw new QueryException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case 302:
                location = ((NodeRange) location).getStartPosition();
                break;
            }
            // Keeps the new location when compareDocumentOrder reports -1 against the one kept so
            // far; the kept location is returned once the whole set has been scanned.
            if (NodeComparator.compareDocumentOrder(location, oldLocation) == -1)
                oldLocation = location;
        }
        return oldLocation;
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // Restarts the cursor; the expression is evaluated anew each time, and the inner set is
        // given the same context before its first location is read.
        this.cachedIndex = 0;
        this.expr.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        XPathValue result = this.expr.evaluate();
        this.locationSet = result.getTypedValue();
        this.locationSet.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        this.cachedNode = this.locationSet.getNodeForBoolean();
        if (this.cachedNode != null) {
            switch (this.cachedNode.getNodeType()) {
            case 1:
            case 9:
            case 3:
            case 7:
            case 8:
                this.cachedNode = new TextPosition((StoredNode) this.cachedNode, 0);
                break;
            case 2:
            case 202:
                throw new QueryException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case 302:
                this.cachedNode = ((NodeRange) this.cachedNode).getStartPosition();
                break;
            }
            // cachedIndex counts the converted locations handed out since the last restart.
            this.cachedIndex++;
            return this.cachedNode;
        }
        this.cachedNode = null;
        return null;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // Steps the inner set forward and converts its next location the same way; null marks the
        // end.
        this.cachedNode = this.locationSet.getLastNode();
        if (this.cachedNode != null) {
            switch (this.cachedNode.getNodeType()) {
            case 1:
            case 9:
            case 3:
            case 7:
            case 8:
                this.cachedNode = new TextPosition((StoredNode) this.cachedNode, 0);
                break;
            case 2:
            case 202:
                throw new QueryException(19, "START POINT OF WRONG LOCATION TYPE REQUESTED");
            case 302:
                this.cachedNode = ((NodeRange) this.cachedNode).getStartPosition();
                break;
            }
            this.cachedIndex++;
            return this.cachedNode;
        }
        this.cachedNode = null;
        return null;
    }

    @Override
    public int getSize() throws QueryException {
        if (this.size != -1)
            return this.size;
        // Counts on a fresh copy wrapped in a UniqueNodeSet, so equal start points count once and
        // this set's cursor is left alone. The result is cached in size, where -1 means not yet
        // counted.
        StartLocations mCopy = (StartLocations) copyNodeSet();
        mCopy.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        UniqueNodeSet orderedUniqueNodeSet = new UniqueNodeSet(mCopy);
        orderedUniqueNodeSet.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
        this.size = orderedUniqueNodeSet.getSize();
        return this.size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new StartLocations(this.expr);
    }
}
