package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Storage of a metadata hash table: the number of entries, the number of buckets in use (the
 * table length) and the bucket array, which holds the oid of the first entry of each bucket
 * chain in a tree of references grown to the array's capacity. The hashing is done by the
 * subclass.
 * <p>
 * Slot layout: the type byte, the entry count (4 bytes), the table length (4 bytes), the
 * capacity of the bucket array (4 bytes) and the oid of the array's root (8 bytes, 0 while the
 * array is empty). A type byte of -128 or -127 forwards the slot.
 */
public abstract class MetadataHashTable extends PersistentNode
{
    public static final int TYPE = 40;

    private static final int ENTRIES = 1;
    private static final int TABLE_LENGTH = 5;
    private static final int CAPACITY = 9;
    private static final int ROOT = 13;
    private static final int LENGTH = 21;

    public MetadataHashTable(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new, empty table in the storage of the library child. */
    public static HashIndex allocate(LibraryNode owner)
    {
        return allocate((PersistentNode) owner);
    }

    private static HashIndex allocate(PersistentNode owner)
    {
        AbstractSession session = owner.getPageSession();
        SlotRecord rec = SlotRecord.allocate(session, owner.getOwnerId(), LENGTH, TYPE);
        return new HashIndex(rec.page, rec.slot);
    }

    private SlotRecord locate(boolean writable)
    {
        return SlotRecord.locate(this, writable);
    }

    private int readIntField(int field)
    {
        SlotRecord loc = locate(false);
        return Page.readInt(loc.data, loc.start + field);
    }

    private void writeIntField(int field, int value)
    {
        SlotRecord loc = locate(true);
        Page.writeInt(loc.data, loc.start + field, value);
    }

    private long getRoot()
    {
        SlotRecord loc = locate(false);
        return Page.readLong(loc.data, loc.start + ROOT);
    }

    private void setRoot(long root)
    {
        SlotRecord loc = locate(true);
        Page.writeLong(loc.data, loc.start + ROOT, root);
    }

    public int getNumEntries()
    {
        return readIntField(ENTRIES);
    }

    public void setNumEntries(int entries)
    {
        writeIntField(ENTRIES, entries);
    }

    /** The number of buckets in use. */
    public int getTableLength()
    {
        return readIntField(TABLE_LENGTH);
    }

    public void setTableLength(int length)
    {
        if (length > readIntField(CAPACITY))
        {
            throw new IllegalStateException("Table length " + length + " exceeds capacity " + readIntField(CAPACITY));
        }
        writeIntField(TABLE_LENGTH, length);
    }

    /** Grows the bucket array until it holds at least the given number of buckets, all empty. */
    public void ensureCapacity(int capacity)
    {
        int current = readIntField(CAPACITY);
        if (current >= capacity)
        {
            return;
        }
        long root = getRoot();
        while (current < capacity)
        {
            root = growTree(current, root);
            ++current;
        }
        setRoot(root);
        writeIntField(CAPACITY, current);
    }

    /** The first entry of the bucket, or null when the bucket is empty. */
    public MetadataEntry getBucket(int index)
    {
        long id = getEntry(readIntField(CAPACITY), getRoot(), index);
        return id == 0L ? null : new MetadataEntry(loadPage(id), toSlot(id));
    }

    public void setBucket(int index, MetadataEntry entry)
    {
        setEntry(readIntField(CAPACITY), getRoot(), index, entry == null ? 0L : entry.getOid());
    }

    /** Frees the bucket array with the table; the entries are freed by whoever removes them. */
    @Override
    public void beforeFree()
    {
        int capacity = readIntField(CAPACITY);
        releaseTree(capacity, getRoot());
    }

    @Override
    public HashIndex cloneFor(AbstractSession session)
    {
        Page orig = getPage();
        orig.prepareClone();
        return new HashIndex(session.getPage(orig.getPageId()), getSlot());
    }

    /**
     * Writes the entry count and the table length, then bucket by bucket the length of its chain
     * and each entry's flag, key and value, so that reading it back rebuilds the same chains.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        int length = getTableLength();
        serializer.writeInt(getNumEntries());
        serializer.writeInt(length);
        for (int i = 0; i < length; ++i)
        {
            int count = 0;
            for (MetadataEntry e = getBucket(i); e != null; e = e.getNext())
            {
                ++count;
            }
            serializer.writeInt(count);
            for (MetadataEntry e = getBucket(i); e != null; e = e.getNext())
            {
                serializer.writeByte((byte) (e.isVersionable() ? 1 : 0));
                serializer.writeString(e.getKeyString());
                serializer.writeString(e.getValueString());
            }
        }
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        PersistentNode owner = deserializer.getOwner();
        HashIndex table = allocate(owner);
        reposition(table.getPage(), table.getSlot());
        int entries = deserializer.readInt();
        int length = deserializer.readInt();
        ensureCapacity(length);
        setTableLength(length);
        setNumEntries(entries);
        for (int i = 0; i < length; ++i)
        {
            int count = deserializer.readInt();
            MetadataEntry last = null;
            for (int k = 0; k < count; ++k)
            {
                boolean versionable = deserializer.readByte() != 0;
                String key = deserializer.readString();
                String value = deserializer.readString();
                MetadataEntry e = MetadataEntry.allocate(owner, key, value, versionable);
                if (last == null)
                {
                    setBucket(i, e);
                }
                else
                {
                    last.setNext(e);
                }
                last = e;
            }
        }
        return stack;
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectTreeCapacity(seen, readIntField(CAPACITY), getRoot());
        int length = getTableLength();
        for (int i = 0; i < length; ++i)
        {
            collectObject(seen, todo, getBucket(i));
        }
    }
}
