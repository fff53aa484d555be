package xDB_9_0_1;

/**
 * The nodes of a path expression as an index plan delivers them. The plan's lookups, with the
 * axis steps and filters the planner linked to them, yield the result nodes one at a time; the
 * predicates of the path and the name matchers come from this evaluation context.
 *
 * When a walk root is given, each node the plan delivers is the start of a walk through the
 * steps below that step, and the nodes the walks reach make up the result. Without one the
 * plan's nodes are the result.
 */
public final class IndexPlanResult extends EvalContext {

	private final StepSequence plan;

	private final StepExpr walkRoot;

	/** The walk from the node the plan delivered last, while it has nodes left. */
	private PathStepIterator walk;

	private boolean done;

	public IndexPlanResult(XQueryContext context, PathExpression pathExpr, ConditionValue[] predicates, PlanResult plan, StepExpr walkRoot) {
		super(context, pathExpr, predicates);
		this.plan = plan.getPlan();
		this.walkRoot = walkRoot;
	}

	@Override
	public Item nextItem() {
		if (done) {
			return null;
		}
		if (walkRoot == null) {
			Item node = plan.evaluate(this, true);
			if (node == null) {
				done = true;
			}
			return node;
		}
		for (;;) {
			if (walk != null) {
				Item node = walk.next();
				if (node != null) {
					return node;
				}
				walk = null;
			}
			Item start = plan.evaluate(this, false);
			if (start == null) {
				done = true;
				return null;
			}
			if (!walkRoot.hasChild()) {
				return start;
			}
			walk = new PathStepIterator(this, walkRoot.getChild(), start, isScoring() ? start.getScore() : 1.0);
		}
	}

	/**
	 * A plan whose lookups follow node order delivers distinct nodes in document order; the
	 * nodes of further walks, and those of other plans, come in no known order.
	 */
	@Override
	public int getProperties() {
		if (walkRoot == null && plan.isOrdered()) {
			return 3;
		}
		return 0;
	}

	@Override
	public boolean isExhausted() {
		return done;
	}
}
