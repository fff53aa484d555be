/*
 * Comma sequence of sub-expressions: evaluate returns the lone child's result directly, or a
 * SequenceResult that evaluates the children one at a time in order and chains their items. Counts
 * add up the children's counts, and the signature relaxes the first child's type by each later
 * one.
 */
package xDB_9_0_1;

public class SequenceExpr extends AbstractFunction {

	private AbstractFunction[] exprs;

	public SequenceExpr(XQueryStackTraceElementImpl info,
						AbstractFunction[] exprs) {
		super(info);
		this.exprs = exprs;
	}

	@Override
	public ResultSequence evaluate(XQueryContext context,
								   boolean preserveNewNodes) {
		if (exprs.length == 1)
			return exprs[0].evaluate(context, preserveNewNodes);
		return new SequenceResult(info, context, exprs, preserveNewNodes);
	}

	@Override
	public long evaluateCount(XQueryContext context) {
		long total = 0;
		for (AbstractFunction expr: exprs) {
			total += expr.evaluateCount(context);
		}
		return total;
	}

	@Override
	public SequenceType getSignature() {
		// initiate signature with type of first sub-expr
		int i = 0;
		// Needs at least one sub-expression; any later child whose cardinality code isn't 4 makes
		// the result possibly many.
		SequenceType type = exprs[i++].getSignature();
		// relax type with signature of remaining exprs
		while (i < exprs.length) {
			AbstractFunction expr = exprs[i++];
			SequenceType exprType = expr.getSignature();
			type = type.relaxSchemaType(exprType.getSchemaType());
			if (exprType.getCardinality() != 4) {
				type = type.withPossiblyMany(true);
			}
		}
		return type;
	}

	@Override
	public String displayName() {
		// E.g. children shown as a and b give (a, b).
		StringBuilder sb = new StringBuilder("(");
		for (int eCtr = 0; eCtr < exprs.length; eCtr++) {
			if (eCtr > 0) {
				sb.append(", ");
			}
			sb.append(exprs[eCtr].displayName());
		}
		sb.append(")");
		return sb.toString();
	}

    /**
     * Resultset implementation that hides a sequence of expressions.
     */
	public static class SequenceResult extends ResultSequence {

		private final AbstractFunction[] children;
		private final boolean ordered;
		private int childIndex;
		private ResultSequence currentIter;

		public SequenceResult(XQueryStackTraceElementImpl info,
						      XQueryContext context,
						      AbstractFunction[] children,
						      boolean ordered){
            super(info, context);
            this.children = children;
			this.ordered = ordered;
            this.childIndex = 0;
            // The first child is evaluated at once, so children must be non-empty; each later one
            // only when the one before runs dry.
            advanceChild();
        }

        @Override
		public Item nextItem() {
            while (true) {
				Item value = currentIter.nextItem();
				if (value != null){
					return value;
                }
				// this child iterator is exhausted: get next child
				childIndex++;		
				// Empty children are skipped by the loop; past the last index null is returned.
				if (childIndex >= children.length) {
                    return null;
                }
				advanceChild();
            }
        }

        private void advanceChild() {
            // The flag stored as ordered is the preserveNewNodes value given to evaluate.
            currentIter = children[childIndex].evaluate(context, ordered);
        }

        @Override
		public int getProperties() {
            // Reports no properties, whatever the children report.
            return 0;
        }

		/**
		 * True only while on the last child and that child is exhausted; e.g. with three children
		 * an exhausted second child still gives false.
		 */
		@Override
		public boolean isExhausted() {
			// This reflects the current child and whether any children are still to come.
			return currentIter.isExhausted() && childIndex >= children.length - 1;
		}

	}

}
