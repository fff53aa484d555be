package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * A query that attempts an operation which its policy or the user's rights do
 * not allow, such as reading a document or using a Java class.
 */
public class MinetraXQuerySecurityException extends MinetraXQueryException {

    public MinetraXQuerySecurityException(XQueryStackTraceElement location, String message) {
        this(location, null, message);
    }

    public MinetraXQuerySecurityException(XQueryStackTraceElement location, String w3cCode,
            String message) {
        super(MinetraException.XQUERY_OPERATION_NOT_ALLOWED, location, w3cCode, null, message);
    }
}
