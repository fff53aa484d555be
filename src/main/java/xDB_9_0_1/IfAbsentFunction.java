package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * xdb:if-absent: the first argument, or the second when the first is the empty sequence.
 */
public class IfAbsentFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        // The second argument is evaluated only when the first is empty.
        ResultSequence first = args[0].evaluate(context, ordered);
        Item item = first.nextItem();
        if (item == null) {
            return args[1].evaluate(context, ordered);
        }
        List<Item> items = new ArrayList<Item>();
        do {
            items.add(item);
        } while ((item = first.nextItem()) != null);
        return new ItemListSequence(info, context, items);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 2;
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }


    public boolean isUpdating() {
        return false;
    }
}
