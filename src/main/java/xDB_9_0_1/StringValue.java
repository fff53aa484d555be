/*
 * Wraps a Java string as an XPath string value, storing null as an empty string. Conversions
 * follow XPath rules: a non-empty string is true, a number that fails to parse or comes out
 * infinite becomes NaN, and conversion to a node set always throws. Comparisons use double
 * dispatch. The XPathValue overloads send the call back to the other operand with this typed as
 * StringValue, and the typed overloads hand both operands to inherited two-argument helpers.
 */
package xDB_9_0_1;

/**
 * This class implements the types returned by a string converter expression. It represents the
 * XPath string type.
 */
public
class StringValue extends XPathValue {

    private String value;


    /**
     * Constructs a new StringValue object
     * @param aString the String containing the string value of this object
     */
    public StringValue(String aString) throws QueryException {
        // Null input is stored as an empty string, so value is never null after construction.
        if (aString != null) {
            value = aString;
        } else {
            value = "";
        }
    }


    @Override
    public short getType() {
        return 3;
    }


    @Override
    public boolean getBooleanValue() throws QueryException {
        if (value == null) {
            return false;
        } else {
            // Only the length matters, so the string false gives true and an empty string gives
            // false.
            if (value.length() != 0) {
                return true;
            } else {
                return false;
            }
        }
    }


    @Override
    public AbstractNodeSet getTypedValue() throws QueryException {
        throw new QueryException(6, "INVALID CONVERSION TO NODESET TYPE");
    }


    /**
     * Returns a double value.
     * @return double represents this object.
     */
    @Override
    public double getNumberValue() throws QueryException 
    {
        if (value == null) {
            return Double.NaN;
        } else {
            try {
                // parseDouble ignores surrounding whitespace, so " 12 " gives 12.0. Text such as
                // abc throws and becomes NaN, and text like 1e400 parses to infinity, which the
                // check below also turns into NaN.
                double d = Double.parseDouble(value);
                if (d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY) {
                    // contrary to java.lang.Double.parseDouble,
                    // XPath number(String) only converts valid decimal literals
                    return Double.NaN;
                } 
                return d;                
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }
    }


    @Override
    public String getStringValue() throws QueryException {
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }


    @Override
    public boolean equalTo(XPathValue arg) throws QueryException {
        // Sends the call back to arg with this typed as StringValue, so Java picks arg's
        // StringValue overload and arg's class decides the result.
        return arg.equalTo(this);
    }


    @Override
    public boolean notEqualTo(XPathValue arg) throws QueryException {
        return arg.notEqualTo(this);
    }


    @Override
    public boolean lessThan(XPathValue arg) throws QueryException {
        // As with equalTo, the call goes to arg's StringValue overload, with this as its argument.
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
     * The cast to XPathValue binds the call to arg's general lessOrEqual overload instead of its
     * StringValue one.
     */
    @Override
    public boolean greaterOrEqual(XPathValue arg) throws QueryException {
        // Defined as arg <= this, dispatched through arg with the operands swapped.
        return arg.lessOrEqual((XPathValue) this);
    }


    @Override
    public boolean equalTo(XPathBoolean arg) throws QueryException {
        // Each typed overload passes the other operand first and this second to the inherited
        // two-argument helper, which performs the comparison.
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
