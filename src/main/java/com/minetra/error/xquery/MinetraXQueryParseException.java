package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * A query that cannot be parsed or that fails a static check (e.g. XPST0003).
 */
public class MinetraXQueryParseException extends MinetraXQueryException {

    public MinetraXQueryParseException(XQueryStackTraceElement location, String w3cCode,
            String message) {
        this(location, w3cCode, null, message);
    }

    public MinetraXQueryParseException(XQueryStackTraceElement location, String w3cCode,
            Throwable cause, String message) {
        super(MinetraException.XQUERY_PARSE_ERROR, location, w3cCode, cause, message);
    }
}
