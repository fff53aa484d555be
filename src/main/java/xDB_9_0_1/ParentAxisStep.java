/*
 * Evaluates the parent axis as a lazy single-item sequence. The operand is evaluated only when
 * computeItem runs, and the parent of its first item is returned, or null when the operand is
 * empty.
 */
package xDB_9_0_1;

public class ParentAxisStep extends AxisExpression {

    public ParentAxisStep(XQueryStackTraceElementImpl info, AbstractFunction e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new ParentAxisResult(info, context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.NODE_ONE;
    }

    private class ParentAxisResult extends SingleItemSequence {

        public ParentAxisResult(XQueryStackTraceElementImpl info, XQueryContext context) {
            super(info, context);
        }

        @Override
        public Item computeItem() {
            // The operand is reached through the enclosing step, so each computeItem call
            // evaluates it again against the captured context.
            ResultSequence result = ParentAxisStep.this.operand.evaluate(context, true);
            Item value = result.computeItem();
            if (value == null) {
                return null;
            } else {
                return value.parent();
            }
        }
    }
}
