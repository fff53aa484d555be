package xDB_9_0_1;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A path expression: a root expression, whose items the path starts from, and the tree of steps
 * and predicates that the root step heads. The root step's predicate filters the root items by
 * their position; its child steps lead from each root item to the result nodes. Predicate values
 * that do not depend on the nodes are computed once per evaluation, in the order of their value
 * indexes, and the names the steps test are resolved through the name indexes.
 *
 * A path from a document or library may be answered from the indexes that the index planner
 * finds; a path from a library visits the library's children, in parallel when the parallel
 * option is on.
 */
public class PathExpression extends AbstractFunction {

	/** The option that switches on the parallel evaluation of the children of a library. */
	private static final int PARALLEL_OPTION = 11;

	/** The option naming the indexes the planner must not use. */
	private static final int IGNORE_INDEXES_OPTION = 7;

	/** The option that makes blobs count where documents are searched. */
	private static final int RETURN_BLOBS_OPTION = 5;

	/** The debug options for the optimizer and for the query plan. */
	private static final int OPTIMIZER_DEBUG_OPTION = 2;
	private static final int QUERYPLAN_DEBUG_OPTION = 1;

	private final AbstractFunction rootExpr;

	private final RootPathStep rootStep;

	private final QName[] qnames;

	private final ExistsCondition[] valueConditions;

	private final boolean flattening;

	private final boolean negatedDescendant;

	/**
	 * @param rootExpr the expression giving the items the path starts from
	 * @param rootStep the root of the step tree
	 * @param qnames the names the steps test, by name index
	 * @param valueConditions the conditions whose values are computed once, by value index
	 * @param flattening whether the results of the root items are concatenated as they come,
	 *        instead of being merged into one document order
	 * @param negatedDescendant whether a descendant step is negated, so that every node passes
	 *        the name tests
	 */
	public PathExpression(XQueryStackTraceElementImpl info, AbstractFunction rootExpr, RootPathStep rootStep, QName[] qnames,
			ExistsCondition[] valueConditions, boolean flattening, boolean negatedDescendant) {
		super(info);
		this.rootExpr = rootExpr;
		this.rootStep = rootStep;
		this.qnames = qnames;
		this.valueConditions = valueConditions;
		this.flattening = flattening;
		this.negatedDescendant = negatedDescendant;
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered) {
		ConditionValue[] predicates = computePredicates(context);
		ResultSequence roots = rootExpr.evaluate(context, ordered);
		Item first = roots.nextItem();
		if (first == null) {
			return new EmptyNodeIterator(info);
		}
		return new PathExprResult(this, context, first, null, roots, predicates, ordered, ordered,
				getSetting().getDebugWriter(context, OPTIMIZER_DEBUG_OPTION),
				getSetting().getDebugWriter(context, QUERYPLAN_DEBUG_OPTION));
	}

	@Override
	public SequenceType getSignature() {
		if (rootStep.hasChild()) {
			return SequenceType.NODE_ZERO_OR_MORE;
		}
		return rootExpr.getSignature().withPossiblyEmpty(true);
	}

	/**
	 * The values of the predicates that do not depend on the nodes, by value index.
	 */
	ConditionValue[] computePredicates(XQueryContext context) {
		ConditionValue[] predicates = new ConditionValue[valueConditions.length];
		for (int i = 0; i < valueConditions.length; i++) {
			predicates[i] = new ConditionValue(getSetting());
			if (valueConditions[i] != null) {
				predicates[i].evaluate(context, valueConditions[i]);
			}
		}
		return predicates;
	}

	/**
	 * The result of the path from one library child: answered from the indexes when the planner
	 * finds a plan, else by visiting the nodes. The planner records in stats how far the plan
	 * delivers the order an enclosing order by clause asks for.
	 */
	public ResultSequence evaluate(XQueryContext context, LibraryNode top, ConditionValue[] predicates, boolean ordered, ExecStats stats,
			boolean topLevel, PrintWriter optimizerDebug, PrintWriter queryPlanDebug) {
		PlanResult plan = null;
		if (IndexQueryPlanner.isDocumentNode(top)) {
			IndexQueryPlanner planner = new IndexQueryPlanner(this, predicates, stats, optimizerDebug, queryPlanDebug, context);
			plan = planner.planIndexes(top, topLevel);
			planner.finishDebugOutput();
		}
		ResultSequence result;
		if (plan == null) {
			result = createStepResult(context, predicates, top, 1);
		} else {
			result = new IndexPlanResult(context, this, predicates, plan, null);
		}
		return NodeSorter.sort(info, context, ordered && rootStep.hasChild(), result);
	}

