package xDB_9_0_1;

/**
 * provides values for indexing
 */
public interface IndexValueSource extends SizedText, ScoredCursor, MatchResult
{
    /**
     * gets number of indexed values
     * @return number
     */
    public long getIndexedValueCount();
}
