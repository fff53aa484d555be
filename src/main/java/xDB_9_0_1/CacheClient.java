package xDB_9_0_1;

/**
 * A writer of index entries that collects its work in an IndexBuildBudget. The cache tells its clients
 * when the memory it grants is used up (onCacheFlush) and when the work is finished
 * (onCacheClear).
 */
public abstract class CacheClient
{
    private final IndexBuildBudget cache;

    public CacheClient(final IndexBuildBudget cache)
    {
        this.cache = cache;
        if (cache != null)
        {
            cache.register(this);
        }
    }

    public final IndexBuildBudget getCache()
    {
        return cache;
    }

    public abstract AbstractSession getSession();

    /**
     * Writes out what the client holds in memory.
     */
    public abstract void onCacheFlush();

    /**
     * Finishes the client's work once nothing more is added; called after a last flush.
     */
    public abstract void onCacheClear();

    /**
     * Adds the keys of a posting tree for one node value.
     */
    public abstract void update(PostingNode keys, long value, int textLength);
}
