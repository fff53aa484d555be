package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * fn:insert-before($target, $position, $inserts): the target with the inserts placed before the
 * item at the given position. A position below 1 inserts at the start, one past the end or more
 * at the end.
 */
public class InsertBeforeFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ITEM_ZERO_OR_MORE,
            SequenceType.ofSchemaType((short) 305), SequenceType.ITEM_ZERO_OR_MORE };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 3;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        long insertAt = Math.max(1, args[1].nextItem().asLong());
        List<Item> result = new ArrayList<Item>();
        long position = 0;
        boolean inserted = false;
        Item item;
        while ((item = args[0].nextItem()) != null) {
            if (++position == insertAt) {
                addAll(result, args[2]);
                inserted = true;
            }
            result.add(item);
        }
        if (!inserted) {
            addAll(result, args[2]);
        }
        return new ItemListSequence(info, context, result);
    }

    private static void addAll(List<Item> list, ResultSequence seq) {
        Item item;
        while ((item = seq.nextItem()) != null) {
            list.add(item);
        }
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }

    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return ARG_TYPES;
    }
}
