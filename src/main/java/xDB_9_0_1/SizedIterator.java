package xDB_9_0_1;

/**
 * An iterator that knows the number of elements it returns.
 */
public interface SizedIterator {

    /** The number of elements the iterator returns in all. */
    int size();
}
