/*
 * Stores string keys and values in a chained hash table kept in a metadata node, using linear
 * hashing: the table starts with 32 buckets and grows by one bucket whenever an insert makes the
 * entries outnumber the buckets, splitting one chain at a time. Lookups, puts and removals all
 * find their chain through keyIndex and bucketIndex; put and the removals also call the
 * LibraryNode, which checks keys and versioned updates and logs changes and entries.
 */
package xDB_9_0_1;

import java.util.Map;

/** Implement a Java Map on top of the Metadata storage node. */
public final class HashIndex extends MetadataHashTable
{
    public HashIndex(Page p, int slot)
    {
        super(p, slot);
    }

    public static HashIndex create(LibraryNode owner)
    {
        HashIndex md = MetadataHashTable.allocate(owner);
        // is this a suitable load factor for metadata nodes? (maybe a lower one
        // should be adopted?)
        md.ensureCapacity(32);
        md.setTableLength(32);
        return md;
    }

    public static MetadataMap createVersioned(LibraryNode owner, boolean versionable)
    {
        return new MetadataMap(owner, versionable);
    }

    /**
     * Finds the smallest power of two above length, at least 64, and masks the hash with it; when
     * that index is not yet a bucket, it falls back to the half-size mask. Example: length 33 and
     * hash 40 give 40 & 63 = 40, which is not below 33, so the result is 40 & 31 = 8.
     */
    private int bucketIndex(int hash)
    {
        int length = getTableLength();
        int mask = 32;
        int nextmask;
        while ((nextmask = mask << 1) < length)
            mask = nextmask;
        int code = hash & (nextmask - 1);
        if (code >= length)
            code = hash & (mask - 1);
        return code;
    }

    private int keyIndex(String key)
    {
        int hash = key.hashCode();
        return bucketIndex(hash);
    }

    public MetadataEntry getEntry(String key)
    {
        int code = keyIndex(key);
        for (MetadataEntry entry = getBucket(code); entry != null; entry = entry
            .getNext())
        {
            if (key.equals(entry.getKeyString()))
                return entry;
        }
        return null;
    }

    /**
     * Adds bucket number length and moves into it the keys of the one chain that shares its low
     * bits, which bucketIndex(length) names; for example, length 33 gives 33 & 31 = 1, so bucket 1
     * splits between buckets 1 and 33.
     */
    private void rehash(int length)
    {
        int newlength = length + 1;
        ensureCapacity(newlength);
        int oldcode = bucketIndex(length);
        // The length must grow before the chain is walked, so that keyIndex can now return the new
        // bucket.
        setTableLength(newlength);
        MetadataEntry entry = getBucket(oldcode);
        // The old chain is detached, and each entry is pushed onto the front of whichever bucket
        // it now hashes to.
        setBucket(oldcode, null);
        while (entry != null)
        {
            String key = entry.getKeyString();
            MetadataEntry next = entry.getNext();
            int newcode = keyIndex(key);
            MetadataEntry firstentry = getBucket(newcode);
            entry.setNext(firstentry);
            setBucket(newcode, entry);
            entry = next;
        }
    }

    public boolean containsKey(String key)
    {
        return getEntry(key) != null;
    }

    public String get(String key)
    {
        MetadataEntry entry = getEntry(key);
        return entry == null ? null : entry.getValueString();
    }

    /** Stores versioned value for the specified key. */
    public String put(String key, String value, LibraryNode lc, boolean versionable)
    {
        MetadataEntry entry;
        if (versionable)
        {
            lc.checkVersionedUpdate();
        }
        lc.checkKey(key);
        int code = keyIndex(key);
        MetadataEntry firstentry = getBucket(code);
        // A key already present has its value replaced in place; the count and the table size stay
        // unchanged, and the old value is returned.
        for (entry = firstentry; entry != null; entry = entry.getNext())
        {
            if (key.equals(entry.getKeyString()))
            {
                // check if we should override or not
                if (!versionable)
                {
                    if (entry.isVersionable())
                    {
                        lc.checkVersionedUpdate();
                    }
                }
                entry.setVersionable(versionable);
                return entry.replaceValue(lc, value);
            }
        }

        // not found yet, just add a new one
        entry = MetadataEntry.create(lc, key, value);
        entry.setVersionable(versionable);

        entry.setNext(firstentry);
        setBucket(code, entry);
        int entries = getNumEntries() + 1;
        setNumEntries(entries);
        final int length = getTableLength();
        // Keeps the entry count at or below the bucket count by growing the table by one bucket
        // per insert beyond it.
        if (entries > length)
            rehash(length);

        if (!versionable)
        {
            lc.logChange(key, value, true);
        }
        lc.logEntry(entry, true);

        return null;
    }

    public String remove(String key, LibraryNode lc)
    {
        MetadataEntry entry, next, prev = null;
        lc.checkKey(key);
        int code = keyIndex(key);
        for (entry = getBucket(code); entry != null; entry = next)
        {
            next = entry.getNext();
            if (key.equals(entry.getKeyString()))
            {
                if (entry.isVersionable())
                {
                    lc.checkVersionedUpdate();
                }
                else
                {
                    lc.logChange(key, null, false);
                }
                lc.logEntry(entry, false);

                // Unlinking needs the previous entry, or the bucket head when the match is first
                // in its chain; the table never shrinks on removal.
                if (prev == null)
                    setBucket(code, next);
                else
                    prev.setNext(next);
                setNumEntries(getNumEntries() - 1);
                String value = entry.getValueString();
                entry.delete();
                return value;
            }
            prev = entry;
        }
        return null;
    }

    public boolean containsEntry(Map.Entry<?, ?> entry)
    {
        Object key = entry.getKey();
        if (key instanceof String)
        {
            MetadataEntry e = getEntry((String)key);
            if (e != null)
            {
                String v = e.getValue();
                Object value = entry.getValue();
                return v == null ? value == null : v.equals(value);
            }
        }
        return false;
    }

    public boolean removeEntry(Map.Entry<?, ?> entry, LibraryNode lc)
    {
        Object k = entry.getKey();
        if (k instanceof String)
        {
            String key = (String)k;

            MetadataEntry e, next, prev = null;
            int code = keyIndex(key);
            for (e = getBucket(code); e != null; e = next)
            {
                next = e.getNext();
                if (key.equals(e.getKeyString()))
                {
                    String v = e.getValueString();
                    Object value = entry.getValue();
                    if (v == null ? value == null : v.equals(value))
                    {
                        if (e.isVersionable())
                        {
                            lc.checkVersionedUpdate();
                        }
                        else
                        {
                            lc.logChange(key, null, false);
                        }
                        lc.logEntry(e, false);
                        if (prev == null)
                            setBucket(code, next);
                        else
                            prev.setNext(next);
                        setNumEntries(getNumEntries() - 1);
                        e.delete();
                        return true;
                    }
                    // Keys are unique within a chain, so a key match with a different value ends
                    // the search with false.
                    return false;
                }
                prev = e;
            }
            return false;
        }
        return false;
    }

    public MetadataEntryIterator entryIterator()
    {
        return new MetadataEntryIterator(this);
    }

}
