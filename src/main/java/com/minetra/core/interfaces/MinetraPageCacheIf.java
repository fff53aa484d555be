package com.minetra.core.interfaces;

/**
 * MinetraPageCacheIf is an artificial page cache, used as a parameter for initialization of a driver.
 *
 *
 */

public interface MinetraPageCacheIf {
    /**
     * Returns the number of pages in the page cache.
     */
    public int getCachePages();
}
