package com.minetra.messages;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.xml.sax.SAXException;

/**
 * This class handles Exceptions for the various Federation elements.
 */
public class HandleException {

    /**
     * The base name is this bundle's own class name, so getBundle loads the table in
     * MinetraAntResourceBundle rather than a properties file.
     */
    private final ResourceBundle resourceBundle = MinetraAntResourceBundle
            .getBundle(MinetraAntResourceBundle.class.getName());

    /**
     * Unlike MinetraResources, a missing key is not caught here, so getString's
     * MissingResourceException propagates to the caller.
     */
    private String getResource(int resource, Object[] parameters) {
        String message = resourceBundle
                .getString(MinetraAntResourceBundle.asString(resource));
        // Only formatted text goes through MessageFormat; with null parameters the stored text is
        // returned exactly as written.
        return (parameters == null) ? message : MessageFormat.format(message,
                parameters);
    }

    /**
     * Will throw an ant specific Exception based on the <b>e</b> and the <b>id</b> passed.
     *
     * @param e the Exception to handle.
     * @param id the ID to add as specific information.
     * @throws org.apache.tools.ant.BuildException from Ant
     */
    public void ant(Exception e, String id) {
        String[] args = {e.getLocalizedMessage()};
        // The templates have the one placeholder {0}: with an id, it shows the id and the localized
        // message; without one, the message alone.
        if (id != null) {
            args = new String[]{id + ": " + e.getLocalizedMessage()};
        } else {
            args = new String[]{e.getLocalizedMessage()};
        }

        // FileNotFoundException is an IOException, so it must be tested before the IOException
        // branch.
        if (e instanceof FileNotFoundException) {
            throw new BuildException(getResource(MinetraAntResourceBundle.FILE_NOT_FOUND, args), e);
        } else if (e instanceof IOException) {
            throw new BuildException(getResource(MinetraAntResourceBundle.IO_ERROR, args), e);
        } else if (e instanceof SAXException) {
            throw new BuildException(getResource(MinetraAntResourceBundle.SAX_ERROR, args), e);
        } else {
            // Any other exception keeps its own message text, unformatted.
            throw new BuildException(e.getMessage(), e);
        }
    }
}
