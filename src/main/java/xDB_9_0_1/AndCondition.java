/*
 * Combines two child conditions as a logical and, with an optional negation flag passed to the
 * superclass. Queries use it in three ways: addSortable flattens unnegated children into one list,
 * createOptimized tries to merge two leaf children into a single index range, and evaluateNumber
 * combines the children's predicate results. When a range is used, registerIn adds the left child
 * as the lookup step and the right child as the range limit.
 */
package xDB_9_0_1;

import java.util.List;

public class AndCondition extends BinaryCondition {
	public AndCondition(QueryCondition a, QueryCondition b, boolean not) {
		super((short) 6, a, b, not);
	}

	public boolean canUseIndex() {
		// Both sides must be leaves because optimizeLeaves and registerIn convert each child with
		// asSteps.
		return getLeft().isLeaf() && getRight().isLeaf();
	}

	@Override
	public boolean isAndCondition() {
		return true;
	}

	@Override
	public AndCondition asLocation() {
		return this;
	}

	@Override
	public String getTypeAsString() {
		return "and";
	}

	@Override
	public boolean hasNegatedDescendant() {
		if(isNegated())
			return true;
		if(getLeft().hasNegatedDescendant())
			return true;
		if(getRight().hasNegatedDescendant())
			return true;

		return false;
	}

	@Override
	public void addSortable(List<QueryCondition> conditions) {
		if(getLeft().isNegated() || getRight().isNegated()) {
			// if anything is negated, we cant flatten the contents of an and
			super.addSortable(conditions);
		} else {
			// With no negated child, the children add their own sortable conditions, left before
			// right.
			getLeft().addSortable(conditions);
			getRight().addSortable(conditions);
		}
	}

	@Override
	public QueryCondition registerIn(IndexPlan keyList) {
		QueryCondition startLookupStep = getLeft();
		ValuePredicate endLookupStep = getRight().asSteps();
		keyList.addLookupStep(startLookupStep);
		keyList.setRangeLimit(endLookupStep);
		return startLookupStep;
	}

	private QueryCondition optimizeLeaves(XQueryContext context, IndexSpec value, AbstractIndex index, int indexValueType, boolean indexIsFullText, ConditionValue[] preds, PlanVisitor polnDebug,
			PageCacheProvider queryPlanDebug) {
		ValuePredicate leftLeaf = getLeft().asSteps();
		boolean descending;
		// Direction is taken from the left leaf alone; a left leaf with no direction returns null,
		// so no index is used.
		if(leftLeaf.isDescendingStrict() || leftLeaf.isDescendingOrEqual()) {
			descending = true;
		} else if(leftLeaf.isAscendingStrict() || leftLeaf.isAscendingOrEqual()) {
			descending = false;
		} else {
			return null; // neither descending nor ascending
		}

		ValuePredicate rightLeaf = getRight().asSteps();

		// Each leaf must match the index on its own before the two can be merged.
		if(!(leftLeaf.matchesIndex(context, value, index, indexValueType, indexIsFullText, preds, polnDebug, queryPlanDebug)))
			return null;
		if(!(rightLeaf.matchesIndex(context, value, index, indexValueType, indexIsFullText, preds, polnDebug, queryPlanDebug)))
			return null;

		// merge left and right into a range
		if(!leftLeaf.mergeRange(rightLeaf, descending, preds))
			return null;
		return this;
	}

	@Override
	public QueryCondition createOptimized(XQueryContext context, IndexSpec value, AbstractIndex index, int indexValueType, boolean indexIsFullText, ConditionValue[] preds,
			final boolean fromSlashSlash, PlanVisitor polnDebug, PageCacheProvider queryPlanDebug) {
		if(isIndexUseBlocked())
			return null;
		if(!canUseIndex()) {
			return null;
		}
		return optimizeLeaves(context, value, index, indexValueType, indexIsFullText, preds, polnDebug, queryPlanDebug);
	}

	@Override
	public double evaluateNumber(EvalContext result, Item context, NodeStep parentStep, int contextPosition) {
		double a, b, v;
		// A result of -1.0 means no match, and the right child is evaluated only when the left one
		// matched. With scoring, the scores multiply, so 0.5 and 0.4 give 0.2; without scoring,
		// any match gives 1.0.
		if((a = result.evaluatePredicate(getLeft(), context, parentStep, contextPosition)) != -1.0
				&& (b = result.evaluatePredicate(getRight(), context, parentStep, contextPosition)) != -1.0) {
			if(result.isScoring()) {
				v = a * b;
			} else {
				v = 1.0;
			}
		} else {
			v = -1.0;
		}
		return v;
	}
}
