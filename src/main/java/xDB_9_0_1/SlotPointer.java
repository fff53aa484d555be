/*
 * A page slot node whose assign links the given slot, which must be a SlotPointer, as its next
 * reference.
 */
package xDB_9_0_1;

public final class SlotPointer
    extends PageSlotNode
{
    /**
     * Creates a new SlotPointer
     *
     * @param page
     */
    public SlotPointer(Page page, int key)
    {
        super(page, key);
    }

    @Override
    public void assign(KeySlot x)
    {
        setNextRef((SlotPointer) x);
    }
}
