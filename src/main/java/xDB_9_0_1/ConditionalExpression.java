/*
 * Evaluates an if-then-else. The condition is evaluated and reduced to a boolean, and then only
 * the chosen branch runs. Counting follows the same choice, and the static signature merges both
 * branches because either one may run.
 */
package xDB_9_0_1;

public class ConditionalExpression extends AbstractFunction {
    private AbstractFunction condition;
    private AbstractFunction thenExpr;
    private AbstractFunction elseExpr;

    public ConditionalExpression(XQueryStackTraceElementImpl info, AbstractFunction condition, AbstractFunction thenExpr, AbstractFunction elseExpr) {
        super(info);
        this.condition = condition;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        // The condition is always evaluated unordered. Only the branch that runs receives the
        // caller's ordered flag.
        ResultSequence conditional = this.condition.evaluate(context, false);
        if (conditional.getBooleanValue()) {
            return this.thenExpr.evaluate(context, ordered);
        }
        return this.elseExpr.evaluate(context, ordered);
    }

    @Override
    public long evaluateCount(XQueryContext context) {
        // The condition is evaluated in full even when only a count is wanted. The count comes
        // from the chosen branch alone.
        ResultSequence conditional = this.condition.evaluate(context, false);
        if (conditional.getBooleanValue()) {
            return this.thenExpr.evaluateCount(context);
        }
        return this.elseExpr.evaluateCount(context);
    }

    @Override
    public SequenceType getSignature() {
        // The then-branch type is widened with the else-branch schema type, and the two
        // cardinalities are combined, so the result covers whichever branch runs.
        SequenceType thenExp = this.thenExpr.getSignature();
        SequenceType elseExp = this.elseExpr.getSignature();
        thenExp = thenExp.relaxSchemaType(elseExp.getSchemaType());
        thenExp = thenExp.combineCardinality(elseExp.getCardinality());
        return thenExp;
    }
}
