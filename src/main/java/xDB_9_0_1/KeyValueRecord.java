package xDB_9_0_1;

import java.io.IOException;

/**
 * A stored key/value pair with a flag byte, linked to the next record of a chain; the storage
 * that metadata entries and key edits share. Records live in the storage of their library
 * child.
 * <p>
 * Slot layout: the type byte, a flag byte, the key string id (8 bytes), the value string id
 * (8 bytes, 0 for a null value) and the oid of the next record (8 bytes, 0 for none). The
 * fields have a fixed size, so relinking or replacing a value never resizes the slot. A type
 * byte of -128 or -127 forwards the slot.
 */
public abstract class KeyValueRecord extends PersistentNode
{
    static final int FLAGS = 1;
    static final int KEY = 2;
    static final int VALUE = 10;
    static final int NEXT = 18;
    private static final int LENGTH = 26;

    protected KeyValueRecord(Page page, int slot)
    {
        super(page, slot);
    }

    /** Stores the key and value and a new record of the given type without a next record. */
    static SlotRecord allocate(PersistentNode owner, int type, String key, String value, int flags)
    {
        AbstractSession session = owner.getPageSession();
        long ownerId = owner.getOwnerId();
        long keyId = storeString(session, ownerId, key);
        long valueId = value == null ? 0L : storeString(session, ownerId, value);
        SlotRecord rec = SlotRecord.allocate(session, ownerId, LENGTH, type);
        rec.data[rec.start + FLAGS] = (byte) flags;
        Page.writeLong(rec.data, rec.start + KEY, keyId);
        Page.writeLong(rec.data, rec.start + VALUE, valueId);
        Page.writeLong(rec.data, rec.start + NEXT, 0L);
        return rec;
    }

    long readField(int field)
    {
        return SlotRecord.readLong(this, field);
    }

    void writeField(int field, long value)
    {
        SlotRecord.writeLong(this, field, value);
    }

    boolean hasFlag(int flag)
    {
        SlotRecord loc = SlotRecord.locate(this, false);
        return (loc.data[loc.start + FLAGS] & flag) != 0;
    }

    public String getKeyString()
    {
        return readString(getPageSession(), readField(KEY));
    }

    public String getValueString()
    {
        long id = readField(VALUE);
        return id == 0L ? null : readString(getPageSession(), id);
    }

    /** Frees the key and value strings and the record itself; the rest of the chain stays. */
    public void delete()
    {
        long keyId = readField(KEY);
        long valueId = readField(VALUE);
        AbstractSession session = getPageSession();
        long ownerId = getOwnerId();
        freeStringChain(session, ownerId, keyId);
        if (valueId != 0L)
        {
            freeStringChain(session, ownerId, valueId);
        }
        deallocate();
    }

    /** Writes the given flag byte, the key and the value. */
    void writeKeyValue(Serializer serializer, int flags) throws IOException
    {
        serializer.writeByte((byte) flags);
        serializer.writeString(getKeyString());
        serializer.writeString(getValueString());
    }

    /**
     * Reads the flag byte, key and value that writeKeyValue wrote, stores them as a new record of
     * the given type, keeping the flags of the mask, and moves this object onto it.
     */
    void readKeyValue(Deserializer deserializer, int type, int mask) throws IOException
    {
        byte flags = deserializer.readByte();
        String key = deserializer.readString();
        String value = deserializer.readString();
        SlotRecord rec = allocate(deserializer.getOwner(), type, key, value, flags & mask);
        reposition(rec.page, rec.slot);
    }
}
