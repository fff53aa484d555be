/*
 * Evaluates its single argument and returns its items unchanged if there are at most one of them.
 * Otherwise it raises FORG0003.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * fn:zero-or-one: the argument, which must hold at most one item.
 */
public class ZeroOrOneFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        ResultSequence source = args[0].evaluate(context, ordered);
        List<Item> items = new ArrayList<Item>();
        // The code reads at most two items. The second is pulled only to detect an excess item, so
        // a long sequence is never read in full before the error.
        Item item = source.nextItem();
        if (item != null) {
            items.add(item);
            if (source.nextItem() != null) {
                throw new MinetraXQueryErrorException(info, "FORG0003", "fn:zero-or-one called with a sequence containing more than one item");
            }
        }
        // An empty input gives an empty ItemListSequence, and a single item comes back as a
        // one-item list.
        return new ItemListSequence(info, context, items);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_OPTIONAL;
    }


    public boolean isUpdating() {
        return false;
    }
}
