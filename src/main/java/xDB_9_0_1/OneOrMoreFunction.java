/*
 * Evaluates the single argument and reads all of its items into a list. It then raises an error
 * when the list is empty, or returns a list-backed sequence over the same items.
 */
package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * fn:one-or-more: the argument, which must hold at least one item.
 */
public class OneOrMoreFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        ResultSequence source = args[0].evaluate(context, ordered);
        List<Item> items = new ArrayList<Item>();
        Item item;
        // The argument is drained completely before returning, so the emptiness check runs before
        // the caller sees any item.
        while ((item = source.nextItem()) != null) {
            items.add(item);
        }
        // Zero items, for example from an empty path result, raise FORG0004.
        if (items.isEmpty()) {
            throw new MinetraXQueryErrorException(info, "FORG0004", "fn:one-or-more called with a sequence containing no items");
        }
        return new ItemListSequence(info, context, items);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceType getSignature() {
        // The declared result is any number of items with the possibly-empty flag cleared.
        return SequenceType.ITEM_ZERO_OR_MORE.withPossiblyEmpty(false);
    }


    public boolean isUpdating() {
        return false;
    }
}
