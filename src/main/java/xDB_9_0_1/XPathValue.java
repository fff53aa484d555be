/*
 * Declares the operations that an XPath value supports: reporting its type, conversion to boolean,
 * number, string or node set, and the six comparisons against another value. Arithmetic is
 * implemented here once for every kind of value, by converting both operands to doubles through
 * getNumberValue.
 */
package xDB_9_0_1;

/**
 * Represents a value yielded by an XPath expression. The value may be a boolean, number, string or
 * node-set.
 */
public abstract class XPathValue extends ValueBase
{
    /**
     * Returns the type of the value.
     */
    public abstract short getType();

    /**
     * Any conversion or comparison may throw QueryException, and the arithmetic methods below pass
     * it on unchanged.
     */
    public abstract boolean getBooleanValue() throws QueryException;

    public abstract AbstractNodeSet getTypedValue() throws QueryException;

    public abstract double getNumberValue() throws QueryException;

    public abstract String getStringValue() throws QueryException;

    public abstract boolean equalTo(XPathValue arg) throws QueryException;

    public abstract boolean notEqualTo(XPathValue arg) throws QueryException;

    public abstract boolean lessThan(XPathValue arg) throws QueryException;

    public abstract boolean lessOrEqual(XPathValue arg) throws QueryException;

    public abstract boolean greaterThan(XPathValue arg) throws QueryException;

    public abstract boolean greaterOrEqual(XPathValue arg) throws QueryException;

    /**
     * These overloads let a comparison be chosen by the concrete kind of the other operand;
     * greaterOrEqual is declared only in its general form.
     */
    public abstract boolean equalTo(XPathBoolean arg) throws QueryException;

    public abstract boolean equalTo(NodeSetValue arg) throws QueryException;

    public abstract boolean equalTo(XPathNumber arg) throws QueryException;

    public abstract boolean equalTo(StringValue arg) throws QueryException;

    public abstract boolean notEqualTo(XPathBoolean arg) throws QueryException;

    public abstract boolean notEqualTo(NodeSetValue arg) throws QueryException;

    public abstract boolean notEqualTo(XPathNumber arg) throws QueryException;

    public abstract boolean notEqualTo(StringValue arg) throws QueryException;

    public abstract boolean lessThan(XPathBoolean arg) throws QueryException;

    public abstract boolean lessThan(NodeSetValue arg) throws QueryException;

    public abstract boolean lessThan(XPathNumber arg) throws QueryException;

    public abstract boolean lessThan(StringValue arg) throws QueryException;

    public abstract boolean lessOrEqual(XPathBoolean arg) throws QueryException;

    public abstract boolean lessOrEqual(NodeSetValue arg) throws QueryException;

    public abstract boolean lessOrEqual(XPathNumber arg) throws QueryException;

    public abstract boolean lessOrEqual(StringValue arg) throws QueryException;

    public abstract boolean greaterThan(XPathBoolean arg) throws QueryException;

    public abstract boolean greaterThan(NodeSetValue arg) throws QueryException;

    public abstract boolean greaterThan(XPathNumber arg) throws QueryException;

    public abstract boolean greaterThan(StringValue arg) throws QueryException;

    public double add(XPathValue arg) throws QueryException
    {
        // The receiver is converted before the argument, so an exception from the receiver
        // surfaces first.
        return getNumberValue() + arg.getNumberValue();
    }

    public double subtract(XPathValue arg) throws QueryException
    {
        return getNumberValue() - arg.getNumberValue();
    }

    public double multiply(XPathValue arg) throws QueryException
    {
        return getNumberValue() * arg.getNumberValue();
    }

    public double divide(XPathValue arg) throws QueryException
    {
        // Plain double division: 1 / 0 gives Infinity and 0 / 0 gives NaN, with no exception.
        return getNumberValue() / arg.getNumberValue();
    }

    public double modulo(XPathValue arg) throws QueryException
    {
        // Java's % keeps the dividend's sign, so -5 modulo 2 is -1.0 and 5 modulo -2 is 1.0.
        return getNumberValue() % arg.getNumberValue();
    }
}
