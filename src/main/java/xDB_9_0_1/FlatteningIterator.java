package xDB_9_0_1;

import java.util.Iterator;

/**
 * Iterates over the given items depth-first: an item that is an Iterator is replaced by the
 * items it returns, and null items are skipped.
 */
public final class FlatteningIterator extends IterableIteratorBase<Object> {
	private final Object[] items;

	private int index;

	private IteratorStack iterators;

	/**
	 * hasNext fetches ahead into this field. null stands for exhaustion, which is why null items
	 * are skipped rather than returned.
	 */
	private Object peeked;

	public FlatteningIterator(final Object[] result) {
		this.items = result;
	}

	public boolean hasNext() {
		if (this.peeked != null) {
			return true;
		}
		// next returns a new item here because peeked is still null at this point.
		this.peeked = this.next();
		return this.peeked != null;
	}

	public Object next() {
		if (this.peeked != null) {
			final Object tmp = this.peeked;
			this.peeked = null;
			return tmp;
		}
		IteratorStack iterators = this.iterators;
		Iterator<?> iterator;
		Object o;
		for (;;) {
			if (iterators == null) {
				// We're not inside a nested iterator:
				if (this.items == null) {
					return null;
				} else if (this.index >= this.items.length) {
					return null;
				}
				o = this.items[this.index++];
			} else {
				// Else, we're in the middle of exploring a nested iterator:
				iterator = IteratorStack.getIterator(iterators);
				if (!iterator.hasNext()) {
					// Iterator depleted; pop the stack to the previous iterator:
					this.iterators = iterators = IteratorStack.getNext(iterators);
					continue;
				}
				o = iterator.next();
			}
			// No Nulls:
			if (o != null) {
				// Iterators are descended into:
				if (!(o instanceof Iterator)) {
					return o;
				}
				// Pushed on the stack, so its items come before the rest of the outer sequence.
				// For example, a, [b, c], d yields a, b, c, d.
				this.iterators = iterators = new IteratorStack((Iterator<?>) o, iterators);
			}
		}
	}

	// Linked stack of the iterators being explored
	private static final class IteratorStack {
		private final Iterator<?> iterator;

		private final IteratorStack next;

		private IteratorStack(final Iterator<?> iterator, final IteratorStack next) {
			this.iterator = iterator;
			this.next = next;
		}

		public static Iterator getIterator(final IteratorStack stack) {
			return stack.iterator;
		}

		public static IteratorStack getNext(final IteratorStack stack) {
			return stack.next;
		}
	}
}
