package xDB_9_0_1;

/**
 * A persistent link node of a document: a select expression and the node it selects (see PageLinkNode).
 */
public final class PageLinkNodeImpl extends PageLinkNode {

    public PageLinkNodeImpl(Page page, int slot) {
        super(page, slot);
    }
}
