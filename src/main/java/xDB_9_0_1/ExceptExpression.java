/*
 * Computes node-set difference. Every node of the exclude operand is first collected into a hash
 * set. The source operand is then streamed, and any item whose node is in that set is skipped.
 * Both operands are evaluated unordered, and the surviving items are handed to NodeSorter with the
 * caller's ordering flag.
 */
package xDB_9_0_1;

import java.util.HashSet;

public class ExceptExpression extends BinaryExpression {
    public ExceptExpression(XQueryStackTraceElementImpl info, AbstractFunction source, AbstractFunction exclude) {
        super(info, source, exclude);
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return NodeSorter.sort(info, context, ordered, new ExceptResult(info, context, lhs, rhs));
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    public static class ExceptResult extends ResultSequence {
        private final ResultSequence sourceResult;
        private final ResultSequence excludeResult;
        private final HashSet<StoredNode> excludedKeys;
        private final AbstractFunction sourceExpr;
        private final AbstractFunction excludeExpr;

        public ExceptResult(XQueryStackTraceElementImpl info, XQueryContext context, AbstractFunction source, AbstractFunction exclude) {
            super(info, context);
            this.sourceExpr = source;
            this.excludeExpr = exclude;
            // Both operands are evaluated in the constructor. The exclude side is drained
            // completely here, before the first nextItem call, so its whole result is held in
            // excludedKeys.
            this.sourceResult = this.sourceExpr.evaluate(context, false);
            this.excludeResult = this.excludeExpr.evaluate(context, false);
            this.excludedKeys = new HashSet<StoredNode>();
            Item value;
            while ((value = this.excludeResult.nextItem()) != null) {
                // Membership is decided by StoredNode's equals and hashCode, so duplicate nodes on
                // the exclude side collapse to one key.
                this.excludedKeys.add(value.getNode());
            }
        }

        @Override
        public Item nextItem() {
            Item value;
            // This loop skips source items whose node is excluded. When the source is exhausted,
            // the set is emptied and null is returned.
            do {
                value = this.sourceResult.nextItem();
                if (value == null) {
                    this.excludedKeys.clear();
                    return value;
                }
            } while (this.excludedKeys.contains(value.getNode()));
            return value;
        }
    }
}
