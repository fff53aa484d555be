package xDB_9_0_1;

import java.util.Iterator;
import java.util.NoSuchElementException;

import com.minetra.util.interfaces.IterableIterator;

/**
 * Static methods that make an {@link IterableIterator} of a plain Iterator.
 */
public final class IterableIterators {

	private IterableIterators() {
	}

	/**
	 * Returns an IterableIterator with no elements.
	 */
	public static <T> IterableIterator<T> empty() {
		return new IterableIteratorBase<T>() {
			public boolean hasNext() {
				return false;
			}

			public T next() {
				throw new NoSuchElementException();
			}
		};
	}

	/**
	 * Returns an IterableIterator over the elements of an Iterator. The given
	 * iterator is returned itself when it already is an IterableIterator;
	 * otherwise the result delegates to it, remove() included.
	 */
	@SuppressWarnings("unchecked")
	public static <T> IterableIterator<T> wrap(final Iterator<? extends T> iterator) {
		if (iterator instanceof IterableIterator) {
			return (IterableIterator<T>) iterator;
		}
		return new IterableIteratorBase<T>() {
			public boolean hasNext() {
				return iterator.hasNext();
			}

			public T next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				iterator.remove();
			}
		};
	}

	/**
	 * Views an IterableIterator of a subtype as one of its supertype. Since the
	 * elements are only read from it, the same object serves.
	 */
	@SuppressWarnings("unchecked")
	public static <T> IterableIterator<T> upcast(IterableIterator<? extends T> iterator) {
		return (IterableIterator<T>) iterator;
	}
}
