package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * A full-text query as an index plugin receives it among the keys of a lookup: the query tree in
 * the plugin interface's terms, and whether scores are wanted.
 */
public final class FullTextQuery implements MinetraFullTextQueryIf
{
    private final MinetraFullTextQueryIf.Query query;
    private final boolean calculateScores;

    public FullTextQuery(final xDB_9_0_1.Query query)
    {
        this.query = query.toExternal();
        this.calculateScores = query.isCalculateScores();
    }

    public MinetraFullTextQueryIf.Query getQuery()
    {
        return query;
    }

    public boolean isCalculateScores()
    {
        return calculateScores;
    }

    @Override
    public String toString()
    {
        return String.valueOf(query);
    }
}
