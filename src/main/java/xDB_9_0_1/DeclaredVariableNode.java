/*
 * Reads a declared variable's cached value as a lazy sequence. evaluate returns a window over the
 * value found at this node's address, starting at index zero with unbounded length. The inner
 * result reads items by a zero-based start plus a running index, and wraps each read in
 * enterVariable and exitVariable for the same address. Subsequences are built as new windows over
 * the same cached value, converting one-based XPath positions to zero-based offsets.
 */
package xDB_9_0_1;

import java.util.Iterator;

public class DeclaredVariableNode extends AbstractFunction {
    private final int address;

    public DeclaredVariableNode(XQueryStackTraceElementImpl info, int address) {
        super(info);
        this.address = address;
    }

    @Override
    public ResultSequence evaluate(final XQueryContext context, boolean ordered) {
        return new DeclaredVariableResult(context, 0, Integer.MAX_VALUE);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    public static int getAddress(DeclaredVariableNode variable) {
        return variable.address;
    }

    private class DeclaredVariableResult extends ResultSequence {
        private final CachedVariableValue variableValue;
        private final int start;
        private final int length;
        private int index;

        public DeclaredVariableResult(XQueryContext context, int start, int length) {
            super(DeclaredVariableNode.this.info, context);
            this.variableValue = context.getDeclaredVariable(DeclaredVariableNode.getAddress(DeclaredVariableNode.this));
            assert start >= 0 : start;
            this.start = start;
            assert length >= 0 : length;
            this.length = length;
            this.index = 0;
        }

        @Override
        public Item nextItem() {
            if (this.index >= this.length)
                return null;
            this.context.enterVariable(DeclaredVariableNode.getAddress(DeclaredVariableNode.this));
            // The index is read, then advanced, so with start 2 the first call reads item 2 and
            // the next reads item 3.
            Item value = this.variableValue.getItem(this.index++ + this.start);
            this.context.exitVariable(DeclaredVariableNode.getAddress(DeclaredVariableNode.this));
            return value;
        }

        @Override
        public Iterator<Item> getLibraryIterator() {
            return this.variableValue.getIterator();
        }

        @Override
        public long getCount() {
            // The count is the window length or the items left after start, whichever is smaller,
            // and never below zero; with 10 items, start 3 and length 4 gives 4, and start 12
            // gives 0.
            return Math.max(0L, Math.min((long)this.length, this.variableValue.getCount() - this.start));
        }

        @Override
        public Item itemAt(long n) {
            // n is one-based, so n = 1 with start 3 reads zero-based item 3; an index beyond int
            // range gives null.
            long idx = this.start + n - 1L;
            return (idx > 2147483647L) ? null : this.variableValue.getItem((int)idx);
        }

        @Override
        public ResultSequence subsequenceFrom(long st) {
            return subsequence(st, 2147483647L);
        }

        @Override
        public ResultSequence subsequence(long subStart, long subLength) {
            // A start at or before position 1 drops the positions that lie before it from the
            // length; start -1 with length 5 becomes start 1 with length 3.
            if (subStart <= 0L) {
                subLength += subStart - 1L;
                subStart = 1L;
            }
            // st is one-based, hence the minus one when the new window is built; start 0, subStart
            // 2, subLength 3 and length 10 give a window at index 1 holding 3 items.
            long st = this.start + subStart;
            int startInt = (st > 2147483647L) ? Integer.MAX_VALUE : (int)st;
            long len = Math.min(subLength, this.length - subStart + 1L);
            int lengthInt = (len < 0L) ? 0 : ((len > 2147483647L) ? Integer.MAX_VALUE : (int)len);
            return new DeclaredVariableResult(this.context, startInt - 1, lengthInt);
        }

        @Override
        public int getProperties() {
            return this.variableValue.getItemType();
        }
    }
}