	/**
	 * The result of the steps from one root item, the predicateIndex-th: nothing when the root
	 * step's predicate rejects it at that position, the item itself when there are no steps, else
	 * the nodes the steps reach, in document order. From a library the steps run in each of its
	 * children.
	 */
	public ResultSequence createStepResult(XQueryContext context, ConditionValue[] predicates, Item top, int predicateIndex) {
		if (top.getNodeType() == 201 && rootStep.hasChild() && rootStep.getPredicate() == null) {
			LibraryNode firstChild = ((Library) top.getNode()).getFirstChild();
			if (firstChild == null) {
				return new EmptyNodeIterator(info);
			}
			PrintWriter optimizerDebug = getSetting().getDebugWriter(context, OPTIMIZER_DEBUG_OPTION);
			PrintWriter queryPlanDebug = getSetting().getDebugWriter(context, QUERYPLAN_DEBUG_OPTION);
			if (isParallel(context)) {
				return new ParallelPathResult(this, context, firstChild, predicates, true, new ExecStats(), optimizerDebug,
						queryPlanDebug);
			}
			return new SequentialPathResult(this, context, firstChild, predicates, true, optimizerDebug, queryPlanDebug);
		}
		return new StepResult(context, predicates, top, predicateIndex);
	}

	private boolean isParallel(XQueryContext context) {
		String value = getSetting().getString(context, PARALLEL_OPTION);
		return value != null && ("true".equals(value.trim()) || "1".equals(value.trim()))
				&& context.getEvalState().getExecutor() != null;
	}

	public RootPathStep getRootStep() {
		return rootStep;
	}

	/**
	 * The names the steps test, by name index.
	 */
	public QName[] getQNames() {
		return qnames;
	}

	public boolean hasNegatedDescendant() {
		return negatedDescendant;
	}

	public boolean isFlattening() {
		return flattening;
	}

	/**
	 * Whether the path leads from its root items to other nodes, whose results then come in the
	 * order of the documents that hold them.
	 */
	public boolean requiresSorting() {
		return rootStep.hasChild();
	}

	/**
	 * Whether blobs count where documents are searched, as the return-blobs option says.
	 */
	public boolean isTypeAware() {
		String value = getSetting().getString(null, RETURN_BLOBS_OPTION);
		return value != null && ("true".equals(value.trim()) || "1".equals(value.trim()));
	}

	/**
	 * The names of the indexes that the ignore-indexes option excludes from planning, separated
	 * by white space or commas: as the query declares, else as the execution of the context sets.
	 */
	public Set<String> getIgnoredIndexes(XQueryContext context) {
		String value = getSetting().getString(context, IGNORE_INDEXES_OPTION);
		if (value == null || value.trim().length() == 0) {
			return Collections.emptySet();
		}
		Set<String> names = new HashSet<String>();
		for (String name : value.trim().split("[\\s,]+")) {
			if (name.length() > 0) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * The nodes that the steps reach from one root item.
	 */
	private final class StepResult extends EvalContext {
		private final Item top;
		private final int position;
		private PathStepIterator steps;
		private boolean started;
		private boolean done;

		StepResult(XQueryContext context, ConditionValue[] predicates, Item top, int position) {
			super(context, PathExpression.this, predicates);
			this.top = top;
			this.position = position;
		}

		@Override
		public Item nextItem() {
			if (done) {
				return null;
			}
			if (!started) {
				started = true;
				double score = isScoring() ? top.getScore() : 1.0;
				QueryCondition predicate = rootStep.getPredicate();
				if (predicate != null) {
					double predicateScore = evaluatePredicate(predicate, top, null, position);
					if (predicateScore == -1.0) {
						done = true;
						return null;
					}
					score *= predicateScore;
				}
				if (!rootStep.hasChild()) {
					done = true;
					return isScoring() ? top.withScore(score) : top;
				}
				steps = new PathStepIterator(this, rootStep.getChild(), top, score);
			}
			Item item = steps.next();
			if (item == null) {
				done = true;
			}
			return item;
		}

		@Override
		public int getProperties() {
			// a single item, or the nodes of one subtree in document order without duplicates
			return rootStep.hasChild() ? 7 : 15;
		}
	}
}
