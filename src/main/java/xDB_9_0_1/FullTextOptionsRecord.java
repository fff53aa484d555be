package xDB_9_0_1;

/**
 * Element record with only the slot constructor of its base.
 */
public final class FullTextOptionsRecord extends AbstractFullTextOptionsRecord {
	public FullTextOptionsRecord(Page owner, int startSlot) {
		super(owner, startSlot);
	}
}
