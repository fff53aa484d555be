package xDB_9_0_1;

/**
 * Binds the value of the first expression to a variable and evaluates the second one.
 */
public class VariableBindingExpression extends BinaryExpression {
    private final int variableId;

    public VariableBindingExpression(StaticInfo info, int varNum, final AbstractFunction e1, final AbstractFunction e2) {
        super(info, e1, e2);
        this.variableId = varNum;
    }

    @Override
    public SequenceType getType() {
        return this.rhs.getType();
    }

    @Override
    public ResultSequence evaluate(XQueryContext ctx, boolean ordered) {
        // The lhs is not evaluated here. It is bound as an expression with scoring enabled, and
        // the result type is that of the rhs.
        ScoringExpression binding = new ScoringExpression(this.lhs, ctx.withScoring(true));

        ctx = ctx.copyBindings();
        ctx.setBinding(this.variableId, binding);

        return this.rhs.evaluate(ctx, ordered);
    }

}
