package xDB_9_0_1;

/**
 * Receives the stages of planning one path expression: the indexes found, the plan chosen, and
 * the item the plan starts from.
 */
public interface PlanElement
{
    void explainIndexes(AbstractNode libraryChild, IndexList indexList);

    void explainPlans(StepSequence initialIndexPlan, StepSequence optimizedIndexPlan, StepExpr walkRoot);

    void explainPlan(Item top, boolean topLevel);
}
