package xDB_9_0_1;

/**
 * A predicate whose expression gives a truth value for each node, with the node, its position and
 * its score bound to the variables the predicate refers to.
 */
public final class BooleanPredicate extends AbstractBindingStep {

    public BooleanPredicate(boolean negated, int nodeVar, int positionVar, int scoreVar) {
        super((short) 5, negated, nodeVar, positionVar, scoreVar);
    }

    /**
     * Context dependent as soon as one of the variables is bound.
     */
    @Override
    public boolean needsEvaluation() {
        return this.getNodeVar() == -1 && this.getPositionVar() == -1 && this.getScoreVar() == -1;
    }

    /**
     * 1.0 when the expression's effective boolean value is true for the node, -1.0 otherwise.
     */
    @Override
    public double evaluateNumber(EvalContext result, Item node, NodeStep step, int contextPosition) {
        XQueryContext context = result.getContext();
        XQueryContext pContext;
        // A separate binding context is used only when a variable has to be bound.
        if (this.getNodeVar() >= 0 || this.getPositionVar() >= 0 || this.getScoreVar() >= 0) {
            pContext = context.copyBindings();
        } else {
            pContext = context;
        }
        if (this.getNodeVar() >= 0) {
            pContext.setBinding(this.getNodeVar(), new SessionBoundValue(node));
        }
        if (this.getPositionVar() >= 0) {
            int position = step == null ? contextPosition : step.countMatches(node);
            pContext.setBinding(this.getPositionVar(), new LongValue(position));
        }
        if (this.getScoreVar() >= 0) {
            pContext.setBinding(this.getScoreVar(), new SessionBoundValue(new DecimalValue(node.getScore())));
        }
        ResultSequence value = this.getExpression().evaluate(pContext, false);
        return value.getBooleanValue() ? 1.0D : -1.0D;
    }

    @Override
    public String getTypeAsString() {
        return "boolean";
    }
}
