/*
 * Records one candidate index lookup for a query: the matched index, the lookup conditions in step
 * order with their index value types, a bit set of the query conditions they cover, and order-by
 * details. A planner fills it step by step, adding steps, marking the range or full-text step at
 * the current position and advancing. createNode then turns it into an IndexLookup whose
 * TupleIterator reads key values from the predicate array. isBetterThan and sortPlans rank
 * competing plans.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Information about an index lookup: the matched index, its lookup steps
 * and the conditions they cover.
 */
public final class IndexPlan {
	/**
	 * Position of the range step, or -1 for none. markRangeStep copies currentStep, so it must run
	 * while currentStep still points at that step, and lookupSteps and indexValueTypes must
	 * already hold an entry at that position.
	 */
	private int rangeStepIndex = -1;
	/**
	 * Position of a full-text step, set the same way; it is read only when the plan has no range
	 * step.
	 */
	private int boundStepIndex = -1;
	private final IndexMatch match;
	private final BitSet conditions = new BitSet();
	private final List<QueryCondition> lookupSteps = new ArrayList<QueryCondition>();
	/**
	 * Optional bound for the far side of the range; buildRangeNode may replace it with the range
	 * step's own condition.
	 */
	private ValuePredicate rangeLimit;
	private final List<Integer> indexValueTypes = new ArrayList<Integer>();
	private int currentStep;
	/**
	 * Number of leading steps that satisfy the order-by. The range step's order direction is
	 * honored only when its position is below this, and the comparator ranks plans on it first.
	 */
	private int orderStepsSatisfied;
	private boolean orderAscending;
	private int lastOrderIndex = -1;
    private ConditionValue[] predicates;
	
	public IndexPlan(IndexMatch match, ConditionValue[] preds) {
		this.match = match;
		this.predicates = preds;
	}

	public boolean hasRangeStep() {
		return rangeStepIndex != -1;
	}
	
	public void markBoundStep() {
		boundStepIndex = currentStep;
	}
	
    public List<QueryCondition> getLookupSteps() {
    	return lookupSteps;
    }

	public void addLookupStep(QueryCondition lookupStep) {
		lookupSteps.add(lookupStep);
	}
	
	public QueryCondition getLookupStep(int idx) {
		return lookupSteps.get(idx);
	}
	
	public BitSet getConditions() {
		return conditions;
	}
	
	public void setCondition(int idx) {
		conditions.set(idx);
	}

	public List<Integer> getIndexValueTypes() {
		return indexValueTypes;
	}

	public void setOrderAscending(boolean orderByAscending) {
		this.orderAscending = orderByAscending;
	}
	
	public int getOrderStepsSatisfied() {
		return orderStepsSatisfied;
	}

	public void setOrderStepsSatisfied(int orderStepsSatisfied) {
		this.orderStepsSatisfied = orderStepsSatisfied;
	}

	public int getLastOrderIndex() {
		return lastOrderIndex;
	}

