package xDB_9_0_1;

/**
 * A persistent link record of a library (see PageLinkSlot for its layout): a link to the next record and a target.
 */
public final class PageRef extends PageLinkSlot {

    public PageRef(Page page, int slot) {
        super(page, slot);
    }
}
