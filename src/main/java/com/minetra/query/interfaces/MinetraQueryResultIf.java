package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;

/**
 * The result of an XPath or XPointer query (see
 * {@link com.minetra.dom.interfaces.MinetraNodeIf#executeXPathQuery(String)}).
 */
public interface MinetraQueryResultIf {

    /**
     * @return the locations (nodes, points and ranges) that the query
     *         selected
     */
    MinetraLocationIteratorIf getLocationSetValue();
}
