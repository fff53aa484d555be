package xDB_9_0_1;

/**
 * The "or" of two conditions. A node passes when either side holds; with scoring, the better of
 * the two scores counts.
 */
public class OrCondition extends BinaryCondition
{
    public OrCondition(final QueryCondition left, final QueryCondition right, final boolean negated)
    {
        super((short) 7, left, right, negated);
    }

    @Override
    public boolean isOrCondition()
    {
        return true;
    }

    @Override
    public String getTypeAsString()
    {
        return "or";
    }

    /**
     * True when no index lookup can deliver the nodes of this "or": a lookup only finds nodes for
     * which a condition holds, so neither the "or" nor one of its sides may be negated.
     */
    public boolean isAlwaysFalse()
    {
        return isNegated() || getLeft().isNegated() || getRight().isNegated();
    }

    @Override
    public double evaluateNumber(final EvalContext result, final Item context, final NodeStep parentStep,
                                 final int contextPosition)
    {
        final double a = result.evaluatePredicate(getLeft(), context, parentStep, contextPosition);
        if (a != -1.0 && !result.isScoring())
        {
            return 1.0;
        }
        final double b = result.evaluatePredicate(getRight(), context, parentStep, contextPosition);
        if (a == -1.0)
        {
            return b == -1.0 ? -1.0 : (result.isScoring() ? b : 1.0);
        }
        return b == -1.0 ? a : Math.max(a, b);
    }
}
