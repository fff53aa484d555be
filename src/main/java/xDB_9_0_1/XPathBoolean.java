/*
 * Wraps a boolean as an XPath value. It converts to a number and a string, refuses conversion to a
 * node set, and answers comparisons by double dispatch. A comparison called with a general
 * XPathValue is handed back to the argument, with this object typed as XPathBoolean, so the
 * argument's class picks the typed overload. The typed overloads then call the two-operand helpers
 * with the original left operand first. greaterOrEqual picks its overload by instanceof instead.
 */
package xDB_9_0_1;

/**
 * Boolean XPath value, the result of comparisons and of the boolean operators. Comparison calls
 * on an XPathValue are passed to the argument with this boolean as the operand, so the argument's
 * type picks the overload.
 */
public class XPathBoolean extends XPathValue {

    /**
     * Fixed at construction; every conversion and comparison reads only this field.
     */
    private final boolean value;

    public XPathBoolean(boolean value) throws QueryException {
        this.value = value;
    }

    @Override
    public short getType() {
        return 2;
    }

    @Override
    public boolean getBooleanValue() throws QueryException {
        return value;
    }

    @Override
    public AbstractNodeSet getTypedValue() throws QueryException {
        // Booleans never become node sets. Code 6 is not SYNTAX_ERROR, so XPointer.executeXPath
        // reports a boolean query result as an execution error.
        throw new QueryException(6, "INVALID CONVERSION TO NODESET TYPE");
    }

    /** true is 1 and false is 0. */
    @Override
    public double getNumberValue() throws QueryException {
        return booleanToNumber(value);
    }

    @Override
    public String getStringValue() throws QueryException {
        // Produces the lowercase words, so string(1 = 1) gives 'true'.
        return value ? "true" : "false";
    }

    @Override
    public boolean equalTo(XPathValue arg) throws QueryException {
        // Double dispatch: for a.equalTo(b) with a boolean, b.equalTo(a) runs, and b's class
        // selects its equalTo(XPathBoolean) overload. The other four comparisons below use the
        // same hand-back.
        return arg.equalTo(this);
    }

    @Override
    public boolean notEqualTo(XPathValue arg) throws QueryException {
        return arg.notEqualTo(this);
    }

    @Override
    public boolean lessThan(XPathValue arg) throws QueryException {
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
        // If the argument is none of the first three kinds, it is cast to StringValue.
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

    @Override
    public boolean equalTo(XPathBoolean arg) throws QueryException {
        // Here arg is the original left operand and this is the right one, so equalTo(arg, this)
        // keeps source order. For true = 1, XPathNumber's hand-back reaches this overload with arg
        // = true.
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
        // The same order rule holds for lessThan and the other typed overloads: arg first, since
        // it was the left operand before the hand-back.
        return lessThan(arg, this);
    }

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
