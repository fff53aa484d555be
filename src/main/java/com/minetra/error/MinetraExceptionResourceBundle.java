package com.minetra.error;

import java.util.ListResourceBundle;

/**
 * Base of the resource bundles that hold the message texts of error and
 * message codes. Each subclass returns its (key, text) pairs from
 * {@link #getContents()}; a key is the decimal string of its code, built with
 * {@link #asString(int)}, so that a lookup by
 * <code>getString(String.valueOf(code))</code> finds it.
 */
public abstract class MinetraExceptionResourceBundle extends ListResourceBundle {

    /**
     * Converts a code to the key under which its text is stored.
     *
     * @param code the error or message code
     * @return the decimal string of the code, e.g. "1822" for 1822
     */
    protected static String asString(int code) {
        return String.valueOf(code);
    }
}
