/*
 * Abstract function that keeps one other function, given at construction, in a public field.
 */
package xDB_9_0_1;

public abstract class AbstractOperator extends AbstractFunction {
    public AbstractFunction SequenceTypeChecker;

    public AbstractOperator(XQueryStackTraceElementImpl info, AbstractFunction expr1) {
        super(info);
        SequenceTypeChecker = expr1;
    }
}
