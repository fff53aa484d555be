package xDB_9_0_1;

/**
 * A full-text query string that does not follow the query syntax.
 */
public class FtsParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public FtsParseException(final String message) {
        super(message);
    }

    public FtsParseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
