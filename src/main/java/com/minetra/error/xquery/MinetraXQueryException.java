package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * Base of the exceptions raised while compiling or evaluating an XQuery. Each
 * carries an error code of {@link MinetraException}, the W3C error code (such
 * as XPTY0004) where one applies, and the place in the query where it arose.
 */
public abstract class MinetraXQueryException extends MinetraException {

    private final String w3cCode;

    private final XQueryStackTraceElement location;

    protected MinetraXQueryException(int code, XQueryStackTraceElement location, String w3cCode,
            Throwable cause, String message) {
        super(code, cause, message);
        this.location = location;
        this.w3cCode = w3cCode;
    }

    /**
     * @return the W3C error code, e.g. "XPST0003", or null if none applies
     */
    public String getW3CCode() {
        return w3cCode;
    }

    /**
     * The message of the query error, preceded by its W3C code and by the
     * module, line and column where it arose, as far as they are known.
     */
    @Override
    public String getSimpleMessage() {
        String message = super.getSimpleMessage();
        StringBuilder sb = new StringBuilder();
        if (w3cCode != null) {
            sb.append('[').append(w3cCode).append("] ");
        }
        if (location != null && location.getLineNumber() > 0) {
            if (location.getModuleURI() != null) {
                sb.append(location.getModuleURI()).append(':');
            }
            sb.append(location.getLineNumber()).append(':')
                    .append(location.getColumn()).append(": ");
        }
        if (message != null) {
            sb.append(message);
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}
