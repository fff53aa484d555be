/*
 * Page-slot B-tree node whose visit passes the node, cast to LeafEntry, to visitEntry.
 */
package xDB_9_0_1;

public final class LeafEntry extends BTreeNode {

    public LeafEntry(Page page, int slot) {
        super(page, slot);
    }

    @Override
    public void visit(KeySlot node) {
        visitEntry((LeafEntry) node);
    }

}
