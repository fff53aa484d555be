/*
 * Captures the current values of a fixed list of variable slots as one BindingTuple. evaluate
 * returns a sequence with a single item that reads the context bindings when it is first pulled
 * and then ends. The static getters expose the info and the slot array.
 */
package xDB_9_0_1;

public class SlotBinder extends AbstractFunction {

    /**
     * Holds the array passed to the constructor, and getSlots returns that same array.
     */
    private final int[] slots;

    public SlotBinder(XQueryStackTraceElementImpl info, int[] varAddrs) {
        super(info);
        slots = varAddrs;
    }

    @Override
    public ResultSequence evaluate(XQueryContext context, boolean preserve) {
        return new TupleBinderResult(context);
    }

    @Override
    public SequenceType getSignature() {
        return SequenceType.TUPLE;
    }

    private class TupleBinderResult extends ResultSequence {

        private boolean done;

        public TupleBinderResult(XQueryContext context) {
            super(SlotBinder.this.info, context);
        }

        @Override
        public Item nextItem() {
            if (done) {
                return null;
            } else {
                // Bindings are read when nextItem is first called, not when evaluate runs. The
                // tuple has one value per slot, in slot order.
                Value[] bindings = new Value[SlotBinder.this.slots.length];
                for (int i = 0; i < bindings.length; i++) {
                    bindings[i] = context.getBinding(SlotBinder.this.slots[i]);
                }
                BindingTuple result = new BindingTuple(bindings);
                // Marks the sequence as finished, so every later call returns null.
                done = true;
                return result;
            }
        }

        @Override
        public int getProperties() {
            return 0;
        }
    }

    public static XQueryStackTraceElementImpl getInfo(SlotBinder binder) {
        return binder.info;
    }

    public static int[] getSlots(SlotBinder binder) {
        return binder.slots;
    }
}
