package com.minetra.error.xquery;

/**
 * The place in a query where an XQuery error arose: the module, the line and
 * the column.
 */
public interface XQueryStackTraceElement {

    /**
     * @return the URI or file name of the module, or null for the main query
     */
    String getModuleURI();

    /**
     * @return the line in the module, 0 if unknown
     */
    int getLineNumber();

    /**
     * @return the column in the line, 0 if unknown
     */
    int getColumn();
}
