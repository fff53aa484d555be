package xDB_9_0_1;

// NB: Despite appearances, a Union is not the same as a Sequence:
// the ordered form merges both operands in node order.

public class UnionExpr extends BinaryExpression {
	public UnionExpr(final XQueryStackTraceElementImpl info, final AbstractFunction expr1, final AbstractFunction expr2) {
		super(info, expr1, expr2);
	}

	@Override
	public ResultSequence evaluate(final XQueryContext context, final boolean ordered) {
		return create(this.getInfo(), context, ordered, this.lhs, this.rhs);
	}

	public static ResultSequence create(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final AbstractFunction expr1, final AbstractFunction expr2) {
		if (ordered) {
			// The ordered form merges in document order. The unordered form concatenates both
			// operands and drops duplicates without sorting.
			return new UnionResult(info, context, expr1, expr2);
		}
		return new DistinctIterator(info, context, new SequenceExpr.SequenceResult(info, context, new AbstractFunction[] { expr1, expr2 }, false));
	}

	@Override
	public SequenceType getSignature() {
		return SequenceType.ITEM_ZERO_OR_MORE;
	}

	/**
	 * Merges the sorted results of both operands; a node found in both is returned once.
	 */
	public static class UnionResult extends ResultSequence {
		private ResultSequence leftIter, rightIter;

		private Item leftCurrent, rightCurrent;

		public UnionResult(final XQueryStackTraceElementImpl info, final XQueryContext context, final AbstractFunction expr1, final AbstractFunction expr2) {
			super(info, context);
			// Both sides are sorted in document order, which the merge in nextValue depends on.
			this.leftIter = NodeSorter.sort(info, context, true, expr1.evaluate(context, true));
			// Primes one lookahead item on each side; a null current item means that side is
			// exhausted.
			this.advanceLeft();
			this.rightIter = NodeSorter.sort(info, context, true, expr2.evaluate(context, true));
			this.advanceRight();
		}

		/**
		 * Returns the current item and fetches the next one.
		 */
		private Item advanceLeft() {
			final Item tmp = this.leftCurrent;
			this.leftCurrent = this.leftIter.nextItem();
			return tmp;
		}

		private Item advanceRight() {
			final Item tmp = this.rightCurrent;
			this.rightCurrent = this.rightIter.nextItem();
			return tmp;
		}

		@Override
		public Item nextItem() {
			Item tmp = null;
			if (this.leftCurrent == null) {
				if (this.rightCurrent != null) {
					return this.advanceRight();
				}
				return null;
			} else if (this.rightCurrent == null) {
				return this.advanceLeft();
			}
			// Else, both iterators still have more nodes, so pick the lowest:
			final int cmp = DocumentOrder.compare(this.leftCurrent, this.rightCurrent);
			// Equal nodes advance both sides, so the node is returned only once
			if (cmp <= 0) {
				tmp = this.advanceLeft();
			}
			if (cmp >= 0) {
				tmp = this.advanceRight();
			}
			return tmp;
		}

		@Override
		public int getProperties() {
			return 3;
		}
	}
}
