package com.minetra.plugin.interfaces;

import java.util.Iterator;

/**
 * Result set returned from a plugin query.
 */
public interface MinetraIndexQueryResultIf {

    /**
     * The wildcard lets an implementation return an iterator of its own Item subtype.
     */
    Iterator<? extends Item> getItems();

    public interface Item {

        long getValue();

        double getScore();
    }
}
