/*
 * Computes arg1 modulo arg2 via XPathValue.modulo and wraps the result in a new XPathNumber.
 */
package xDB_9_0_1;

/**
 * <i>op:numeric-mod</i>
 * 
 * @see BinaryOperationBase
 */
public class BinaryOperation extends BinaryOperationBase
{
  @Override
  public XPathValue combine(XPathValue arg1, XPathValue arg2) throws QueryException
  {
    return new XPathNumber(arg1.modulo(arg2));
  }
}
