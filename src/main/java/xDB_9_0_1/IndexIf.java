package xDB_9_0_1;

/**
 * A target for the keys of posting trees: the index implementation itself, or a builder that
 * collects keys for a bulk load. PostingTreeTraverser emits each key of a tree through it.
 */
public interface IndexIf
{
    /**
     * Adds the entry for key and node id; unique asks for a check that the key is not stored for
     * another node.
     */
    void insertEntry(Object key, long nodeId, int textLength, int position, boolean unique);

    /**
     * Removes the entry for key and node id.
     */
    void removeEntry(Object key, long nodeId, int textLength, int position);
}
