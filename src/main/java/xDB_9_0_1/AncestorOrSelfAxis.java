/*
 * Evaluates the operand once and lazily yields the item computed from it, then that item's parent,
 * and so on up to the node whose parent() is null. The two static accessors let the inner result
 * class read the enclosing axis's info and operand fields. An operand that computes no item gives
 * an empty sequence.
 */
package xDB_9_0_1;

public class AncestorOrSelfAxis extends AxisExpression {
    public AncestorOrSelfAxis(final XQueryStackTraceElementImpl info, final AbstractFunction e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new AncestorOrSelfAxisResult(context);
    }

    private class AncestorOrSelfAxisResult extends ResultSequence {
        private Item current;

        public AncestorOrSelfAxisResult(final XQueryContext context) {
            super(AncestorOrSelfAxis.getInfo(AncestorOrSelfAxis.this), context);
            final ResultSequence result =
                    getOperand(AncestorOrSelfAxis.this).evaluate(context, true);
            final Item value = result.computeItem(); //evaluate the operand
            current = value;
        }

        @Override
        public Item nextItem() {
            // The node is returned before the cursor moves up, so the start node itself comes
            // first; once current is null, every later call returns null.
            final Item retval = current;
            if (current != null) {
                current = current.parent();
            }
            return retval;
        }

        @Override
        public int getProperties() {
            return 1;
        }
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }

    public static XQueryStackTraceElementImpl getInfo(final AncestorOrSelfAxis axis) {
        return axis.info;
    }

    public static AbstractFunction getOperand(final AncestorOrSelfAxis axis) {
        return axis.operand;
    }

}
