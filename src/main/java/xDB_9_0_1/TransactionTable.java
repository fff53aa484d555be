package xDB_9_0_1;

import java.util.Iterator;

/**
 * A transaction table holds a set of transaction IDs in a fixed number of hash buckets,
 * together with the smallest LSN seen and a last LSN.
 */
public class TransactionTable
{
    // internal representation
    private final Entry[] buckets;

    // transaction ID supplied when the table was created
    private final long lastTransactionId;

    // smallest LSN seen so far
    private long minLsn = Long.MAX_VALUE;

    // most recently set LSN
    private long lastLsn;

    /**
     * Instantiate a new transaction table for a fixed number of buckets, with
     * a fixed "last transaction ID" for the current table.
     *
     * <p>Once the representational number of buckets has been set, it can
     * not be changed.</p>
     *
     * @param numTrans The number of transaction entry buckets to set up.
     * @param lastTransactionId The last transaction ID for this table.
     */
    public TransactionTable(int numTrans, long lastTransactionId)
    {
        // Zero buckets is allowed for lookups, counting and iteration, which all treat the table
        // as empty. However, insert and addSession on such a table divide by zero and throw
        // ArithmeticException. A negative count throws NegativeArraySizeException here.
        this.buckets = new Entry[numTrans];
        this.lastTransactionId = lastTransactionId;
    }

    /**
     * Uses only the low 32 bits of the ID, and the mask clears the sign bit so the remainder is
     * never negative. With 10 buckets, ID -1 becomes 0x7FFFFFFF and lands in bucket 7, while IDs 5
     * and 0x100000005 both land in bucket 5.
     */
    private static int bucketIndex(Entry[] table, long id)
    {
        int len = table.length;
        return (((int)id) & 0x7FFFFFFF) % len;
    }

    /**
     * Associate another session with this transaction table.
     *
     * @param session The session to add.
     */
    public void addSession(ServerSession session)
    {
        // minLsn starts at Long.MAX_VALUE, so the first session always lowers it. A table with no
        // sessions and no setLastLsn call reports Long.MAX_VALUE.
        long lsn = session.getOldestLsn();
        if (lsn < minLsn) {
            minLsn = lsn;
        }
        // The value stored, and later matched by contains, is the one returned by getOpenPageId.
        insert(buckets, session.getOpenPageId());
    }

    /**
     * Insert the specified transaction id into a set.  Buckets contain lists of
     * identifiers hashed to the bucket.
     *
     * @param table The table to which the insertion should be applied.
     * @param id The identifier to insert.
     */
    public static void insert(Entry[] table, long id)
    {
        int hash = bucketIndex(table, id);
        // Prepends to the bucket's chain without checking for duplicates, so inserting an ID twice
        // stores it twice. countEntries then counts it twice and the iterator returns it twice.
        table[hash] = new Entry(id, table[hash]);
    }

    /**
     * Return the LSN most recently set with {@link #setLastLsn(long)}.
     *
     * @return The last LSN.
     */
    public final long getLastLsn()
    {
        return lastLsn;
    }

    /**
     * Set the last LSN, also lowering the minimum LSN if needed.
     *
     * @param lsn The LSN value to set.
     */
    public final void setLastLsn(long lsn)
    {
        // There is no ordering check: a later call may set a smaller lastLsn than before, while
        // minLsn can only go down.
        if (lsn < minLsn) {
            minLsn = lsn;
        }
        lastLsn = lsn;
    }

    /**
     * Retrieve the smallest LSN value recorded in the table.
     *
     * @return The minimum LSN.
     */
    public final long getMinLsn()
    {
        return minLsn;
    }

    /**
     * Check if transaction with the indicated ID is already present in the transaction
     * table.
     *
     * @param id The identifier to look for.
     * @return {@code true} if the transaction ID was found.
     */
    public boolean contains(long id)
    {
        return containsId(id);
    }

    /**
     * Check if a given transaction ID is present in this table.
     *
     * @param id The transaction ID to check for.
     * @return {@code true} if the transaction ID was found.
     */
    public final boolean containsId(long id)
    {
        return tableContains(buckets, id);
    }

    /**
     * Check if transaction with the indicated ID is already present in the given transaction
     * table.
     *
     * @param table The table to check.
     * @param id The transaction ID to check for.
     * @return {@code true} if the transaction ID was found.
     */
    public static boolean tableContains(Entry[] table, long id)
    {
        if (table.length == 0) {
            return false;
        }
        int hash = bucketIndex(table, id);
        for (Entry e = table[hash]; e != null; e = Entry.getNext(e)) {
            if (Entry.getId(e) == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The number of transaction entries stored in the table.
     */
    public int size()
    {
        return countEntries(buckets);
    }

    /**
     * Count the number of entries in the supplied transaction table.
     *
     * @param table The transaction table to check.
     * @return The entry count for the specified table.
     */
    public static int countEntries(Entry[] table)
    {
        int n = 0;
        for (Entry first : table) {
            for (Entry e = first; e != null; e = Entry.getNext(e)) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return An iterator to loop over the transactions contained in the table.
     */
    public Iterator<Long> iterator()
    {
        return iteratorOf(buckets);
    }

    /**
     * @return An iterator to loop over the transactions in the specified table.
     */
    public static Iterator<Long> iteratorOf(final Entry[] table)
    {
        // Reads the live bucket array. Entries are immutable and new ones are prepended, so
        // inserts made while iterating are not seen in the bucket in progress or in buckets
        // already passed.
        return new IterableIteratorBase<Long>()
        {
            private Entry current;
            private int index;
            {
                // Position on the first non-empty bucket.
                advance();
            }

            // Leaves current null once all buckets are passed, which is what makes hasNext return
            // false.
            private void advance()
            {
                while (index < table.length) {
                    current = table[index++];
                    if (current != null) {
                        return;
                    }
                }
            }

            public boolean hasNext()
            {
                return current != null;
            }

            public Long next()
            {
                // Moves to the next entry before returning, so hasNext is already correct for the
                // following call.
                Entry last = current;
                current = Entry.getNext(current);
                if (current == null) {
                    advance();
                }
                return Entry.getId(last);
            }
        };
    }

    /**
     * @return The last transaction ID supplied when the table was created.
     */
    public final long getLastTransactionId()
    {
        return lastTransactionId;
    }

    /**
     * A utility class used to represent a transaction table entry.
     */
    static final class Entry
    {
        private final long id;
        private final Entry next;

        /**
         * Entries are immutable; the chain behind an entry never changes once built.
         */
        private Entry(long _id, Entry _next)
        {
            this.id = _id;
            this.next = _next;
        }

        /**
         * Retrieve the next entry in the same bucket.
         *
         * @param entry The entry to start from.
         * @return The next entry in the bucket.
         */
        static public Entry getNext(Entry entry)
        {
            return entry.next;
        }

        /**
         * Retrieve the transaction ID value of this entry.
         *
         * @param entry The entry to access.
         * @return The requested ID value.
         */
        static public long getId(Entry entry)
        {
            return entry.id;
        }
    }
}
