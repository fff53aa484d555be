package xDB_9_0_1;

/**
 * A persistent list of ids of a document, kept in a tree of pages (see IdListNode).
 */
public final class IdListNodeImpl extends IdListNode {

    public IdListNodeImpl(Page page, int slot) {
        super(page, slot);
    }
}
