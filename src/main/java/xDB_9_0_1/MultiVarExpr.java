/*
 * Evaluates a reference to a variable slot as a lazy sequence. The result object takes the slot's
 * bound value from the context when evaluate runs and then reads items by position. Each read of
 * the value is bracketed by enterVariable and exitVariable on the same slot index.
 */
package xDB_9_0_1;

import java.util.Iterator;

public class MultiVarExpr extends AbstractFunction {
    private final int variableIndex;

    public MultiVarExpr(XQueryStackTraceElementImpl info, int v) {
        super(info);
        this.variableIndex = v;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean ordered) {
        return new MultiVarResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    private final class MultiVarResult extends ResultSequence {
        private Value values;
        private int position;

        private MultiVarResult(XQueryContext context) {
            super(MultiVarExpr.this.info, context);
            // The binding is fetched once, so rebinding the slot later does not change which value
            // this result reads.
            this.values = context.getBinding(MultiVarExpr.this.variableIndex);
            this.position = 0;
        }

        @Override
        public Item nextItem() {
            context.enterVariable(MultiVarExpr.this.variableIndex);
            // Reads first and then increments position, so successive calls return items 0, 1, 2
            // and so on.
            Item value = this.values.get(this.position++);
            context.exitVariable(MultiVarExpr.this.variableIndex);
            return value;
        }

        @Override
        public Iterator<Item> getLibraryIterator() {

            context.enterVariable(MultiVarExpr.this.variableIndex);
            Iterator<Item> libraryValue = this.values.getLibraryIterator();

            context.exitVariable(MultiVarExpr.this.variableIndex);
            return libraryValue;
        }

        @Override
        public long getCount() {
            // The count comes from the whole value and ignores how many items have already been
            // read.
            return this.values.getCount();
        }
    }
}
