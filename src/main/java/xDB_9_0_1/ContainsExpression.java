/*
 * Evaluates a substring test: both operands get this expression's context, are evaluated and
 * turned into strings, and the result is true when the right string occurs in the left.
 */
package xDB_9_0_1;

public class ContainsExpression extends Expression {

	public Expression left;
	public Expression right;
	
	public ContainsExpression(Expression l, Expression r)  throws QueryException{
		super();
		left = l;
		right = r;
	}

	@Override
	public XPathValue evaluate()  throws QueryException{
		left.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		right.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathValue leftValue = left.evaluate();
		XPathValue rightValue = right.evaluate();

		String leftString = leftValue.getStringValue();
		String rightString = rightValue.getStringValue();

		// An empty right string gives index 0, so the result is true; "abc" with "bc" gives index
		// 1, also true.
		int index = leftString.indexOf(rightString);
		if (index != -1) return new XPathBoolean(true);
		return new XPathBoolean(false);
	}
}
