package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * Base of the listeners that report the index planning of one path expression to a writer. The
 * stages of planning are ignored unless a subclass reports them.
 */
public abstract class IndexPlanExplainer implements PlanElement
{
    private final PrintWriter writer;
    protected final XQueryStackTraceElementImpl info;
    protected final PathExpression pathExpr;
    protected final XQueryContext queryContext;
    /**
     * Text of the path expression, for the listeners that report it; null otherwise.
     */
    protected final String queryText;

    public IndexPlanExplainer(final PrintWriter writer, final XQueryStackTraceElementImpl info,
                              final PathExpression pathExpr, final XQueryContext queryContext)
    {
        this.writer = writer;
        this.info = info;
        this.pathExpr = pathExpr;
        this.queryContext = queryContext;
        this.queryText = usesQueryText() && pathExpr != null ? trimmed(pathExpr.toString()) : null;
    }

    /**
     * Collapses runs of white space to one space.
     */
    private static String trimmed(final String text)
    {
        return text == null ? null : text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Whether the report includes the text of the expression.
     */
    public boolean usesQueryText()
    {
        return true;
    }

    public PrintWriter getWriter()
    {
        return writer;
    }

    public XQueryStackTraceElementImpl getExprInfo()
    {
        return info;
    }

    @Override
    public void explainIndexes(final AbstractNode libraryChild, final IndexList indexList)
    {
    }

    @Override
    public void explainPlans(final StepSequence initialIndexPlan, final StepSequence optimizedIndexPlan,
                             final StepExpr walkRoot)
    {
    }

    @Override
    public void explainPlan(final Item top, final boolean topLevel)
    {
    }
}
