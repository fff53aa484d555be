package xDB_9_0_1;

/**
 * Binary operation that yields the result of <tt>lessOrEqual</tt> on its two operands.
 */
public class CompareOp extends BinaryOperationBase
{
	@Override
	public XPathValue evaluate( XPathValue left, XPathValue right ) throws QueryException
	{
		// The boolean is wrapped in NumberValue, the same wrapper XPathContext uses for boolean
		// variable bindings.
		return new NumberValue( left.lessOrEqual( right ) );
	}
}
