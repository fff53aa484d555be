package com.minetra.plugin.interfaces;

import java.util.List;

/**
 * The query passed to MinetraExternalIndexIf.query; getKeys supplies the values looked up.
 */
public interface MinetraIndexQueryIf {
    /**
     * Retrieves the keys by which to perform a query.
     *
     * @return the keys to search for
     */
    List<?> getKeys();

    /**
     * Gets whether the score must be supplied or not.
     *
     * @return true if the result items should carry a relevance score
     */
    boolean needScore();
}
