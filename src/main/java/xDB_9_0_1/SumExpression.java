/*
 * Computes an XPath sum: evaluates the operand in this expression's own context, then walks the
 * resulting node set with getNodeForBoolean and getLastNode, adding each node's parsed number; an
 * empty set gives 0.
 */
package xDB_9_0_1;

public class SumExpression extends Expression {

	private Expression operand;

	public SumExpression(Expression arg) throws QueryException {
		operand=arg;
	}

	@Override
	public XPathValue evaluate() throws QueryException {
		double sum=0;
		operand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
		XPathValue result=operand.evaluate();
		AbstractNodeSet nodeSet=result.getTypedValue();
		for(XmlNode node=nodeSet.getNodeForBoolean(); node!=null; node=nodeSet.getLastNode())
			sum+=parseNodeNumber(node);
		return new XPathNumber(sum);
	}
}
