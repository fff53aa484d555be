package xDB_9_0_1;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the keys an index plugin returns for a key range. The values of the current key are
 * looked up in the index when they are asked for.
 */
public final class IndexKeyCursor implements ResultCursor
{
    private final Iterator<List<?>> keys;
    private final ExternalIndex index;
    private List<?> currentKey;

    public IndexKeyCursor(final Iterator<List<?>> keys, final ExternalIndex index)
    {
        this.keys = keys;
        this.index = index;
    }

    @Override
    public boolean hasNext()
    {
        return keys.hasNext();
    }

    /**
     * The next key: its single value, or the list of its values for a composite key.
     */
    @Override
    public Object next()
    {
        currentKey = keys.next();
        return currentKey.size() == 1 ? currentKey.get(0) : currentKey;
    }

    /**
     * The values stored under the key returned last.
     */
    @Override
    public IdIterator getCursor()
    {
        if (currentKey == null)
        {
            throw new NoSuchElementException();
        }
        return index.createCursor(currentKey, 0);
    }
}
