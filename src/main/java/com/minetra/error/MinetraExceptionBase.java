package com.minetra.error;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class of {@link com.minetra.error.MinetraException}. Holds an error code and
 * message parameters; subclasses supply the resource bundle with the message
 * texts.
 */
public abstract class MinetraExceptionBase extends RuntimeException {

    /**
     * Special error code
     */
    public static final int NO_MESSAGE_AVAILABLE = 0;

    public Object[] parameters;

    public int code;

    /**
     * Creates a new MinetraExceptionBase
     * 
     * @param code the code used (defined in {@link MinetraException})
     */
    public MinetraExceptionBase(int code) {
        this.code = code;
    }

    public MinetraExceptionBase(int code, Object... parameters) {
        this(code);
        this.parameters = parameters;
    }

    public MinetraExceptionBase(int code, Throwable wrappedException,
            Object... parameters) {
        this(code, parameters);
        // This works only because the chain ends in RuntimeException's no-argument constructor,
        // which leaves the cause unset. initCause throws IllegalStateException once a cause has
        // been set.
        initCause(wrappedException);
    }

    /**
     * Returns the resource bundle used to retrieve strings according to the
     * message code for a subclass
     * 
     * @return a ResourceBundle
     */
    public abstract ResourceBundle getResourceBundle();

    /**
     * Returns the error message associated with the errorcode of this
     * exception. Without a message for the code, the first parameter is
     * returned, or null if there is none.
     * 
     * @return the error message
     */
    public String getSimpleMessage() {
        String message = null;
        try {
            // The key is the decimal code, e.g. 1822 looks up "1822". A missing key is handled
            // like an absent text.
            message = getResourceBundle().getString(String.valueOf(this.code));
        } catch (MissingResourceException mre) {
            // ignore
        }
        if (message == null) {
            return parameters != null && parameters.length > 0 ?
                    String.valueOf(parameters[0]) : null;
        }
        // Any non-null parameters array, even an empty one, sends the text through MessageFormat.
        // There a single quote starts a quoted section and a literal apostrophe must be written
        // twice.
        return parameters != null ? MessageFormat.format(message, parameters)
                : message;
    }

    /**
     * Returns a string with the message constant, the simple message and all
     * wrapped messages.
     * 
     * @return error message
     */
    @Override
    public String getMessage() {
        StringBuilder messageBuffer = new StringBuilder();
        // Appends "null" when no constant has this code.
        messageBuffer.append(getMessageConstant());
        String message = getSimpleMessage();
        if (message != null) {
            messageBuffer.append(": ");
            messageBuffer.append(message);
        }
        Throwable wrappedException = getCause();
        String wrappedMessage;
        while (wrappedException != null) {
            if (wrappedException instanceof MinetraExceptionBase) {
                MinetraExceptionBase wrappedMinetraException = (MinetraExceptionBase) wrappedException;
                // Only the simple message is taken here. The wrapped exception's getMessage would
                // repeat the rest of the chain, which this loop already walks.
                wrappedMessage = wrappedMinetraException.getSimpleMessage();
            } else {
                wrappedMessage = wrappedException.getMessage();
            }
            if (wrappedMessage != null) {
                messageBuffer.append(", Original message: ");
                messageBuffer.append(wrappedMessage);
            }
            wrappedException = wrappedException.getCause();
        }
        return messageBuffer.toString();
    }

    /**
     * Gets the errorcode of this exception
     * 
     * @return an errorcode
     * @see com.minetra.error.MinetraException
     */
    public int getErrorCode() {
        return code;
    }

    /**
     * Returns the name of the public static final int constant of this class
     * whose value is the error code, e.g. PARSE_ERROR.
     * 
     * @return a constant name as a String, or null if none matches
     */
    public String getMessageConstant() {
        // getFields includes inherited public fields, so subclass constants and
        // NO_MESSAGE_AVAILABLE are searched too.
        Field[] fields = getClass().getFields();
        try {
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                String fieldName = field.getName();
                // Lowercase names such as the instance fields code and parameters are skipped
                // before their modifiers are read.
                if (fieldName.equals(fieldName.toUpperCase(Locale.ENGLISH))) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers)
                            && Modifier.isFinal(modifiers)
                            && Modifier.isPublic(modifiers)
                            && field.getType().equals(Integer.TYPE)
                            && field.getInt(null) == code) {
                        return field.getName();
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // ignore
        }
        return null;
    }
}
