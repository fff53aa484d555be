/*
 * Evaluates two subexpressions in this expression's own context, converts both results to strings,
 * and returns an IndexNodeSet built from the pair, wrapped as a node-set value.
 */
package xDB_9_0_1;

public class StringPairExpression extends Expression {
	public Expression left;
	public Expression right;

	public StringPairExpression(Expression left, Expression right)
			throws QueryException {
		this.left = left;
		this.right = right;
	}

	@Override
	public XPathValue evaluate() throws QueryException {
		// Context must be pushed to both children before they are evaluated; left is evaluated
		// first, then right.
		left.setContext(this.context, this.contextNode, this.contextPosition,
				this.contextNodeSet, this.rootNode);
		right.setContext(this.context, this.contextNode, this.contextPosition,
				this.contextNodeSet, this.rootNode);

		XPathValue leftValue = left.evaluate();
		XPathValue rightValue = right.evaluate();

		String leftString = leftValue.getStringValue();
		String rightString = rightValue.getStringValue();

		AbstractNodeSet nodeset = new IndexNodeSet(leftString, rightString);
		// The node set receives the same context as the children.
		nodeset.setContext(this.context, this.contextNode, this.contextPosition,
				this.contextNodeSet, this.rootNode);

		return new NodeSetValue(nodeset);
	}
}
