package xDB_9_0_1;

/**
 * A key slot that refers to another slot (see PageSlotRecord for its layout).
 */
public final class SlotRef extends PageSlotRecord {

    public SlotRef(Page page, int slot) {
        super(page, slot);
    }

    @Override
    public void assign(KeySlot x) {
        // x must be a SlotRef. Any other KeySlot throws ClassCastException.
        setRef((SlotRef) x);
    }
}
