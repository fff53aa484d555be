package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory budget shared by the cache clients of one index build. Clients report the bytes they
 * keep; when the budget is exceeded every client is flushed, and clear ends the build by flushing
 * and clearing each client in the order they registered.
 */
public final class IndexBuildBudget
{
    private final long capacity;
    private long usedBytes;
    private final List<CacheClient> clients = new ArrayList<CacheClient>();

    /**
     * @param capacity number of bytes the clients may keep before they are flushed
     */
    public IndexBuildBudget(final long capacity)
    {
        this.capacity = capacity;
    }

    /**
     * A cache sized to half of the session's page cache.
     */
    public IndexBuildBudget(final AbstractSession session)
    {
        this(Math.max(2L, session.getCacheMaximumPages() / 2L) * session.getPageSize());
    }

    void register(final CacheClient client)
    {
        clients.add(client);
    }

    public long getUsedBytes()
    {
        return usedBytes;
    }

    public long getCapacity()
    {
        return capacity;
    }

    public void addUsedBytes(final int bytes)
    {
        usedBytes += bytes;
        if (usedBytes > capacity)
        {
            flush();
        }
    }

    public void flush()
    {
        for (final CacheClient client : new ArrayList<CacheClient>(clients))
        {
            client.onCacheFlush();
        }
        usedBytes = 0;
    }

    public void clear()
    {
        flush();
        final List<CacheClient> done = new ArrayList<CacheClient>(clients);
        clients.clear();
        for (final CacheClient client : done)
        {
            client.onCacheClear();
        }
    }
}
