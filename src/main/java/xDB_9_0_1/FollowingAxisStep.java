/*
 * Evaluates a following-axis step lazily. The operand's first item is the context node, and the
 * constructor moves the cursor past that node's whole subtree. After that, each call to nextItem
 * returns the cursor and then moves it to the next node in depth-first document order. It goes
 * down to the first child when there is one. Otherwise it goes to the next sibling, climbing
 * ancestors until one of them has a sibling.
 */
package xDB_9_0_1;

public class FollowingAxisStep extends AxisExpression {

    public FollowingAxisStep(XQueryStackTraceElementImpl info, AbstractFunction input) {
        super(info, input);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean preserve) {
        return new FollowingAxisResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.NODE_ZERO_OR_MORE;
    }

    private class FollowingAxisResult extends ResultSequence {

        private Item current; // current context item node.

        public FollowingAxisResult(XQueryContext context) {

            super(FollowingAxisStep.this.info, context);

            // start at the first node after the context node.
            ResultSequence result = FollowingAxisStep.this.operand.evaluate(context, true);
            current = result.computeItem();
            // Moving sideways or upward here, rather than to a first child, is what keeps the
            // context node's own descendants out of the result.
            next();
        }

        /**
         * Moves to the next sibling of current or of its nearest ancestor that has one. Current
         * becomes null once the climb passes the topmost node without finding a sibling, which
         * ends the sequence.
         */
        private void next() {
            while (current != null) {
                Item next = current.nextSibling();
                if (next != null) {
                    current = next;
                    return;
                } else {
                    current = current.parent();
                    //go up in the tree until we find next
                }
            }
        }

        @Override
        public Item nextItem() {
            Item retval = current;
            if (retval == null) {
                return null;
            }

            // Children are taken before siblings, so a subtree is fully returned before the walk
            // moves past it.
            Item next = current.firstChild();
            if (next == null) {
                next();
            } else {
                current = next;
            }
            return retval;
        }

        @Override
        public int getProperties() {
            return 3;
        }

    }

}
