/*
 * Carries the list of SAX parse errors from a failed cluster configuration and appends them to the
 * exception message. Each error is shown as a five-line block giving line, column, public id,
 * system id and text; with an empty list the message ends in " : ".
 */
package xDB_9_0_1;

import java.util.List;

import org.xml.sax.SAXParseException;

/**
 * An exception that can be thrown when a cluster configuration contains
 * errors.
 */
public class ClusterConfigException extends RuntimeException
{
    private final List<SAXParseException> errors;

    public ClusterConfigException(List<SAXParseException> errors)
    {
        super("Error(s) in clustering configuration");
        this.errors = errors;
    }

    private String formatException(SAXParseException exception)
    {
        // String concatenation prints a missing public or system id as the text "null".
        String message = "Line:        " + exception.getLineNumber() + "\n" +
                         "Column:      " + exception.getColumnNumber() + "\n" +
                         "Public Id:   " + exception.getPublicId() + "\n" +
                         "System Id:   " + exception.getSystemId() + "\n" +
                         "Message:     " + exception.getMessage() + "\n";
        return message;
    }

    private String formatAll(List<SAXParseException> errors)
    {
        final StringBuilder sb = new StringBuilder();
        for(SAXParseException spe: errors)
        {
            sb.append(formatException(spe));
        }
        return sb.toString();
    }

    @Override
    public String getMessage()
    {
        return super.getMessage() + " : " + formatAll(errors);
    }
}
