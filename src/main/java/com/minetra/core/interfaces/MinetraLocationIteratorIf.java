package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * iterate a list of locations in a document allows you to change iterates locations in a document
 *
 */
public interface MinetraLocationIteratorIf extends IterableIterator<MinetraLocationIf> {
    /**
     * determine whether the next method will return a next element.
     *
     * @return boolean true if there are more elements
     */
    public boolean hasNext();

    /**
     * determine whether the prev method will return a previous element.
     *
     * @return boolean true if there are previous elements
     */
    public boolean hasPrevious();

    /**
     * returns the number of items canceled by remove().
     */
    public int size();

    /**
     * returns the next location.
     *
     * @return the next location
     */
    public MinetraLocationIf next();

    /**
     * returns the previous location.
     *
     * @return the previous location
     */
    public MinetraLocationIf previous();

}
