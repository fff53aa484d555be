/*
 * Evaluates the preceding axis as a lazy sequence in reverse document order. The constructor takes
 * the operand's first item as the start and records its parent as the nearest ancestor to exclude.
 * nextItem steps to the deepest last descendant of each earlier sibling, and climbs to the parent
 * when siblings run out, skipping each ancestor of the start. A start with no parent, or an empty
 * operand, gives an empty sequence.
 */
package xDB_9_0_1;

public class PrecedingAxisStep extends AxisExpression {

    public PrecedingAxisStep(XQueryStackTraceElementImpl info, AbstractFunction e1) {
        super(info, e1);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new PrecedingAxisResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }

    private class PrecedingAxisResult extends ResultSequence {
        private Item current;
        private Item previous;

        public PrecedingAxisResult(XQueryContext context) {
            super(PrecedingAxisStep.this.info, context);
            ResultSequence result = PrecedingAxisStep.this.operand.evaluate(context, true);
            current = result.computeItem();
            previous = current == null ? null : current.parent();
            // Clearing current here makes the first nextItem call return null at once.
            if (previous == null) {
                current = null;
            }
        }

        @Override
        public Item nextItem() {
            if (current == null) {
                return null;
            }
            for (;;) {
                Item next = current.previousSibling();
                if (next == null) {
                    current = current.parent();
                    // The parent reached is not an ancestor of the start, so it comes before the
                    // start in document order and is returned.
                    if (!previous.equals(current)) {
                        break;
                    }
                    // the ancestor itself is skipped; continue with its parent as the next ancestor
                    previous = current.parent();
                    if (previous == null) {
                        current = null;
                        break;
                    }
                } else {
                    // Going down through last children finds the node that comes just before
                    // current in document order.
                    do {
                        current = next;
                        next = current.lastChild();
                    } while (next != null);
                    break;
                }
            }
            return current;
        }

        @Override
        public int getProperties() {
            return 1;
        }
    }
}
