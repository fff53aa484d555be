/*
 * Presents the nodes produced by an expression as ranges. Each result whose node type is neither
 * 301 nor 302 is wrapped in a NodeRange over the node, and those two types pass through unchanged.
 * getNodeForBoolean evaluates the expression with this set's context and keeps the result in
 * sourceSet, which getLastNode then steps through, so getNodeForBoolean must run first. getSize
 * counts through a UniqueNodeSet built over a fresh copy and stores the count in the inherited
 * size field.
 */
package xDB_9_0_1;

public class RangeNodeSet extends AbstractNodeSet {
    private Expression expression;
    /**
     * Assigned only by getNodeForBoolean and read by getLastNode; transient, so it is not
     * serialized.
     */
    private transient AbstractNodeSet sourceSet;

    public RangeNodeSet(Expression arg) throws DatabaseException {
        ordered = false;
        expression = arg;
    }

    /**
     * Evaluates its own location set, takes the first node with getNodeForBoolean and advances
     * with getLastNode, wrapping each node as a range. A node replaces the kept one only when
     * compareDocumentOrder(node, kept) returns -1; the kept node starts as null, so the first
     * comparison is made against null.
     */
    @Override
    public XmlNode getFirstNode() throws DatabaseException {
        expression.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathValue result = expression.evaluate();
        AbstractNodeSet locationSet = result.getTypedValue();
        locationSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XmlNode location = locationSet.getNodeForBoolean();
        XmlNode oldLocation = null;
        TextPosition startPoint;
        while (location != null) {
            // wrap other node types in a range over the node
            if (location.getNodeType() != 301 && location.getNodeType() != 302) {
                startPoint = new TextPosition((StoredNode) location, 0);
                TextPosition endPoint;
                // When the start position reads 0, the end is the string-value length, so a node
                // with string value 'abc' spans 0 to 3; otherwise the node's stored text length is
                // used.
                if (startPoint.getPosition() == 0)
                    endPoint = new TextPosition((StoredNode) location, location.getStringValue().length());
                else
                    endPoint = new TextPosition((StoredNode) location, ((StoredNode) location).getTextLength());
                location = new NodeRange(startPoint, endPoint);
            }

            if (NodeComparator.compareDocumentOrder(location, oldLocation) == -1) {
                oldLocation = location;
            }
            location = locationSet.getLastNode();
        }
        return oldLocation;
    }

    @Override
    public XmlNode getNodeForBoolean() throws DatabaseException {
        // Restarts iteration: resets the counter, evaluates the expression again and keeps its
        // result in sourceSet for later getLastNode calls.
        cachedIndex = 0;
        TextPosition startPoint;
        expression.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathValue result = expression.evaluate();
        sourceSet = result.getTypedValue();
        sourceSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        cachedNode = sourceSet.getNodeForBoolean();
        if (cachedNode != null) {
            if (cachedNode.getNodeType() != 301 && cachedNode.getNodeType() != 302) {
                startPoint = new TextPosition((StoredNode) cachedNode, 0);
                TextPosition endPoint;
                if (startPoint.getPosition() == 0)
                    endPoint = new TextPosition((StoredNode) cachedNode, cachedNode.getStringValue().length());
                else
                    endPoint = new TextPosition((StoredNode) cachedNode, ((StoredNode) cachedNode).getTextLength());
                cachedNode = new NodeRange(startPoint, endPoint);
            }
            // cachedIndex counts the nodes returned since the last restart.
            cachedIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return null;
    }

    @Override
    public XmlNode getLastNode() throws DatabaseException {
        TextPosition startPoint;

        // Requires getNodeForBoolean to have run, since sourceSet is assigned only there.
        cachedNode = sourceSet.getLastNode();
        if (cachedNode != null) {
            if (cachedNode.getNodeType() != 301 && cachedNode.getNodeType() != 302) {
                startPoint = new TextPosition((StoredNode) cachedNode, 0);
                TextPosition endPoint;
                if (startPoint.getPosition() == 0)
                    endPoint = new TextPosition((StoredNode) cachedNode, cachedNode.getStringValue().length());
                else
                    endPoint = new TextPosition((StoredNode) cachedNode, ((StoredNode) cachedNode).getTextLength());
                cachedNode = new NodeRange(startPoint, endPoint);
            }
            cachedIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return null;
    }

    @Override
    public int getSize() throws DatabaseException {
        // A size of -1 means the count has not been computed yet; any other value is returned as
        // stored.
        if (size != -1) {
            return size;
        }
        // Counting on a copy with the same context leaves this set's sourceSet, cachedNode and
        // cachedIndex untouched; the count itself comes from UniqueNodeSet.
        RangeNodeSet mCopy = (RangeNodeSet) copyNodeSet();
        mCopy.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        UniqueNodeSet orderedUniqueNodeSet = new UniqueNodeSet(mCopy);
        orderedUniqueNodeSet.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        size = orderedUniqueNodeSet.getSize();
        return size;

    }

    @Override
    public AbstractNodeSet copyNodeSet() throws DatabaseException {
        // The copy shares the expression but none of this set's iteration state.
        return new RangeNodeSet(expression);
    }
}
