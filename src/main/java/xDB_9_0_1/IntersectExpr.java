package xDB_9_0_1;

import java.util.HashSet;

/**
 * Expression that intersects two result sequences.
 */
public class IntersectExpr extends BinaryExpression {
	
	public IntersectExpr(XQueryStackTraceElementImpl info, 
						 AbstractFunction leftInput, 
						 AbstractFunction rightInput) {
		super(info, leftInput, rightInput);
	}

	@Override
	public ResultSequence evaluate(XQueryContext context, boolean ordered) {
		// Both inputs are evaluated unordered; any requested ordering is applied to the
		// intersection afterwards.
		return NodeSorter.sort(info,
				context,
				ordered,
				new IntersectResult(info, context, lhs, rhs));
	}
	
	@Override
	public SequenceType getSignature() {
		SequenceType t = lhs.getSignature();
		t = t.relaxSchemaType(rhs.getSignature().getSchemaType());
		t = t.combineCardinality((short) 1);
		return t;
	}							

    /**
     * Resultset implementation that computes the intersection of two results.
     */
	public static class IntersectResult extends ResultSequence {

		private ResultSequence left, right, outputIter;
		private HashSet<StoredNode> keepSet;
		private AbstractFunction leftExpr, rightExpr;

		public IntersectResult(XQueryStackTraceElementImpl info,
							   XQueryContext context,
							   AbstractFunction leftInput,
							   AbstractFunction rightInput) {
			super(info, context);
			this.leftExpr = leftInput;
			this.rightExpr = rightInput;
			this.left = leftExpr.evaluate(context, false);
			this.right = rightExpr.evaluate(context, false);
			// iterate on one input, save all values of the other as nodes
			int properties1 = left.getProperties();
			int properties2 = right.getProperties();
			ResultSequence keeper;
			// When pickKeeper returns true, left is iterated and right is kept. The input with
			// more properties is iterated, because getProperties reports the iterated input's
			// properties. Example: left 3 and right 1 give 1 & ~3 == 0, so left is iterated.
			if (pickKeeper(properties1, properties2)) {
				outputIter = left;
				keeper = right;
			}
			else {
				outputIter = right;
				keeper = left;
			}
			if (keepSet == null) {
				keepSet = new HashSet<>();
			}
			keepSet.clear();
			Item value;
			// The kept input is read completely into memory here; only the other input is
			// streamed.
			while ((value = keeper.nextItem()) != null) {
				keepSet.add(value.getNode());
			}
		}
		
		/**
		 * Decides which input is iterated and which is kept in the set.
		 * @return true to iterate the first input and keep the second
		 */
		private boolean pickKeeper(int p1, int p2) {
			// if same, doesn't matter
			if (p1 == p2) return true;
			// if one has all properties of other, keep the other
			if ((p2 & (~p1)) == 0)
				return true;
			if ((p1 & (~p2)) == 0)
				return false;
			// if one has ordered, then that's the preferred keeper
			boolean order1 = (p1 & 2) != 0;
			boolean order2 = (p2 & 2) != 0;
			if (order1 != order2) {
				return order1;
			}
			// if one has unique, then that's the preferred keeper
			boolean unique1 = (p1 & 1) != 0;
			boolean unique2 = (p2 & 1) != 0;
			if (unique1 != unique2) {
				return unique1;
			}
			// if one has unique-same-level, then that's the preferred keeper
			boolean samelevel1 = (p1 & 4) != 0;
			boolean samelevel2 = (p2 & 4) != 0;
			if (samelevel1 != samelevel2) {
				return samelevel1;
			}
			// undecided... so pick one
			return true;
		}

        @Override
		public Item nextItem() {
			Item value;
			while (true) {
				value = outputIter.nextItem();
				if (value == null) {
					// The set is released once the output is exhausted.
					keepSet.clear();
					return value;
				}
				if (keepSet.contains(value.getNode())) 
					return value;
			}
        }

        @Override
		public int getProperties() {
            // Values are only filtered, so the output keeps the iterated input's order and
            // properties.
            return outputIter.getProperties();
        }
	}
	
}
