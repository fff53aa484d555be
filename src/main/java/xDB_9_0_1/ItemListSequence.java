package xDB_9_0_1;

import java.util.List;

/**
 * A result sequence over items that a function has already computed, returned in list order.
 */
public class ItemListSequence extends ResultSequence {
    private final List<? extends Item> items;
    private int position;

    public ItemListSequence(XQueryStackTraceElementImpl info, XQueryContext context, List<? extends Item> items) {
        super(info, context);
        this.items = items;
    }

    @Override
    public Item nextItem() {
        if (position >= items.size()) {
            return null;
        }
        return items.get(position++);
    }

    @Override
    public long getCount() {
        return items.size();
    }
}
