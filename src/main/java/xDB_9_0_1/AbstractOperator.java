package xDB_9_0_1;

public abstract class AbstractOperator extends Expression2 {
    /**
     * Holds the operand expression expr1 passed to the constructor.
     */
    public Expression2 SequenceTypeChecker;

    public AbstractOperator(StaticInfo info, Expression2 expr1) {
        super(info);
        SequenceTypeChecker = expr1;
    }
}
