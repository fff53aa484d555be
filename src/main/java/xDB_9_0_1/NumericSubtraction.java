/*
 * Subtracts the second XPath value from the first and wraps the difference as an XPathNumber.
 */
package xDB_9_0_1;

public class NumericSubtraction extends BinaryOperationBase
{
    @Override
    public XPathValue combine(final XPathValue arg1, final XPathValue arg2) throws QueryException
    {
        return new XPathNumber(arg1.subtract(arg2));
    }
}
