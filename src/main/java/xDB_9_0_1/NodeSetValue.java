/*
 * Wraps an AbstractNodeSet as an XPath value whose boolean and string conversions delegate to the
 * set, the number being parsed from the string value. Comparisons use double dispatch: each
 * one-argument operator on XPathValue calls back into the other operand with this, and the typed
 * overloads then call the inherited two-operand helpers with the original left operand first.
 * getLocationSetValue removes duplicates from an unordered set before listing its locations in
 * document order.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;

/**
 * Node-set XPath value. It wraps the node set that an expression selects; the set is evaluated
 * lazily, whenever the value is converted or compared. As the result of a query it hands out the
 * selected locations in document order.
 */
public class NodeSetValue extends XPathValue implements MinetraQueryResultIf {

    /**
     * Kept unevaluated; each conversion or comparison asks the set again.
     */
    private final AbstractNodeSet nodeSet;

    public NodeSetValue(AbstractNodeSet nodeSet) throws QueryException {
        this.nodeSet = nodeSet;
    }

    @Override
    public short getType() {
        return 1;
    }

    /** A node set is true if it holds at least one node. */
    @Override
    public boolean getBooleanValue() throws QueryException {
        return nodeSet.getBooleanValue();
    }

    @Override
    public AbstractNodeSet getTypedValue() throws QueryException {
        return nodeSet;
    }

    /** The number value is that of the string value of the first node. */
    @Override
    public double getNumberValue() throws QueryException {
        return parseNumber(getStringValue());
    }

    @Override
    public String getStringValue() throws QueryException {
        return nodeSet.getStringValue();
    }

    /**
     * Returns the selected nodes, points and ranges in document order, without duplicates when
     * the set is unordered.
     */
    public MinetraLocationIteratorIf getLocationSetValue() {
        AbstractNodeSet set = nodeSet;
        // An unordered set may hold a node twice, so it is wrapped in a UniqueNodeSet. The
        // original set's context, context node, position, context node set and root are copied
        // onto the wrapper so that it is evaluated the same way as the set it stands for.
        if (!set.isOrdered()) {
            set = new UniqueNodeSet(set);
            set.setContext(nodeSet.context, nodeSet.contextNode, nodeSet.contextPosition, nodeSet.contextNodeSet,
                    nodeSet.rootNode);
        }
        return ListNodeSet.of(set).toLocationIterator();
    }

    @Override
    public boolean equalTo(XPathValue arg) throws QueryException {
        // Because this has static type NodeSetValue, Java overload resolution picks arg's
        // equalTo(NodeSetValue). For example, with a number arg, XPathNumber.equalTo(NodeSetValue)
        // runs, so both operand kinds choose the rule.
        return arg.equalTo(this);
    }

    @Override
    public boolean notEqualTo(XPathValue arg) throws QueryException {
        return arg.notEqualTo(this);
    }

    @Override
    public boolean lessThan(XPathValue arg) throws QueryException {
        // The operator keeps its direction. In A.lessThan(B), B.lessThan(A) runs, and its typed
        // overload calls lessThan(A, B), so the test is still A < B.
        return arg.lessThan(this);
    }

    @Override
    public boolean lessOrEqual(XPathValue arg) throws QueryException {
        return arg.lessOrEqual(this);
    }

    @Override
    public boolean greaterThan(XPathValue arg) throws QueryException {
        return arg.greaterThan(this);
    }

    /**
     * The right operand's kind picks the ordering rule of ValueBase.
     */
    @Override
    public boolean greaterOrEqual(XPathValue arg) throws QueryException {
        // There is no callback here; this goes first as the left operand. Any arg that is not a
        // boolean, node set or number is cast to StringValue.
        if (arg instanceof XPathBoolean) {
            return greaterOrEqual(this, (XPathBoolean) arg);
        } else if (arg instanceof NodeSetValue) {
            return greaterOrEqual(this, (NodeSetValue) arg);
        } else if (arg instanceof XPathNumber) {
            return greaterOrEqual(this, (XPathNumber) arg);
        } else {
            return greaterOrEqual(this, (StringValue) arg);
        }
    }

    /**
     * In every typed overload below, arg is the left operand of the original comparison and this
     * is the right. That is why arg is passed first to the two-operand helper.
     */
    @Override
    public boolean equalTo(XPathBoolean arg) throws QueryException {
        return equalTo(arg, this);
    }

    @Override
    public boolean equalTo(NodeSetValue arg) throws QueryException {
        return equalTo(arg, this);
    }

    @Override
    public boolean equalTo(XPathNumber arg) throws QueryException {
        return equalTo(arg, this);
    }

    @Override
    public boolean equalTo(StringValue arg) throws QueryException {
        return equalTo(arg, this);
    }

    @Override
    public boolean notEqualTo(XPathBoolean arg) throws QueryException {
        return notEqualTo(arg, this);
    }

    @Override
    public boolean notEqualTo(NodeSetValue arg) throws QueryException {
        return notEqualTo(arg, this);
    }

    @Override
    public boolean notEqualTo(XPathNumber arg) throws QueryException {
        return notEqualTo(arg, this);
    }

    @Override
    public boolean notEqualTo(StringValue arg) throws QueryException {
        return notEqualTo(arg, this);
    }

    @Override
    public boolean lessThan(XPathBoolean arg) throws QueryException {
        return lessThan(arg, this);
    }

    /**
     * With two node sets A and B, A.lessThan(B) reaches here as B.lessThan(A) and calls
     * lessThan(A, B).
     */
    @Override
    public boolean lessThan(NodeSetValue arg) throws QueryException {
        return lessThan(arg, this);
    }

    @Override
    public boolean lessThan(XPathNumber arg) throws QueryException {
        return lessThan(arg, this);
    }

    @Override
    public boolean lessThan(StringValue arg) throws QueryException {
        return lessThan(arg, this);
    }

    @Override
    public boolean lessOrEqual(XPathBoolean arg) throws QueryException {
        return lessOrEqual(arg, this);
    }

    @Override
    public boolean lessOrEqual(NodeSetValue arg) throws QueryException {
        return lessOrEqual(arg, this);
    }

    @Override
    public boolean lessOrEqual(XPathNumber arg) throws QueryException {
        return lessOrEqual(arg, this);
    }

    @Override
    public boolean lessOrEqual(StringValue arg) throws QueryException {
        return lessOrEqual(arg, this);
    }

    @Override
    public boolean greaterThan(XPathBoolean arg) throws QueryException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThan(NodeSetValue arg) throws QueryException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThan(XPathNumber arg) throws QueryException {
        return greaterThan(arg, this);
    }

    @Override
    public boolean greaterThan(StringValue arg) throws QueryException {
        return greaterThan(arg, this);
    }
}