	public void setLastOrderIndex(int index) {
		this.lastOrderIndex = index;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void advanceStep() {
		++currentStep;
	}

	public IndexMatch getMatch() {
		return match;
	}

	public int getRangeStepIndex() {
		return rangeStepIndex;
	}

	public void markRangeStep() {
		rangeStepIndex = currentStep;
	}

	public void setRangeLimit(ValuePredicate rangeLimit) {
		this.rangeLimit = rangeLimit;
	}

	/**
	 * Starts the scan iterator at the range step with no separate limit value, and uses the step's
	 * own value, converted with its index value type, as the limit key. For x < 5 under an
	 * ascending order-by, the scan runs ascending, the key for 5 becomes the limit, and the caller
	 * makes the end exclusive.
	 */
	private void setRangeBounds(IndexLookup node) {
		node.setValueIterator(new TupleIterator(this, predicates, rangeStepIndex, -1, node.isDescending() ? 1 : -1));
		ExistsCondition rangeLookupStep = lookupSteps.get(rangeStepIndex).asSteps();
		int indexValueType = indexValueTypes.get(rangeStepIndex);
		node.setRangeLimitKey(node.getValueIterator().convertKey(indexValueType, predicates[rangeLookupStep.getValueIndex()].getSingleValue()));
	}

	/**
	 * A strict < or > limit makes the end exclusive, while <= and >= leave it inclusive. When the
	 * value converts to no key, no limit is set and the signum test below decides whether the
	 * iterator is dropped.
	 */
	private void setRangeLimitBound(IndexLookup node) {
		if (rangeLimit == null)
			return;
		Item value = predicates[rangeLimit.getValueIndex()].getSingleValue();
		int indexValueType = indexValueTypes.get(rangeStepIndex);
		Object rangeLimitKey = node.getValueIterator().convertKey(indexValueType, value);
		if (rangeLimitKey == null) {
			// If scan already has signum in range value direction full range is empty
			if (node.getValueIterator().getSignum() == (node.isDescending() ? 1 : -1))
				node.setValueIterator((TupleIterator)null);
			return;
		}
		node.setRangeLimitKey(rangeLimitKey);
		if (rangeLimit.isLessThan() || rangeLimit.isGreaterThan())
			node.setEndExclusive(true);
	}

	/**
	 * Call only after all steps have been advanced, because the number of index values is taken
	 * from currentStep.
	 */
	public IndexLookup createNode(XQueryContext context, StepExpr parent) {
		IndexLookup node = new IndexLookup(match.getIndex(), match.isMatchesCompletePath());
		node.setNumIndexValues(currentStep);

		if (hasRangeStep())
			buildRangeNode(context, node);
		else
			buildIndexNode(context, node);
		
		node.setPathParent(parent);
		
		int indexType = match.getIndex().getType();
		// index types 8 and 9 only return documents
		boolean metadata = (indexType == 8) || (indexType == 9);
		if (metadata)
			node.setUseOnlyDocuments(true);
		return node;
	}

	private void buildRangeNode(XQueryContext context, IndexLookup node) {
		QueryCondition rangeLookupStep = lookupSteps.get(rangeStepIndex);
		// True only when the range step carries a nonzero order spec index and lies within the
		// satisfied order steps; otherwise the scan direction comes from the comparison alone.
		boolean respectOrderSpecDirection = (rangeLookupStep.getOrderSpecIndex() != 0) && (rangeStepIndex < orderStepsSatisfied);
		
		if (rangeLookupStep.isLessThan() || rangeLookupStep.isLessOrEqual()) {
			node.setRangeLookup(true);
			if (respectOrderSpecDirection && rangeLookupStep.isAscending()) {
				// ranges hitting lesser than or equal to values in ascending order or
				// lesser than values in ascending order 
				node.setDescending(false);
				if (rangeLimit != null) {
					// Here the original limit's value index goes to the iterator, and the range
					// step itself then becomes the limit. useEndExclusiveAsStart runs only after
					// setRangeLimitBound has set end exclusivity from that step.
					node.setValueIterator(new TupleIterator(this, predicates, rangeStepIndex, rangeLimit.getValueIndex(), 0));
					rangeLimit = rangeLookupStep.asSteps();
					setRangeLimitBound(node);
					node.useEndExclusiveAsStart();
				} else {
					setRangeBounds(node);
				}
				node.setEndExclusive(rangeLookupStep.isLessThan()); // is less than exclusive or not?
			} else {
				// Without an honored ascending order, < and <= scan descending, and a strict <
				// makes the start exclusive. If rangeLimit holds x > 2, its value 2 becomes the
				// limit key and the end is exclusive.
				node.setStartExclusive(rangeLookupStep.isLessThan());
				node.setDescending(true);
				node.setValueIterator(newScan());
				setRangeLimitBound(node);
			}
		} else if (rangeLookupStep.isGreaterThan() || rangeLookupStep.isGreaterOrEqual()) {
			node.setRangeLookup(true);
			if (respectOrderSpecDirection && !rangeLookupStep.isAscending()) {
				// ranges hitting greater than or equal to values in descending order or
				// greater than values in descending order 
				node.setDescending(true);
				if (rangeLimit != null) {
					node.setValueIterator(new TupleIterator(this, predicates, rangeStepIndex, rangeLimit.getValueIndex(), 0));
					rangeLimit = rangeLookupStep.asSteps();
					setRangeLimitBound(node);
					node.useEndExclusiveAsStart();
				} else {
					setRangeBounds(node);
				}
				node.setEndExclusive(rangeLookupStep.isGreaterThan());
			} else {
				node.setStartExclusive(rangeLookupStep.isGreaterThan());
				node.setDescending(false);
				node.setValueIterator(newScan());
				setRangeLimitBound(node);
			}
		} else if (rangeLookupStep.isStartsWith()) {
			node.setStartsWithLookup(true);
			node.setValueIterator(newScan());
		} else if (rangeLookupStep.isExists() || rangeLookupStep.isNameTest()) {
			node.setRangeLookup(true);
			node.setDescending(!orderAscending);
			node.setValueIterator(new TupleIterator(this, predicates, rangeStepIndex, -1, node.isDescending() ? 1 : -1));
		} else {
			assert false;
		}
		if (node.getValueIterator() != null) // can be null when the range is empty
			node.getValueIterator().setRangeNodeIndex(rangeStepIndex);

	}

	/**
	 * With a marked full-text step, the node becomes a full-text lookup whose options are computed
	 * now by evaluating that step's condition in the given context.
	 */
	private void buildIndexNode(XQueryContext context, IndexLookup node) {
		if (boundStepIndex != -1) {
			QueryCondition step = lookupSteps.get(boundStepIndex);
			node.setFullTextQuery(true);
			node.setOptions(step.asSteps().evaluate(context));
			node.setXqFullText(step.isFtContains());
		}
		// no other options like orderAscending
		node.setValueIterator(newScan());
	}

	private TupleIterator newScan() {
		return new TupleIterator(this, predicates);
	}

	/**
	 * If this covers {0, 1, 2} and other covers {0, 2}, the difference is empty and the sets
	 * differ, so the result is true. Against {0, 3} the result is false because condition 3 is
	 * missing. Equal sets fall to IKLComparator, and a full tie also returns true, so two equal
	 * plans each count as better than the other.
	 */
	public boolean isBetterThan(IndexPlan other, PlanVisitor planDebug) {
		BitSet otherConditions = other.getConditions();
		// a plan lacking any of the other plan's conditions is not better
		BitSet diff = (BitSet) otherConditions.clone();
		diff.andNot(conditions);
		if (!diff.isEmpty())
			return false;
		
		// covering more conditions is better
		if (!otherConditions.equals(conditions))
			return true;
				
		// more order steps satisfied is better
		IKLComparator comparator = new IKLComparator(planDebug);
		int comparison = comparator.compare(this, other);
		if (comparison == -1)
			return true;
		if (comparison == 1)
			return false;
		
		return true;
	}

	/**
	 * Sorts in place, best plan first, with the same ordering isBetterThan uses to break ties.
	 */
	public static void sortPlans(List<IndexPlan> lists, PlanVisitor planDebug) {
		if (lists.size() > 0) {
			IKLComparator comparator = new IKLComparator(planDebug);
			Collections.sort(lists, comparator);
		}
	}
	
	private static class IKLComparator implements Comparator<IndexPlan> {
		private final PlanVisitor ack;
		
		public IKLComparator(PlanVisitor planDebug) {
			ack = planDebug;
		}
		
		/**
		 * A negative result puts list1 first. The keys, in order, are: more satisfied order steps,
		 * complete path match, lower nodes-per-key ratio, higher priority and, for two type 4
		 * indexes, lower root type. Each decisive key except root type reports the winner first to
		 * the PlanVisitor. For example, order steps 2 against 1 returns -1.
		 */
		public int compare(IndexPlan list1, IndexPlan list2) {
			int orderSteps1 = list1.getOrderStepsSatisfied();
			int orderSteps2 = list2.getOrderStepsSatisfied();
			if (orderSteps1 < orderSteps2) {
				ack.addOrderStepsComparison(list2, list1);
				return 1;
			}
			if (orderSteps1 > orderSteps2) {
				ack.addOrderStepsComparison(list1, list2);
				return -1;
			}
			
			IndexMatch match1 = list1.getMatch();
			boolean matchesCompletePath1 = match1.isMatchesCompletePath();
			IndexMatch match2 = list2.getMatch();
			boolean matchesCompletePath2 = match2.isMatchesCompletePath();
			if (matchesCompletePath1 && !matchesCompletePath2) {
				ack.addMatchesPathComparison(list1, list2);
				return -1;
			} 
			if (!matchesCompletePath1 && matchesCompletePath2) {
				ack.addMatchesPathComparison(list2, list1);
				return 1;
			}
			
			IndexStatistics statistics1 = match1.getIndexStatistics();
			double ratio1 = statistics1.getIndexNodesPerKeyRatio();
			IndexStatistics statistics2 = match2.getIndexStatistics();
			double ratio2 = statistics2.getIndexNodesPerKeyRatio();
			if (ratio1 < ratio2) {
				ack.addSelectivityComparison(list1, list2);
				return -1;
			} 
			if (ratio2 < ratio1) {
				ack.addSelectivityComparison(list2, list1);
				return 1;
			}
			
			int priority1 = match1.getPriority();
			int priority2 = match2.getPriority();
			if (priority1 < priority2) {
				ack.addPriorityComparison(list2, list1);
				return 1;
			} 
			if (priority2 < priority1) {
				ack.addPriorityComparison(list1, list2);
				return -1;
			}
			
			// if both indexes are of type 4, compare the root types
			AbstractIndex index1 = match1.getIndex();
			AbstractIndex index2 = match2.getIndex();
			if ((index1.getType() == 4) && (index2.getType() == 4)) {
				int type1 = match1.getRoot().getType();
				int type2 = match2.getRoot().getType();
				if (type1 < type2)
					return -1;
				if (type1 > type2)
					return 1;
			}
			
			return 0;
		}
	}
}
