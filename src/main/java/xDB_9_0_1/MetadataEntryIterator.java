package xDB_9_0_1;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the entries of a metadata hash table, bucket by bucket and along each bucket's
 * chain. A null table (an owner without metadata) gives no entries. The table must not change
 * while the iteration runs.
 */
public final class MetadataEntryIterator implements Iterator<MetadataEntry> {

    private final HashIndex table;

    private final int length;

    /** The bucket that the next entry after the current chain is searched from. */
    private int bucket;

    private MetadataEntry next;

    public MetadataEntryIterator(HashIndex table) {
        this.table = table;
        this.length = (table == null) ? 0 : table.getTableLength();
        advanceToBucket();
    }

    /** Moves to the first entry of the next non-empty bucket, or to the end. */
    private void advanceToBucket() {
        next = null;
        while (next == null && bucket < length) {
            next = table.getBucket(bucket++);
        }
    }

    public boolean hasNext() {
        return next != null;
    }

    public MetadataEntry next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        MetadataEntry result = next;
        next = result.getNext();
        if (next == null) {
            advanceToBucket();
        }
        return result;
    }
}
