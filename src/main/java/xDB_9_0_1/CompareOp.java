package xDB_9_0_1;

/**
 * Binary operation that yields the result of <tt>lessOrEqual</tt> on its two operands.
 */
public class CompareOp extends BinaryOperationBase
{
	@Override
	public XPathValue combine( XPathValue left, XPathValue right ) throws QueryException
	{
		// The boolean is wrapped in XPathBoolean, the same wrapper XPathContext uses for boolean
		// variable bindings.
		return new XPathBoolean( left.lessOrEqual( right ) );
	}
}
