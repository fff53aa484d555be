/*
 * Base for iterators that are their own Iterable. iterator() returns the same instance, so a
 * second for-each continues where the first stopped. remove always throws.
 */
package xDB_9_0_1;

import com.minetra.util.interfaces.IterableIterator;

public abstract class IterableIteratorBase<T> implements IterableIterator<T> {
	/**
	 * @return <code>this</code>
	 */
	public final IterableIterator<T> iterator() {
		return this;
	}
	
	/**
	 * Unconditionally throws an <code>UnsupportedOperationException</code>.
	 * 
	 * @throws UnsupportedOperationException
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
