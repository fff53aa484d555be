/*
 * Yields no items at all: hasNext always answers false, next always throws NoSuchElementException,
 * and remove is not supported.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over no items.
 */
public final class EmptyItemIterator implements Iterator<Item> {

    public boolean hasNext() {
        return false;
    }

    public Item next() {
        throw new NoSuchElementException();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
