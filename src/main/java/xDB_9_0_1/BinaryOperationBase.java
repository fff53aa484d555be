package xDB_9_0_1;

/**
 * An operator that combines the values of two operands, as found between the expressions of a
 * {@link CombinedSequence}, {@link ExpressionChain} or {@link ExpressionSequence}.
 */
public abstract class BinaryOperationBase {

    /**
     * Combines the value of the left operand with that of the right one.
     */
    public abstract XPathValue combine(XPathValue left, XPathValue right) throws QueryException;
}
