/*
 * Implements fn:reverse. createResult builds a ReverseResult, which evaluates its single argument
 * straight away. On the first nextItem() it drains that argument onto a linked stack, and each
 * call after that pops one item, so items come out last-first. Stack nodes are immutable and each
 * holds one item and a link to the node below.
 */
package xDB_9_0_1;

public class ReverseFunction
    implements FunctionDefinition
{
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction args[])
    {
        return new ReverseResult(info, context, ordered, args);
    }

    public boolean acceptsArgCount(int argc) {
        // Only one argument is accepted.
        return argc == 1;
    }

    public boolean isUpdating() {
        return false;
    }

    /**
     * Lazily reverses its input, draining it fully on the first call to nextItem().
     */
    private static class ReverseResult
        extends ResultSequence
    {
        private final ResultSequence input;
        private boolean initialized;
        private StackElt stack;

        public ReverseResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction args[])
        {
            super(info, context);
            // The argument is evaluated in the constructor, using the caller's ordered flag.
            input = args[0].evaluate(context, ordered);
        }

        @Override
        public Item nextItem() {
            if (!initialized)
                initialize();
            // A null stack means the input was empty or every item has been returned.
            if (stack == null) {
                return null;
            } else {
                Item retval = StackElt.getValue(stack);
                stack = StackElt.getNext(stack);
                return retval;
            }
        }

        private void initialize() {
            Item value;
            // Input (1, 2, 3) builds the stack 3 → 2 → 1, so the results are 3, 2, 1.
            while ((value = input.nextItem()) != null) 
                stack = new StackElt(value, stack, null);

            initialized = true;
        }

        /**
         * Valid only before iteration begins, since the input is drained on the first nextItem().
         */
        @Override
        public long getCount() {
            assert !initialized;
            return input.getCount();
        }

        @Override
        public int getProperties() {
            // Passes the input's property bits through with bit 0x2 cleared.
            return input.getProperties() & 0xfffffffd;
        }
    }

    private static final class StackElt
    {
        public static Item getValue(StackElt elt) {
            return elt.value;
        }

        public static StackElt getNext(StackElt elt) {
            return elt.next;
        }

        private final Item value;
        private final StackElt next;

        private StackElt(Item value, StackElt next)
        {
            this.value = value;
            this.next = next;
        }

        /**
         * The marker is ignored, and the only caller passes null.
         */
        public StackElt(Item value, StackElt next, ReverseFunction$1 accessMarker) {
            this(value, next);
        }
    }


    public SequenceType getSignature()
    {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }
}
