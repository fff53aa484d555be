package xDB_9_0_1;

/**
 * Mapping String-to-int codes
 */
public final class NameTable extends ValueCursor
{
    private final RemoteSession session;
    private final long rootPage;

    public NameTable(RemoteSession session, long rootPage)
    {
        this.session = session;
        this.rootPage = rootPage;
    }

    /**
     * Return a unique code for a name
     *
     * @param assignWhenMissing Indicates whether a code should be assigned if
     *                          no code for the name exists
     */
    @Override
    public int internName(final String name, final boolean assignWhenMissing)
    {
        return session.getNameCode(rootPage, name, assignWhenMissing);
    }

    /**
     * Return the name for a code
     */
    @Override
    public String get(final int code)
    {
        return session.getNameForCode(rootPage, code);
    }

    /**
     * Clear the tables
     */
    @Override
    public void clear()
    {
        session.clearNames(rootPage);
    }

    /**
     * Return number of assigned codes
     */
    @Override
    public int getSize()
    {
        return session.getValueCount(rootPage);
    }

    /**
     * Return the number of entries
     */
    @Override
    public int getNumEntries()
    {
        // Returns the session's page count for rootPage, which is a separate figure from getSize.
        return session.getPageCount(rootPage);
    }
}
