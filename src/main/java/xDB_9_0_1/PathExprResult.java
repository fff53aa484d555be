/*
 * Lazily evaluates one path step for a series of context items and returns their results back to
 * back. The constructor starts the step on the initial item. nextItem drains the current step
 * result, then takes the pending item once, then each item of the root result, restarting the step
 * each time. For document nodes an index plan is tried before the step is walked. The step's
 * results may be sorted locally, and getProperties derives bit flags from the root result's flags.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.io.PrintWriter;

public final class PathExprResult extends ResultSequence {
	private final PathExpression pathExpr;

	private Item pendingValue;

	private final ResultSequence rootResult;

	private final ConditionValue[] predicates;

	private final boolean orderLocally;

	private final boolean ordered;

	private int predicateIndex;

	private ResultSequence currentResult;

	private final PrintWriter optimizerDebug, queryPlanDebug;

	private final XQueryContext context;

	public PathExprResult(final PathExpression pathExpr, final XQueryContext context, final Item initialValue, final Item pendingValue, final ResultSequence rootResult, final ConditionValue[] predicates, final boolean orderLocally,
			final boolean ordered, final PrintWriter optimizerDebug, final PrintWriter queryPlanDebug) {
		super(pathExpr.getInfo(), context);
		this.pathExpr = pathExpr;
		this.pendingValue = pendingValue;
		this.rootResult = rootResult;
		this.predicates = predicates;
		this.orderLocally = orderLocally;
		this.ordered = ordered;
		this.optimizerDebug = optimizerDebug;
		this.queryPlanDebug = queryPlanDebug;
		this.context = context;

		// Counts the context items started so far: 1 for the initial item, raised before each
		// later one. It is passed to createStepResult and compared with the predicate's match
		// count in hasReachedLimit.
		this.predicateIndex = 1;
		this.startWith(initialValue);
	}

	private void startWith(final Item top) {
		// A step with a child step needs a node as context item, so any other item raises
		// XPTY0020.
		if (this.pathExpr.getRootStep().hasChild() && !top.isNode()) {
			throw new MinetraXQueryErrorException(this.getInfo(), "XPTY0020", "Context item in path expression is not a node but a " + top.getXQueryTypeName());
		}

		PlanResult indexPlan = null;
		// Only document nodes try an index plan; when planIndexes returns null the step result is
		// built by createStepResult instead.
		if (IndexQueryPlanner.isDocumentNode(top)) {
			final IndexQueryPlanner indexPlanCreator = new IndexQueryPlanner(this.pathExpr, this.predicates, null, this.optimizerDebug, this.queryPlanDebug, this.context);
			indexPlan = indexPlanCreator.planIndexes(top, true);
			indexPlanCreator.finishDebugOutput();
		}

		if (indexPlan == null) {
			this.currentResult = this.pathExpr.createStepResult(this.context, this.predicates, top, this.predicateIndex);
		} else {
			this.currentResult = new IndexPlanResult(this.context, this.pathExpr, this.predicates, indexPlan, null);
		}

		if (this.orderLocally) {
			// The sorter is asked for ordering only when the result is ordered and the step has a
			// child.
			this.currentResult = NodeSorter.sort(this.pathExpr.getInfo(), this.context, this.ordered && this.pathExpr.getRootStep().hasChild(), this.currentResult);
		}
	}

	@Override
	public Item nextItem() {
		for (;;) {
			final Item value = this.currentResult.nextItem();
			if (value != null) {
				return value;
			}
			// Checked only once the current result is empty. With match count 2: after the first
			// item 1 >= 2 is false, so the second item starts and the index becomes 2; after it 2
			// >= 2 stops the iteration.
			if (this.hasReachedLimit()) {
				return null;
			}
			++this.predicateIndex;
			final Item top;
			// The pending item is used before any root item and only once, since it is cleared
			// after use.
			if (this.pendingValue == null) {
				top = this.rootResult.nextItem();
				if (top == null) {
					return null;
				}
			} else {
				top = this.pendingValue;
				this.pendingValue = null;
			}
			this.startWith(top);
		}
	}

	/**
	 * Returns true if the step has a non-negated, required numeric predicate whose match count
	 * has been reached, so that no further values need to be evaluated.
	 */
	private boolean hasReachedLimit() {
		final QueryCondition prednode = this.pathExpr.getRootStep().getPredicate();
		if (prednode != null && prednode.isNumeric() && prednode.isValueRequired() && !prednode.isNegated()) {
			final ConditionValue pred = this.predicates[prednode.getValueIndex()];
			if (pred.getMatchCount() >= 0 && this.predicateIndex >= pred.getMatchCount()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getProperties() {
		final int rootProperties = this.rootResult.getProperties();
		// A step without a child takes the root result's flags, except a single positional match,
		// which reports the fixed set 15.
		if (!this.pathExpr.getRootStep().hasChild()) {
			if (this.isSinglePositional()) {
				return 15;
			}
			return rootProperties;
		}

		int properties = 0;
		// Ordering flags are claimed only when sorting locally and all three low bits of the root
		// flags are set.
		if (this.orderLocally && (rootProperties & 7) == 7) {
			properties |= 1;
			if (this.ordered) {
				properties |= 2;
			}
		}
		if (this.pathExpr.isFlattening()) {
			if (this.orderLocally && (rootProperties & 1) != 0x00) {
				properties |= 1;
			}
			if ((rootProperties & 4) != 0) {
				properties |= 4;
			}
		}
		return properties;
	}

	// Tells whether the step's condition is a single non-negated, required numeric predicate
	// that matches at most one value
	private boolean isSinglePositional() {
		final QueryCondition prednode = this.pathExpr.getRootStep().getPredicate();
		if (prednode != null && !prednode.isNegated() && prednode.isNumeric() && prednode.isValueRequired()) {
			final ConditionValue pred = this.predicates[prednode.getValueIndex()];
			// Subtype 0 passes for any non-negative match count; every other subtype needs a count
			// of at most one, so -1 also passes.
			if (prednode.getSubtype() == 0) {
				return pred.getMatchCount() >= 0;
			}
			return pred.getMatchCount() <= 1;
		}
		return false;
	}
}
