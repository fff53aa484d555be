package xDB_9_0_1;

/**
 *
 * A tree node stored in a page slot.
 *
 */
public final class PageSlotNode2 extends AbstractPageSlotNode {

    /**
     * Create a new pageslot node.
     */
    public PageSlotNode2(final Page top, final int slot) {
        super(top, slot);
    }

	@Override
	public TreeElement<PersistentIndex> getNode() {
		return getLinkedNode();
	}

	@Override
	public void setNode(TreeElement<PersistentIndex> node) {
		// The cast needs a PageSlotNode2; any other TreeElement throws ClassCastException.
		setLinkedNode((PageSlotNode2) node);
	}

	@Override
	public PersistentIndex getValue() {
		return getSlotValue();
	}

	
}
