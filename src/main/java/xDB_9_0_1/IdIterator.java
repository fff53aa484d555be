package xDB_9_0_1;

/**
 * The values (node ids) stored under one index key, read one after the other.
 */
public interface IdIterator
{
    boolean hasNext();

    long nextId();
}
