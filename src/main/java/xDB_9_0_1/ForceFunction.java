package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * xdb:force: the argument, evaluated completely before the result is returned.
 */
public class ForceFunction implements FunctionDefinition {
    public ResultSequence createResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered, AbstractFunction[] args) {
        // The whole argument is evaluated now, so later reads no longer depend on the state the
        // lazy evaluation would otherwise have seen.
        ResultSequence source = args[0].evaluate(context, ordered);
        List<Item> items = new ArrayList<Item>();
        Item item;
        while ((item = source.nextItem()) != null) {
            items.add(item);
        }
        return new ItemListSequence(info, context, items);
    }

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.ITEM_ZERO_OR_MORE;
    }


    public boolean isUpdating() {
        return false;
    }
}
