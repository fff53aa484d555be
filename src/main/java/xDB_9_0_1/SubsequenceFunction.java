package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * fn:subsequence($source, $start, $length?): the items at the positions p with
 * round($start) <= p < round($start) + round($length), counted from 1. Without a length the
 * sequence runs to its end. Only the items up to the last wanted position are read.
 */
public class SubsequenceFunction extends TypedFunction {
    private static final SequenceType[] ARG_TYPES = { SequenceType.ITEM_ZERO_OR_MORE,
            SequenceType.ofSchemaType((short) 303), SequenceType.ofSchemaType((short) 303) };

    public boolean acceptsArgCount(int nargs) {
        return nargs == 2 || nargs == 3;
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, ResultSequence[] args) {
        double start = Math.floor(args[1].nextItem().asDouble() + 0.5);
        double end = Double.POSITIVE_INFINITY;
        if (args.length == 3) {
            end = start + Math.floor(args[2].nextItem().asDouble() + 0.5);
        }
        List<Item> result = new ArrayList<Item>();
        // NaN bounds select nothing, since every comparison with NaN is false.
        if (!(start < end)) {
            return new ItemListSequence(info, context, result);
        }
        long position = 0;
        Item item;
        while ((item = args[0].nextItem()) != null) {
            position++;
            if (position >= end) {
                break;
            }
            if (position >= start) {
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
