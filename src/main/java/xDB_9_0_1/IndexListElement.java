package xDB_9_0_1;

/**
 *
 * A tree node stored in a page slot.
 *
 */
public final class IndexListElement extends AbstractIndexListElement {

    /**
     * Create a new pageslot node.
     */
    public IndexListElement(final Page top, final int slot) {
        super(top, slot);
    }

	@Override
	public TreeElement<PersistentIndex> getNode() {
		return getLinkedNode();
	}

	@Override
	public void setNode(TreeElement<PersistentIndex> node) {
		// The cast needs an IndexListElement; any other TreeElement throws ClassCastException.
		setLinkedNode((IndexListElement) node);
	}

	@Override
	public PersistentIndex getValue() {
		return getSlotValue();
	}

	
}
