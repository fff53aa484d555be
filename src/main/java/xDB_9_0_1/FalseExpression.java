/*
 * Expression whose evaluation always yields the boolean false, whatever its context.
 */
package xDB_9_0_1;

public class FalseExpression extends Expression {
	
	public FalseExpression() throws QueryException{
		super();
	}

	@Override
	public XPathValue evaluate() throws QueryException{
		return new XPathBoolean(false);
	}

}
