package xDB_9_0_1;

import java.util.Iterator;

/**
 * Base class of the values holding at most one item, which computeItem gives.
 */
public abstract class AbstractValue implements Value {

	/**
	 * The single item, or null for the empty value.
	 */
	public abstract Item computeItem();

	public Item get(int index) {
		return index == 0 ? computeItem() : null;
	}

	public long getCount() {
		return computeItem() == null ? 0 : 1;
	}

	public Iterator<Item> getLibraryIterator() {
		return null;
	}

	/**
	 * Values that hold no node return themselves.
	 */
	public Value withSession(AbstractSession session) {
		return this;
	}
}
