package xDB_9_0_1;

/**
 * A persistent slot value of a library (see PageSlotValue for its layout).
 */
public final class PageSlotRef extends PageSlotValue {

    public PageSlotRef(Page page, int slot) {
        super(page, slot);
    }
}
