package xDB_9_0_1;

import java.io.PrintWriter;

/**
 * A path that the index planner may answer. From the library of the context, else from a single
 * document, that has indexes, the path runs as the plan the planner finds for its step tree;
 * without indexes, or when no plan covers it (for a full-text match: no full-text lookup), the
 * path runs step by step as compiled.
 */
public final class IndexedPath extends AbstractFunction {

    /** The debug options of the query plan and of the optimizer. */
    private static final int QUERYPLAN_DEBUG_OPTION = 1;
    private static final int OPTIMIZER_DEBUG_OPTION = 2;

    /** The option naming the analyzer of full-text searches. */
    private static final int ANALYZER_OPTION = 4;

    private final AbstractFunction steps;
    private final AbstractFunction rootExpr;
    private final PathExpression path;

    /** Whether the path's condition is a full-text match, which only a full-text lookup answers. */
    private final boolean fullText;

    public IndexedPath(XQueryStackTraceElementImpl info, AbstractFunction steps, AbstractFunction rootExpr,
            PathExpression path, boolean fullText) {
        super(info);
        this.steps = steps;
        this.rootExpr = rootExpr;
        this.path = path;
        this.fullText = fullText;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        ResultSequence roots = rootExpr.evaluate(context, true);
        Item top = roots.nextItem();
        // a declared analyzer reads a full-text query otherwise than an index read the texts
        if (top == null || fullText && getSetting().getString(context, ANALYZER_OPTION) != null) {
            return steps.evaluate(context, ordered);
        }
        ConditionValue[] predicates = path.computePredicates(context);
        // a library as context gives the documents below it as roots, which its own indexes cover together
        StoredNode library = context.getDocumentContext();
        PlanResult plan = library.getNodeType() == 201 ? plan(context, library, predicates) : null;
        if (plan == null && roots.nextItem() == null) {
            plan = plan(context, top, predicates);
        }
        if (plan == null) {
            return steps.evaluate(context, ordered);
        }
        // the nodes the plan delivers start the walk through the steps below the indexed step
        return BufferedSequence.wrap(NodeSorter.sort(info, context, true,
                new IndexPlanResult(context, path, predicates, plan, plan.getIndexedStep())), context, info);
    }

    /** The plan that the planner finds for the path from the document or library, or null when none answers it. */
    private PlanResult plan(XQueryContext context, Item top, ConditionValue[] predicates) {
        if (!IndexQueryPlanner.isDocumentNode(top) || !(top.getNode() instanceof AbstractNode)
                || ((AbstractNode) top.getNode()).getIndexListIfAny() == null) {
            return null;
        }
        PrintWriter optimizerDebug = getSetting().getDebugWriter(context, OPTIMIZER_DEBUG_OPTION);
        PrintWriter queryPlanDebug = getSetting().getDebugWriter(context, QUERYPLAN_DEBUG_OPTION);
        IndexQueryPlanner planner = new IndexQueryPlanner(path, predicates, null, optimizerDebug, queryPlanDebug, context);
        PlanResult plan = planner.planIndexes(top, true);
        planner.finishDebugOutput();
        // a lookup by element name alone would leave the full-text match to a filter
        if (plan == null || fullText && !(plan.getPlan() instanceof IndexLookup
                && ((IndexLookup) plan.getPlan()).isFullTextQuery())) {
            return null;
        }
        return plan;
    }

    @Override
    public SequenceType getSignature() {
        return steps.getSignature();
    }
}
