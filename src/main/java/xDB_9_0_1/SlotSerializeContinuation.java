package xDB_9_0_1;

/**
 * A range of a page with its free space, chained to a next stage.
 */
public abstract class SlotSerializeContinuation extends ChainedStage
{
    public final Page page;

    /**
     * Start offset of entry in page.
     */
    public final int start;

    /**
     * End offset of entry in page.
     */
    public final int end;

    /**
     * Free space in entry.
     */
    public int freeSpace;

    /**
     * page, start and end are fixed for the entry's life. freeSpace is the only field that can
     * change.
     */
    public SlotSerializeContinuation(Page slotpage, int start, int end, int freeSpace, ChainedStage next) {
        super(next);
        this.page = slotpage;
        this.start = start;
        this.end = end;
        this.freeSpace = freeSpace;
    }

}
