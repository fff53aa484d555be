package xDB_9_0_1;

/**
 * What the index planner found for a path expression: the plan that delivers the nodes, and the
 * path step whose nodes the plan's lookup returns.
 */
public final class PlanResult
{
    private final StepSequence plan;
    private final StepExpr indexedStep;

    public PlanResult(final StepSequence plan, final StepExpr indexedStep)
    {
        this.plan = plan;
        this.indexedStep = indexedStep;
    }

    public StepSequence getPlan()
    {
        return plan;
    }

    public StepExpr getIndexedStep()
    {
        return indexedStep;
    }
}
