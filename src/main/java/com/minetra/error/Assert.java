package com.minetra.error;

/**
 * Checks of method parameters and of conditions, which throw a
 * {@link MinetraException} when they fail.
 */
public final class Assert {

    private Assert() {
    }

    /**
     * Checks that a parameter is not null.
     *
     * @param value the parameter value
     * @param name the parameter name, used in the message
     * @throws MinetraException with code INVALID_PARAMETER if value is null
     */
    public static void paramNotNull(Object value, String name) {
        if (value == null) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                    "Parameter " + name + " must not be null");
        }
    }

    /**
     * Checks that a string parameter is neither null nor empty.
     *
     * @param value the parameter value
     * @param name the parameter name, used in the message
     * @throws MinetraException with code INVALID_PARAMETER if value is null or
     *             empty
     */
    public static void paramNotEmpty(String value, String name) {
        paramNotNull(value, name);
        if (value.length() == 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER,
                    "Parameter " + name + " must not be empty");
        }
    }

    /**
     * Checks a condition.
     *
     * @param condition the condition that must hold
     * @param code the error code (see {@link MinetraException}) of the exception
     *            thrown when it does not
     * @throws MinetraException with the given code if condition is false
     */
    public static void isTrue(boolean condition, int code) {
        if (!condition) {
            throw new MinetraException(code);
        }
    }
}
