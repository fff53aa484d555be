package com.minetra.util.interfaces;

import java.util.Iterator;

/**
 * An Iterator that is also its own Iterable, so that a method can return one
 * object that callers either step through or use in a for-each loop.
 * {@link #iterator()} returns the object itself, so it can be iterated once
 * only.
 *
 * @param <T> the type of the elements
 */
public interface IterableIterator<T> extends Iterator<T>, Iterable<T> {

    /**
     * @return this object
     */
    @Override
    IterableIterator<T> iterator();
}
