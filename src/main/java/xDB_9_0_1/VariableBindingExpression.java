/*
 * Binds the left expression lazily to a variable number and returns the right expression evaluated
 * with that binding. The result type is the right expression's type.
 */
package xDB_9_0_1;

/**
 * Binds the value of the first expression to a variable and evaluates the second one.
 */
public class VariableBindingExpression extends BinaryExpression {
    private final int variableId;

    public VariableBindingExpression(XQueryStackTraceElementImpl info, int varNum, final AbstractFunction e1, final AbstractFunction e2) {
        super(info, e1, e2);
        this.variableId = varNum;
    }

    @Override
    public SequenceType getSignature() {
        return this.rhs.getSignature();
    }

    @Override
    public ResultSequence evaluate(XQueryContext ctx, boolean ordered) {
        // The left side is not evaluated here. LazySequence receives it with a context that has
        // scoring turned on.
        LazySequence binding = new LazySequence(this.lhs, ctx.withScoring(true), ordered);

        // The binding is set on the context returned by copyBindings, and only that context
        // reaches the right side.
        ctx = ctx.copyBindings();
        ctx.setBinding(this.variableId, binding);

        return this.rhs.evaluate(ctx, ordered);
    }

}
