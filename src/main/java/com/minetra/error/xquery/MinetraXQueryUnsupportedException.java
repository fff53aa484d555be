package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * A construct of the language or an optional feature that the engine does not
 * support.
 */
public class MinetraXQueryUnsupportedException extends MinetraXQueryException {

    public MinetraXQueryUnsupportedException(XQueryStackTraceElement location, String message) {
        this(location, null, message);
    }

    public MinetraXQueryUnsupportedException(XQueryStackTraceElement location, String w3cCode,
            String message) {
        super(MinetraException.XQUERY_UNSUPPORTED, location, w3cCode, null, message);
    }
}
