package xDB_9_0_1;

/**
 * Exception raised at a well-defined position in the query expression.
 */
public class PositionedException extends RuntimeException {
    /**
     * The field is public and mutable, so handlers can read or adjust the position after
     * construction.
     */
    public int position;

    /**
     * Create a new PositionedException
     * @param message Description of the exception
     * @param position The position in the query expression
     */
    public PositionedException(String message, int position) {
        // This is unchecked, so callers do not have to declare it.
        super(message);
        this.position = position;
    }
}
