package com.minetra.error.xquery;

import com.minetra.error.MinetraException;

/**
 * A call of a function that no module in scope declares (XPST0017).
 */
public class MinetraXQueryUnknownFunctionException extends MinetraXQueryException {

    /**
     * @param location the place of the call
     * @param function the name and arity of the function, e.g. "f:g/2"
     */
    public MinetraXQueryUnknownFunctionException(XQueryStackTraceElement location, String function) {
        super(MinetraException.XQUERY_UNKNOWN_FUNCTION, location, "XPST0017", null,
                "Unknown function " + function);
    }
}
