/*
 * Evaluates each operand expression in turn under this expression's own context and joins their
 * string values, in order, into one string value; with no operands the result is an empty string.
 */
package xDB_9_0_1;

public class ConcatExpression extends Expression {
    public ObjectList source;
    private OperandEnumeration expressions;

    public ConcatExpression(ObjectList list) throws QueryException {
        this.source = list;
        this.expressions = this.source.wrap();
    }

    @Override
    public XPathValue evaluate() throws QueryException {
        String resultString = "";
        // The enumeration is kept across calls, so it is reset first to make every evaluation
        // start again from the first operand.
        this.expressions.reset();
        while (this.expressions.hasMoreElements()) {
            Expression expr = (Expression)this.expressions.nextElement();
            expr.setContext(this.context, this.contextNode, this.contextPosition, this.contextNodeSet, this.rootNode);
            XPathValue result = expr.evaluate();
            resultString = resultString + result.getStringValue();
        }
        return new StringValue(resultString);
    }
}
