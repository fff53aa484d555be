package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * A condition that combines two conditions, such as an "and" or an "or" of two predicates.
 */
public abstract class BinaryCondition extends QueryCondition
{
    private final QueryCondition left;
    private final QueryCondition right;

    /**
     * Both sides become children of this condition, left before right.
     */
    public BinaryCondition(final short type, final QueryCondition left, final QueryCondition right,
                           final boolean negated)
    {
        super(type, negated);
        this.left = left;
        this.right = right;
        getChildren().add(left);
        getChildren().add(right);
    }

    public QueryCondition getLeft()
    {
        return left;
    }

    public QueryCondition getRight()
    {
        return right;
    }

    @Override
    public void setParent(final StepExpr parent)
    {
        super.setParent(parent);
        left.setParent(parent);
        right.setParent(parent);
    }

    @Override
    public void computeLevel()
    {
        super.computeLevel();
        left.computeLevel();
        right.computeLevel();
    }

    /**
     * True when either side is negated: the sides then have to be planned one by one.
     */
    public boolean isUnsatisfied()
    {
        return left.isNegated() || right.isNegated();
    }

    /**
     * True when both sides are negated, so that neither side can start an index lookup.
     */
    public boolean isContradictory()
    {
        return left.isNegated() && right.isNegated();
    }

    /**
     * An index range over both sides cannot be used when this condition or one of its sides is
     * negated.
     */
    public boolean isIndexUseBlocked()
    {
        return isNegated() || left.isNegated() || right.isNegated();
    }

    @Override
    public boolean matches(final XQueryContext context, final ConditionValue[] cvs)
    {
        // |= evaluates both sides, like the steps do.
        boolean dependent = false;
        dependent |= left.matches(context, cvs);
        dependent |= right.matches(context, cvs);
        return dependent;
    }

    @Override
    public void printBody(final PrintWriter printStream, final boolean escape)
    {
        printStream.print('(');
        left.printTo(printStream, false);
        printStream.print(' ');
        printStream.print(getTypeAsString());
        printStream.print(' ');
        right.printTo(printStream, false);
        printStream.print(')');
    }
}
