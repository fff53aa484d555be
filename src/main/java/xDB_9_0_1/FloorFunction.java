/*
 * Evaluates the operand under this expression's own context and returns the floor of its numeric
 * value, so 2.7 gives 2.0 and -2.1 gives -3.0.
 */
package xDB_9_0_1;

public class FloorFunction extends Expression{

    private Expression operand;

    public FloorFunction(Expression operand) throws QueryException {
        this.operand = operand;
    }

    @Override
    public XPathValue evaluate() throws QueryException {
        operand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathValue result = operand.evaluate();
        return new XPathNumber(Math.floor(result.getNumberValue()));
    }
}
