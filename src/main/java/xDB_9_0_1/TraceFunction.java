/*
 * A two-argument trace function that passes its first argument's sequence through unchanged. When
 * a debug writer is available, it prints each item as the item is pulled. Each printed item is
 * prefixed with the call's stack-trace element and the label taken from the second argument.
 */
package xDB_9_0_1;

import java.io.PrintWriter;

public class TraceFunction extends TypedFunction {
    private static final SequenceType[] argTypes;

    public boolean acceptsArgCount(final int argc) {
        return argc == 2;
    }

    @Override
    public ResultSequence evaluate(final XQueryStackTraceElementImpl info, final XQueryContext context, final boolean ordered, final ResultSequence[] args) {
        final PrintWriter stream = info.getSettings().getDebugWriter(context, 0);
        // Without a debug writer, the input is returned as is, so nothing is printed and the label
        // argument is never evaluated.
        if (stream == null) {
            return args[0];
        }
        final Item outLabel = args[1].computeItem();
        final String outLabelStr = outLabel.asString();
        final ResultSequence origRes = args[0];
        return new TraceResult(context, info, stream, origRes, outLabelStr);
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    static {
        argTypes = new SequenceType[]{SequenceType.ITEM_ZERO_OR_MORE, SequenceType.ATOMIC_ONE};
    }

    private static class TraceResult extends ResultSequence {
        private ResultSequence inner;
        private final String prefix;
        private final PrintWriter stream;

        public TraceResult(final XQueryContext context, final XQueryStackTraceElementImpl info, final PrintWriter debugStream, final ResultSequence subres, final String label) {
            super(info, context);
            this.stream = debugStream;
            this.prefix = info + label;
            this.inner = subres;
        }

        @Override
        public Item nextItem() {
            final Item next = this.inner.nextItem();
            // A null item ends the inner sequence; nothing is printed for it, and the null is
            // passed on.
            if (next != null) {
                this.stream.println(this.prefix + ':' + next.toString());
            }
            return next;
        }

        @Override
        public long getCount() {
            // The count comes straight from the inner sequence rather than through nextItem, so
            // counting prints no trace lines here.
            return this.inner.getCount();
        }
    }

    @Override
    public SequenceType[] getArgumentTypes(final int argc) {
        return TraceFunction.argTypes;
    }
}
