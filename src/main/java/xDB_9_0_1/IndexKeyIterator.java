package xDB_9_0_1;

/**
 * Iterator over the values of a single index key.
 */
public final class IndexKeyIterator extends IndexEntryCursor {

    /** Index that we're iterating over. */
    private final BTree index;
    /** The key being iterated over. */
    public final byte[] key;
    /** The lock type to take on each entry. */
    private final int lockType;
    /** The most recently retrieved value or <code>null</code>. */
    public byte[] currentValue;
    /** LSN of the most recently seen page. */
    public long pageLSN;
    /** ID of the most recently seen page. */
    public long pageId;
    /** Next key number to check for page. */
    public int keyNum;
    /** Offset where to check the page. */
    public int pageOffset;
    /**
     * The value the iterator was last advanced to, which the wrapped text refers to.
     */
    public byte[] previousValue;

    /**
     * The page fields give the position to resume from, so a copy continues at the same place.
     */
    public IndexKeyIterator(
        final BTree index,
        final byte[] key,
        final int lockType,
        final long pageLSN,
        final long pageId,
        final int keyNum,
        final int pageOffset) {
        this.index = index;
        this.key = key;
        this.lockType = lockType;
        this.pageLSN = pageLSN;
        this.pageId = pageId;
        this.keyNum = keyNum;
        this.pageOffset = pageOffset;
    }

    /**
     * Advance the iterator to point to the next value. Return <code>true</code>
     * if it succeeded. If it returns <code>false</code> it means we have reached
     * the end of the sequence of values for the key.
     */
    @Override
    public boolean advance() {
        if (!hasNextValue()) {
            return false;
        }
        // The fetched value moves to previousValue and currentValue is cleared, so the next
        // advance must fetch from the index again.
        previousValue = currentValue;
        currentValue = null;
        set(previousValue, 0, previousValue.length);
        return true;
    }

    @Override
    public SizedText copy() {
        IndexKeyIterator copy = new IndexKeyIterator(index, key, lockType,
                pageLSN, pageId, keyNum, pageOffset);
        copy.currentValue = currentValue;
        // A copy wraps the pending value if there is one, otherwise the value it was last advanced
        // to.
        byte[] value = null;
        if (currentValue != null) {
            value = currentValue;
        } else if (previousValue != null) {
            value = previousValue;
        }
        if (value != null) {
            copy.set(value, 0, value.length);
        }
        copy.previousValue = previousValue;
        return copy;
    }

    /**
     * Compute whether the iterator can proceed to a next value. This is true if the
     * iterator is positioned on a value or if the index delivers another value.
     */
    private boolean hasNextValue() {
        // Does the iterator already have a next value?
        if (currentValue != null) {
            return true;
        }

        // Let the index provide a value.
        index.fetchNext(this, lockType);

        previousValue = null;

        // fetchNext reports its result through currentValue. Null means the key has no more
        // values.
        return currentValue != null;
    }

}
