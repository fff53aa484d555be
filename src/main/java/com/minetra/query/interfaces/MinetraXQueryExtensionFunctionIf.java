package com.minetra.query.interfaces;

import java.util.Iterator;

/**
 * A function implemented in Java that a query calls as an external or
 * extension function (see {@link MinetraXQueryQueryIf#setFunction} and
 * {@link MinetraXQueryCompilerIf#setFunction}), or that highlights full-text
 * search results (see {@link MinetraXQueryQueryIf#setHighlighter}).
 */
public interface MinetraXQueryExtensionFunctionIf {

    /**
     * Calls the function.
     *
     * @param args one element per argument of the call: the values of the
     *            argument's sequence, which can be read only once and only
     *            during the call
     * @return the values of the result sequence; each element is a Java
     *         object that the query converts to items (a value, a node, or an
     *         array or collection of those)
     */
    Object[] call(Iterator<? extends MinetraXQueryValueIf>[] args);
}
