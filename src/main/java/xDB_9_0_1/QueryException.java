package xDB_9_0_1;

/**
 * Error raised while an XPath or XPointer expression is evaluated. It carries a numeric error
 * code next to its message (for example 6 for an invalid conversion to a node set, 19 for a start
 * point of the wrong location type).
 * <p>
 * It is unchecked: many node-set operations pass it on from methods that declare no exception.
 */
public class QueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public QueryException(int code, String message) {
        super(message);
        this.code = code;
    }

    public QueryException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** Returns the error code of this exception. */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "QueryException[" + code + "]: " + getMessage();
    }
}
