/*
 * Groups items by the values they atomize to, then evaluates the next expression once per group.
 * The grouping step is eager: the groupie expression is evaluated once, and each item is bound at
 * groupieNodeAddress so dvCall can atomize it. Each value dvCall yields becomes a key, and the
 * item is appended to that key's list. The output step is lazy: GroupByResult binds one key at
 * groupieAddress and its item list at fullGroupedAddress. It then evaluates next and concatenates
 * the per-group results in the order each key was first seen.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups the items of the groupie expression by their atomized values and
 * evaluates the next expression once for each group.
 */
public class GroupByCall extends AbstractFunction {

	private final AbstractFunction groupie;

	private final AbstractFunction dvCall;

	private final AbstractFunction next;

	private final int groupieNodeAddress;

	private final int groupieAddress;

	private final int fullGroupedAddress;

	public GroupByCall(XQueryStackTraceElementImpl info, 
			AbstractFunction groupie, AbstractFunction dvCall,
			AbstractFunction next, int groupieNodeAddress, int groupieAddress,
			int fullGroupedAddress) {
		super(info);
		this.groupieNodeAddress = groupieNodeAddress;
		this.groupieAddress = groupieAddress;
		this.fullGroupedAddress = fullGroupedAddress;
		this.groupie = groupie;
		this.dvCall = dvCall;
		this.next = next;
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered) {
		// LinkedHashMap keeps the groups in the order their keys first appear, and key matching
		// depends on the equals and hashCode of the atomized Item.
		Map<Item, List<Item>> groupedValues = new LinkedHashMap<Item, List<Item>>(); // value -> nodes
		ResultSequence groupieResult = groupie.evaluate(context, ordered);
		Item currentGroupie;
		while ((currentGroupie = groupieResult.nextItem()) != null) {
			Value singleGroupieNode = new SessionBoundValue(currentGroupie);
			// Each item gets its own copy of the bindings, so its binding at groupieNodeAddress
			// does not leak into the caller's context or into the next item's evaluation.
			XQueryContext newContext = context.copyBindings();
			newContext.setBinding(groupieNodeAddress, singleGroupieNode);
			ResultSequence atomizerResult = dvCall.evaluate(newContext, false);
			Item currentAtomized;
			// An item joins one group per value it atomizes to. An item yielding a and b is added
			// to both lists, one yielding a twice is added twice to a's list, and one yielding
			// nothing joins no group.
			while ((currentAtomized = atomizerResult.nextItem()) != null) {
				List<Item> list = groupedValues
						.get(currentAtomized);
				if (list == null) {
					list = new ArrayList<Item>();
					groupedValues.put(currentAtomized, list);
				}
				list.add(currentGroupie);
			}
		}
		return new GroupByResult(context, ordered, groupedValues);
	}

	@Override
	public SequenceType getSignature() {
		SequenceType sub = next.getSignature();
		sub = sub.combineCardinality((short) 1);
		return sub;
	}
	private class GroupByResult extends ResultSequence {

		private ResultSequence currentResult;

		private Map<Item, List<Item>> groups;

		private Iterator<Item> groupKeys;

		private boolean ordered;

		private boolean exhausted;

		private SessionBoundValue currentGroupie;

		private ValueSequence groupItems;

		/**
		 * Takes ownership of the map built by evaluate and starts on the first group at once, so
		 * currentResult is set before any nextItem call unless there are no groups.
		 */
		public GroupByResult(XQueryContext context, boolean ordered, Map<Item, List<Item>> groupedValues) {
			super(GroupByCall.getInfo(GroupByCall.this), context);
			this.ordered = ordered;
			groups = groupedValues;
			groupKeys = groupedValues.keySet().iterator();
			advanceToNextGroup();
		}
		
		private void advanceToNextGroup() {
			if (groupKeys.hasNext()) {
				Item current = groupKeys.next();
				currentGroupie = new SessionBoundValue(current);
				// bind the group key and all items of this group,
				// then evaluate next
				XQueryContext newContext = this.context.copyBindings();
				newContext.setBinding(
						GroupByCall.getGroupieAddress(GroupByCall.this), currentGroupie);
				groupItems = new ValueSequence(groups
						.get(current));
				newContext.setBinding(
						GroupByCall.getFullGroupedAddress(GroupByCall.this),
						groupItems);
				this.currentResult = GroupByCall.getNext(GroupByCall.this)
						.evaluate(newContext, ordered);
			} else {
				// no more groups
				exhausted = true;
				// allow these to be gc'ed
				groups = null;
				groupKeys = null;
			}
		}
		
		@Override
		public Item nextItem() {
			// True only when no groups were found, in which case currentResult was never set.
			if (exhausted)
				return null;
			Item val = currentResult.nextItem();
			// no more nodes for this group, try to advance to next group
			while (val == null && groupKeys.hasNext()) {
				advanceToNextGroup();
				val = currentResult.nextItem();
			}
			return val;
		}

		@Override
		public int getProperties() {
			// Reports no property bits for the concatenated group results.
			return 0;
		}

	}

	/**
	 * Static accessors let the inner result class read the outer call's fields through an explicit
	 * instance.
	 */
	public static XQueryStackTraceElementImpl getInfo(GroupByCall getByCall) {
		return getByCall.info;
	}

	public static int getGroupieAddress(GroupByCall getByCall) {
		return getByCall.groupieAddress;
	}

	public static int getFullGroupedAddress(GroupByCall getByCall) {
		return getByCall.fullGroupedAddress;
	}

	public static AbstractFunction getNext(GroupByCall getByCall) {
		return getByCall.next;
	}

}
