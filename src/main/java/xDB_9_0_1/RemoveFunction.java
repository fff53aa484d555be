/*
 * Reads the position from the second argument, then streams the first argument once into a new
 * list, skipping the item whose running count equals that position. The list is returned as an
 * ItemListSequence.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * fn:remove($target, $position): the sequence without the item at the given position (counted
 * from 1); a position outside the sequence leaves it unchanged.
 */
public class RemoveFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ITEM_ZERO_OR_MORE,
            SequenceType.ofSchemaType((short) 305) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        long remove = args[1].nextItem().asLong();
        List<Item> result = new ArrayList<Item>();
        long position = 0;
        Item item;
        while ((item = args[0].nextItem()) != null) {
            // The pre-increment makes counting start at 1. Removing position 2 from (a, b, c)
            // skips b and gives (a, c). A position of 0, or one above the length, never matches,
            // so every item is kept.
            if (++position != remove) {
                result.add(item);
            }
        }
        return new ItemListSequence(info, context, result);
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
