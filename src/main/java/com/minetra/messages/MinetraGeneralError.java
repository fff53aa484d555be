/*
 * Static entry points for general error messages: every getMessage overload funnels into the
 * Object[] form. That form formats through one shared MinetraResources bound to
 * MinetraGeneralErrorResources and returns null for an unknown id.
 */
package com.minetra.messages;

/**
 * A collection of constants for identifying general error messages, with helpers
 * that look up and format those messages.
 */

public final class MinetraGeneralError {
    private static final MinetraResources resources = new MinetraResources(MinetraGeneralErrorResources.class.getName());

    private MinetraGeneralError() {
    }

    public static final int FILE_NOT_FOUND_1 = 10001;
    public static final int RENAME_FAILED_2 = 10002;
    public static final int FILE_EXISTS_1 = 10003;
    public static final int INVALID_PARAMETER = 10004;
    public static final int NO_PATH_ATTRIBUTE = 10100;

    public static String getMessage(int id, Object parameter) {
        Object[] parameters = {parameter};
        return MinetraGeneralError.getMessage(id, parameters);
    }

    /**
     * A null array skips MessageFormat, so the template comes back raw, with any {0} left in
     * place.
     */
    public static String getMessage(int id) {
        return MinetraGeneralError.getMessage(id, (Object[]) null);
    }

    public static String getMessage(int id, Object[] parameters) {
        return resources.getMessage(id, parameters);
    }
}
