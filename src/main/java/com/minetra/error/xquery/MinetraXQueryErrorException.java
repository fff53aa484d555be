package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * A dynamic or static error of a query with a W3C error code, such as
 * FODC0002 or XQDY0074.
 */
public class MinetraXQueryErrorException extends MinetraXQueryException {

    public MinetraXQueryErrorException(String message) {
        this(null, null, null, message);
    }

    public MinetraXQueryErrorException(XQueryStackTraceElement location, String w3cCode,
            String message) {
        this(location, w3cCode, null, message);
    }

    public MinetraXQueryErrorException(XQueryStackTraceElement location, String w3cCode,
            Throwable cause, String message) {
        super(MinetraException.XQUERY_ERROR_VALUE, location, w3cCode, cause, message);
    }
}
