package xDB_9_0_1;

import com.minetra.error.MinetraException;

/**
 * A parse error raised while the DOM of a document is built. It is reported as a parse error
 * (code 900) whose message holds the error text and position.
 */
public class MinetraXMLException extends MinetraException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message   the error text, with line and column when known
     * @param exception the exception that caused the error, or null
     */
    public MinetraXMLException(String message, Exception exception) {
        super(PARSE_ERROR, exception, message);
    }
}
