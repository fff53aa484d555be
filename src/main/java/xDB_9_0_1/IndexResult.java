package xDB_9_0_1;

/**
 * A cursor over the ids (node ids, documents or values) that an index lookup or a full-text query
 * finds, in increasing order, with the score of each.
 */
public interface IndexResult extends IdIterator
{
    /** True if another id follows. */
    boolean hasNext();

    /** The next id; only valid after hasNext returned true. */
    long nextId();

    /** The score of the id that nextId returned last. */
    double getScore();
}
