package com.minetra.error.xquery;

/**
 * A type error of a query: a value of the wrong type for an operation, or a
 * value that cannot be cast to the type asked for (e.g. XPTY0004, FORG0001).
 */
public class MinetraXQueryTypeException extends MinetraXQueryErrorException {

    public MinetraXQueryTypeException(String message) {
        super(message);
    }

    public MinetraXQueryTypeException(XQueryStackTraceElement location, String w3cCode,
            String message) {
        super(location, w3cCode, message);
    }

    public MinetraXQueryTypeException(XQueryStackTraceElement location, String w3cCode,
            Throwable cause, String message) {
        super(location, w3cCode, cause, message);
    }
}
