package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

/**
 * iterate a list of nodes in a document allows you to change iterates nodes in a document
 *
 */
public interface MinetraNodeIteratorIf extends IterableIterator<MinetraNodeIf> {
    /**
     * determine whether a call to the next method will succeed
     *
     * @return boolean true if there are more Nodes
     */
    public boolean hasNext();

    /**
     * returns the number of items canceled by remove().
     */
    public int size();

    /**
     * gets the next node from the table.
     *
     * @return the next node
     */
    public MinetraNodeIf next();

    /**
     * removes node.
     */
    public void remove();

}
