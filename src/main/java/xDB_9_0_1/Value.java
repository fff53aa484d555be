package xDB_9_0_1;

import java.util.Iterator;

/**
 * The value bound to a variable: a sequence of items with access by position.
 */
public interface Value {

	/**
	 * The item at the 0-based index, or null past the end.
	 */
	Item get(int index);

	/**
	 * The number of items.
	 */
	long getCount();

	/**
	 * The library values of the value, or null when it has none.
	 */
	Iterator<Item> getLibraryIterator();

	/**
	 * The value with its items bound to the session.
	 */
	Value withSession(AbstractSession session);
}
