package xDB_9_0_1;

import java.util.List;

/**
 * Receives the decisions the index planner takes while it builds the plan for one step, so that
 * a trace can record them.
 */
public interface PlanVisitor
{
    void setExplanation(String explanation);

    void addPlan(LinkedEnds plan);

    /** A condition ANDed to the nodes an index lookup delivers. */
    void addIndexAnding(IndexLookup lookupNode, HashIntersectStep cond);

    /** A condition ANDed to the predicate a plan link already has. */
    void addAndingCondition(PlanLink node, NodeReadAccess cond);

    /** A condition set as the first predicate of a plan link. */
    void addSettingCondition(PlanLink node, NodeReadAccess cond);

    /** An axis step appended to the last link of the plan. */
    void addSettingNextOnLast(PlanLink node, NodeReadAccess cond);

    void addIndexOring(List<StepSequence> children, QueryCondition step);

    void addAddedCondition(QueryCondition cond, IndexLookup lookupNode);

    void addLookupStep(IndexPlan keyList, boolean requireExistsQuantifier, boolean seenFullTextCondition,
                       IndexSpec piSpec, List<QueryCondition> conds);

    void setRequireExistsQuantifier(IndexMatch match, IndexPlan keyList, boolean requireExistsQuantifier,
                                    QueryCondition lookupStep, boolean seenFullTextCondition);

    void setSeenFullTextCondition(IndexMatch match, IndexPlan keyList, boolean requireExistsQuantifier,
                                  QueryCondition lookupStep, boolean seenFullTextCondition);

    void addStoppingMatch(IndexMatch match, IndexPlan keyList, boolean requireExistsQuantifier,
                          QueryCondition lookupStep, boolean seenFullTextCondition, IndexSpec piSpec,
                          List<QueryCondition> conds);

    void addImplicitExists(IndexMatch match, QueryCondition lookupStep, IndexPlan keyList,
                           boolean requireExistsQuantifier, boolean seenFullTextCondition);

    void onQuery(StepExpr child);

    void addOrderStepsComparison(IndexPlan betterIKL, IndexPlan worseIKL);

    void addMatchesPathComparison(IndexPlan betterIKL, IndexPlan worseIKL);

    void addSelectivityComparison(IndexPlan betterIKL, IndexPlan worseIKL);

    void addPriorityComparison(IndexPlan betterIKL, IndexPlan worseIKL);

    EntryUpdater newIndexComparisons();

    CodeEmitter newOptimizerVdm();
}
