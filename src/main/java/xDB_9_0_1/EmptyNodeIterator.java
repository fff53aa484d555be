/*
 * A sequence with no items: computeItem yields null and getCount reports zero.
 */
package xDB_9_0_1;

public final class EmptyNodeIterator extends SingleItemSequence {

	public EmptyNodeIterator(XQueryStackTraceElementImpl info) {
		super(info, null);
	}

	@Override
	public Item computeItem() {
		return null;
	}

	@Override
	public long getCount() {
		return 0;
	}
}
