/*
 * Combines two XPath values by adding them and wrapping the sum as an XPathNumber.
 */
package xDB_9_0_1;

public class BinaryValueOperator extends BinaryOperationBase
{

    @Override
    public XPathValue combine(final XPathValue left, final XPathValue right) throws QueryException
    {
        return new XPathNumber(left.add(right));
    }
}
