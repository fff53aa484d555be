package xDB_9_0_1;

/**
 * Element record with only the slot constructor of its base.
 */
public final class SlotNode2 extends ElementRecord {
	public SlotNode2(Page owner, int startSlot) {
		super(owner, startSlot);
	}
}
