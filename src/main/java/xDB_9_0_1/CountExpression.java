/*
 * Evaluates an XPath count: the wrapped operand is evaluated in this expression's context, and the
 * size of the resulting node set is returned as a number.
 */
package xDB_9_0_1;

/**
 *Count a number of nodes
 */
public class CountExpression extends Expression {

    private Expression operand;

    public CountExpression(Expression expression) throws QueryException {
        operand = expression;

    }

    @Override
    public XPathValue evaluate() throws QueryException {

        // The operand has no context of its own, so it must be handed the current one before it is
        // evaluated.
        operand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        XPathValue val = operand.evaluate();
        AbstractNodeSet nodes = val.getTypedValue();
        return new XPathNumber(nodes.getSize());


    }

}
