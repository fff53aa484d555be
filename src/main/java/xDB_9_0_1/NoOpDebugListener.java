/*
 * Implements the plan-builder debug callbacks as methods that ignore their arguments, giving a
 * listener that records nothing. addJoin hands out a shared no-op PlanVisitor, whose
 * newIndexComparisons and newOptimizerVdm in turn return shared no-op EntryUpdater and CodeEmitter
 * objects, so every object reachable from this listener is a stateless singleton and no callback
 * allocates.
 */
package xDB_9_0_1;

import java.util.List;

import javax.xml.namespace.QName;

public class NoOpDebugListener implements PlanBuilder {
    /**
     * Shared instance; since no field holds state, one object can serve any number of callers at
     * once.
     */
    public static final NoOpDebugListener INSTANCE = new NoOpDebugListener();

    /**
     * Every PlanBuilder method below has an empty body, so these calls leave no trace.
     */
    public void finish() {}

    public void addValue(Item        top) {}

    public void setLimit(int size) {}

    public void setOrdered(boolean topLevel) {}

    public void explainIndexes(AbstractNode lc, IndexList indexlist) {}

    public void addNodeTest(IndexMatch indexMatch) {}

    public void explainPlans(StepSequence        initialIndexPlan, StepSequence         optimizedIndexPlan, StepExpr      walkRoot) {}

    public void explainPlan(Item            top, boolean         topLevel) {}

    public void addElement(QName elementName, boolean applies, ElementNameIndex nameIndex) {}

    /**
     * Returns the same visitor for every join, whatever the arguments, so nothing about the join
     * is kept.
     */
    public PlanVisitor addJoin(IndexMatch indexMatch, IndexMatch oldMatch, StepExpr step, ElementNameIndex nameIndex) {
        return NoOpPlanOrLookupNodeDebugImpl.getInstance();
    }

    /**
     * Visitor returned by addJoin; all of its callbacks are empty, and its two factory methods
     * return the singletons below rather than new objects.
     */
    private static class NoOpPlanOrLookupNodeDebugImpl implements PlanVisitor {
        private static final PlanVisitor INSTANCE = new NoOpPlanOrLookupNodeDebugImpl();

        public void setExplanation(String explanation) {}

        public void addPlan(LinkedEnds plan) {}

        public void addIndexAnding(IndexLookup lookupNode, HashIntersectStep cond) {}

        public void addAndingCondition(PlanLink node, NodeReadAccess cond) {}

        public void addSettingCondition(PlanLink node, NodeReadAccess cond) {}

        public void addSettingNextOnLast(PlanLink node, NodeReadAccess cond) {}

        public void addIndexOring(List<StepSequence> children,
                                 QueryCondition         step) {}

        public void addAddedCondition(QueryCondition         cond, IndexLookup     lookupNode) {}

        public void addStoppingMatch(IndexMatch       match, IndexPlan               keyList, boolean        requireExistsQuantifier, QueryCondition   lookupStep, boolean        seenFullTextCondition, IndexSpec piSpec, List<QueryCondition> conds) {}

        public void addImplicitExists(IndexMatch          match, QueryCondition            lookupStep, IndexPlan                  keyList, boolean           requireExistsQuantifier, boolean           seenFullTextCondition) {}

        public void addLookupStep(IndexPlan      keyList, boolean     requireExistsQuantifier, boolean     seenFullTextCondition, IndexSpec piSpec, List<QueryCondition> conds) {}

        public void onQuery(StepExpr child) {}

        public void setRequireExistsQuantifier(IndexMatch       match, IndexPlan               keyList, boolean        requireExistsQuantifier, QueryCondition   lookupStep, boolean seenFullTextCondition) {}

        public void setSeenFullTextCondition(IndexMatch       match, IndexPlan               keyList, boolean        requireExistsQuantifier, QueryCondition   lookupStep, boolean        seenFullTextCondition) {}

        /**
         * Always returns the single NoOpIndexComparisonsDebugImpl instance.
         */
        public EntryUpdater newIndexComparisons() {
            return NoOpIndexComparisonsDebugImpl.getInstance();
        }

        /**
         * Always returns the single NoOpValueComparisonMatchesDebug instance.
         */
        public CodeEmitter newOptimizerVdm() {
            return NoOpValueComparisonMatchesDebug.getInstance();
        }

        // IKL comparisons
        public void addOrderStepsComparison(IndexPlan betterIKL, IndexPlan worseIKL) {}

        public void addMatchesPathComparison(IndexPlan betterIKL, IndexPlan worseIKL) {}

        public void addSelectivityComparison(IndexPlan betterIKL, IndexPlan worseIKL) {}

        public void addPriorityComparison(IndexPlan betterIKL, IndexPlan worseIKL) {}

        public static PlanVisitor getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Entry updater whose applyEntries and replaceEntry leave the given lists and plans untouched.
     */
    private static class NoOpIndexComparisonsDebugImpl implements EntryUpdater {
        private static final EntryUpdater INSTANCE = new NoOpIndexComparisonsDebugImpl();

        public void applyEntries(List<IndexPlan> keyLists, boolean    filtered) {}

        public void replaceEntry(IndexPlan kl1, IndexPlan kl2) {}

        public static EntryUpdater getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Code emitter whose scope, label and emit calls do nothing, so no scope stack is kept and
     * popScope without a matching pushScope has no effect.
     */
    private static class NoOpValueComparisonMatchesDebug implements CodeEmitter {
        private static final NoOpValueComparisonMatchesDebug INSTANCE = new NoOpValueComparisonMatchesDebug();

        public void popScope() {}

        public void emitLabel(int ftiIncludeAttributesNeeded) {}

        public void emitShort(short  valueType, int indexValueType) {}

        public void pushScope() {}

        public void emit() {}

        public void emitCall(AbstractIndex index, boolean usable, IndexSpec value, QueryCondition step) {}

        public static NoOpValueComparisonMatchesDebug getInstance() {
            return INSTANCE;
        }
    }
}
