/*
 * Implements PageCacheProvider with methods that do nothing, shared through the INSTANCE
 * singleton. getPageCache likewise returns one shared CodeEmitter whose methods are all empty, so
 * a caller gets a non-null emitter but nothing is recorded.
 */
package xDB_9_0_1;

public class NoOpIndexPlanListener implements PageCacheProvider {

    public static final NoOpIndexPlanListener INSTANCE = new NoOpIndexPlanListener();

    public void explainIndexes(AbstractNode lc, IndexList indexlist) {
    }

    public void explainPlans(StepSequence initialIndexPlan, StepSequence optimizedIndexPlan, StepExpr walkRoot) {
    }

    public void explainPlan(Item top, boolean topLevel) {
    }

    public CodeEmitter getPageCache() {
        // Returns the same nested instance on each call instead of creating a new emitter.
        return NoOpValueComparisonMatchesDebug.getInstance();
    }

    private static class NoOpValueComparisonMatchesDebug implements CodeEmitter {
        private static final NoOpValueComparisonMatchesDebug INSTANCE = new NoOpValueComparisonMatchesDebug();

        public void popScope() {
        }

        public void emitLabel(int ftiIncludeAttributesNeeded) {
        }

        public void emitShort(short valueType, int indexValueType) {
        }

        public void pushScope() {
        }

        public void emit() {
        }

        public void emitCall(AbstractIndex index, boolean usable, IndexSpec value,
                QueryCondition step) {
        }

        public static NoOpValueComparisonMatchesDebug getInstance() {
            return INSTANCE;
        }
    }

}
