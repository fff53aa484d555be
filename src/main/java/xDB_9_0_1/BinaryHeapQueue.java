package xDB_9_0_1;

import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A binary heap priority queue.
 */
public abstract class BinaryHeapQueue<E> extends AbstractQueue<E> {

	/**
	 * A heap ordered by lessThan, with the head at index 0 and the children of k at 2k+1 and 2k+2.
	 */
	private E[] heap;

	private int size;

	@SuppressWarnings("unchecked")
	public BinaryHeapQueue() {
		heap = (E[]) new Object[4];
	}

	@SuppressWarnings("unchecked")
	public BinaryHeapQueue(Collection<? extends E> contents) {
		// The toArray result becomes the storage; heapifying starts at the last parent, so size 10
		// starts at index 4.
		heap = (E[]) contents.toArray();
		size = heap.length;
		for (int i = size / 2 - 1; i >= 0; i--) {
			siftDownAt(i, heap[i]);
		}
	}

	/*
	 * Abstract
	 */

	/**
	 * Compares two elements to see if the first should be ranked before the second.
	 * 
	 * @param left
	 * @param right
	 * @return <code>true</code> if <code>left</code> ranks before <code>right</code>.
	 *         <code>false</code> in all other cases.
	 */
	public abstract boolean lessThan(E left, E right);

	/**
	 * Retrieves, but does not remove, the head of this queue, or returns <tt>null</tt> if this queue is empty.
	 * 
	 * @return the head of this queue, or <tt>null</tt> if this queue is empty.
	 */
	public E peek() {
		return size == 0 ? null : heap[0];
	}

	/**
	 * Inserts the specified element into this priority queue.
	 * 
	 * @return <tt>true</tt>
	 */
	public boolean offer(E o) {
		// Room is made first, because size is incremented before the slot is written.
		grow();
		int k = size++;
		// move heap entries until the entry can be inserted
		while (k > 0) {
			int parent = (k - 1) / 2;
			E e = heap[parent];
			// The loop stops only when the parent strictly ranks first, so an equal element moves
			// above its parent.
			if (lessThan(e, o)) {
				break;
			}
			heap[k] = e;
			k = parent;
		}
		heap[k] = o;
		return true;
	}

	/**
	 * Causes the entry at the root of the heap to fall into its correct place.
	 */
	public void reheapTop() {
		// Call this after the head's ranking has changed in place; on an empty queue it writes
		// null to heap[0].
		siftDownTop(heap[0]);
	}

	/*
	 * Inherited
	 */

	// BEGIN Queue
	/**
	 * Retrieves and removes the head of this queue, or returns <tt>null</tt> if this queue is empty.
	 * 
	 * @return the head of this queue, or <tt>null</tt> if this queue is empty.
	 */
	public E poll() {
		if (size == 0) {
			return null;
		}
		E result = heap[0];
		size--;
		// The last element replaces the root and sinks, and its old slot is cleared so it is not
		// retained.
		E x = heap[size];
		heap[size] = null;
		if (size > 0)
			siftDownTop(x);
		return result;
	}

	// END Queue

	// BEGIN Collection
	/**
	 * Returns an iterator over the elements in this collection.
	 * 
	 * @return an iterator over the elements in this collection.
	 */
	@Override
	public Iterator<E> iterator() {
		// Iteration follows heap array order rather than priority order, and it is read-only.
		return Collections.unmodifiableList(Arrays.asList(heap).subList(0, size)).iterator();
	}

	/**
	 * Returns the number of elements in this collection.
	 * 
	 * @return the number of elements in this collection.
	 */
	@Override
	public int size() {
		return size;
	}

	/**
	 * Removes all of the elements from this collection. The collection will be empty after this method returns.
	 */
	@Override
	public void clear() {
		Arrays.fill(heap, 0, size, null);
		size = 0;
	}

	// END Collection

	/*
	 * Helpers
	 */

	private void grow() {
		if (heap.length == size) {
			// Capacity doubles with a minimum of 8, so a heap built from an empty collection grows
			// to 8.
			int newCapacity = Math.max(size * 2, 8);
			@SuppressWarnings("unchecked")
			E[] newHeap = (E[]) new Object[newCapacity];
			System.arraycopy(heap, 0, newHeap, 0, size);
			heap = newHeap;
		}
	}

	private void siftDownTop(E e) {
		siftDownAt(0, e);
	}

	private void siftDownAt(int k, E e) {
		while (true) {
			int l = 2*k+1;
			if (l >= size)
				break;
			int r = l+1;
			// The child that ranks first is chosen, and the right child wins ties.
			int c = r >= size || lessThan(heap[l], heap[r]) ? l : r;
			E ce = heap[c];
			if (lessThan(e, ce))
				break;
			heap[k] = ce;
			k = c;
		}
		heap[k] = e;
	}
}
