package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * An internal error of the query engine: a state that a correct query cannot
 * bring about.
 */
public class MinetraXQueryInternalException extends MinetraXQueryException {

    public MinetraXQueryInternalException(String message) {
        this(null, null, message);
    }

    public MinetraXQueryInternalException(XQueryStackTraceElement location, String message) {
        this(location, null, message);
    }

    public MinetraXQueryInternalException(XQueryStackTraceElement location, Throwable cause,
            String message) {
        super(MinetraException.XQUERY_INTERNAL_ERROR, location, null, cause, message);
    }
}
