package xDB_9_0_1;

/**
 * A cursor over the values (nodes) that hold a text, and over the token positions of the text in
 * the current value. Values come in increasing order.
 */
public interface TextSource extends IdIterator {

    /** True if another value follows. */
    boolean hasNext();

    /** Moves to the next value and returns its id; positions then refer to that value. */
    long nextId();

    /** True if the current value has another position. */
    boolean hasNextPosition();

    /** The next token position in the current value. */
    int nextPosition();

    /**
     * Whether this source knows the token positions of its values. Positional filters and
     * phrases need them.
     */
    default boolean hasPositions() {
        return true;
    }

    /**
     * The number of query terms that one match of this source spans: 1 for a single term.
     */
    default int getTermCount() {
        return 1;
    }
}
