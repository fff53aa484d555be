package xDB_9_0_1;

/*
       Expression for the or operation over a list of operands.
    */

public class OrExpression extends Expression {
    /*
        operands of the or operation
    */

    private ObjectList operands; // [Expression]
    private OperandEnumeration operandIterator; // over the operands

    /*
        Creates an or expression from the specified expression list.
        @param fOperands expression list
        @throws QueryException
    */

    public OrExpression(final ObjectList fOperands) throws QueryException {
        operands = fOperands;
        operandIterator = operands.wrap();
    }
    /*
        Evaluates the expressions using the semantics for the or operation: true if any
        of the operand expressions evaluates to true. A single operand's value is
        returned as it is.
    */

    @Override
    public XPathValue evaluate() throws QueryException {
        // The shared operand iterator is rewound so that each evaluation starts from the first
        // operand.
        operandIterator.reset();
        Expression nextOperand;
        XPathValue temp;
        boolean result = false;
        // With no operands the result is null rather than false.
        if (operands.size() == 0) {
            return null;
        }
        nextOperand = (Expression) operandIterator.nextElement();
        nextOperand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
        temp = nextOperand.evaluate();
        // A single operand's value is returned unconverted, without a boolean test.
        if (!operandIterator.hasMoreElements()) {
            return temp;
        }
        result = temp.getBooleanValue();
        // Evaluation short-circuits: operands after the first true one are not evaluated.
        while (!result && operandIterator.hasMoreElements()) {
            nextOperand = (Expression) operandIterator.nextElement();
            nextOperand.setContext(context, contextNode, contextPosition, contextNodeSet, rootNode);
            temp = nextOperand.evaluate();
            result = result || temp.getBooleanValue();
        }
        return new XPathBoolean(result);
    }
}
