package xDB_9_0_1;

/**
 * A link of an index plan chain: the entry a further axis step hangs from, and which can carry a
 * predicate on the nodes it yields.
 */
public interface PlanLink
{
    AxisStep getNextStep();

    void setNextStep(AxisStep next);

    NodeReadAccess getPredicate();

    void setPredicate(NodeReadAccess predicate);
}
