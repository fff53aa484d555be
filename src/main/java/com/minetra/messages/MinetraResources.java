package com.minetra.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>
 * MinetraResources will retrieve a message using its ID. The MessageFormat class will be used to
 * substitute parameters ({n}) into the message, so the rules of java.text.MessageFormat apply
 * to the retrieved message. Parts of a message can be quoted with single quotes to keep them
 * literal; a single quote itself is written as two adjacent single quotes.
 * </p>
 */
public final class MinetraResources {

    private final ResourceBundle resourceBundle;

    /**
     * Will create a ResourceBundle based on the <b>bundleName</b>
     *
     * @param bundleName the bundleName to retrieve messages from.
     */
    public MinetraResources(String bundleName) {
        // getBundle throws MissingResourceException when no bundle has this name, so construction
        // fails.
        resourceBundle = ResourceBundle.getBundle(bundleName);
    }

    /**
     * Retrieves a localized message from the ResourceBundle.
     *
     * @param resourceID The id by which to retrieve the message.
     * @param parameter  The (single) parameter, to replace one {} tag in the message.
     * @return The localized message.
     *         If the id could not be found, null will be returned.
     */
    public String getMessage(int resourceID, Object parameter) {
        // A null parameter still becomes a one-element array, so {0} is formatted as "null".
        Object[] parameters = {parameter};
        return getMessage(resourceID, parameters);
    }

    /**
     * Retrieves a localized message from the ResourceBundle.
     *
     * @param resourceID The id by which to retrieve the message.
     * @return The localized message.
     *         If the id could not be found, null will be returned.
     */
    public String getMessage(int resourceID) {
        // A null array returns the text as stored, with doubled single quotes left doubled.
        return getMessage(resourceID, (Object[]) null);
    }

    /**
     * This method takes care of the retrieval of the requested ID. Once retrieved, it CAN contain
     * parameters to substitute ({n}).
     *
     * @param resourceID The id by which to retrieve the message.
     * @param parameters The parameters, to replace the {} tags in the message.
     * @return The message, localized per request with the translated parameters.
     *         If the id could not be found, null will be returned.
     */
    public String getMessage(int resourceID,
                             Object... parameters) {

        String rv = null;

        try {
            // The key is the id's decimal string, e.g. 10002 becomes "10002".
            rv = resourceBundle.getString(String.valueOf(resourceID));
        } catch (MissingResourceException mre) {   // if the key cannot be found
            // An unknown id yields null instead of an exception, so callers must check for null.
            return null;
        }
        if (rv == null) {
            return null;
        }

        // Extra parameters are ignored, and placeholders with no matching parameter, such as {1}
        // with one argument, stay in the text as "{1}".
        return parameters != null ? MessageFormat.format(rv, parameters) : rv;
    }
}
