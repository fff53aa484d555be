package xDB_9_0_1;

/**
 * Binary arithmetic operation on two values.
 */

public class BinaryArithmetic extends BinaryOperationBase {
	@Override
	public XPathValue combine(XPathValue arg1, XPathValue arg2) throws QueryException
	{
		// Multiplication is the only operation applied, and the result is always an XPathNumber.
		return new XPathNumber(arg1.multiply(arg2));
	}
}
