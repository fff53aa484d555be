package xDB_9_0_1;

/**
 * Where a key scan stands: the key it returned last and how many keys it has returned so far.
 */
public final class CursorPosition
{
    private final Object key;
    private final long ordinal;

    public CursorPosition(final Object key, final long ordinal)
    {
        this.key = key;
        this.ordinal = ordinal;
    }

    public Object getKey()
    {
        return key;
    }

    /**
     * 1 for the first key of the scan.
     */
    public long getOrdinal()
    {
        return ordinal;
    }

    @Override
    public String toString()
    {
        return "key " + ordinal + ": " + key;
    }
}
