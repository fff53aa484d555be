package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A recorded change of one key: the key, its new value and whether the key was deleted, linked
 * to the next change of a chain. Entries live in the storage of their library child.
 * <p>
 * Slot layout: the type byte, a flag byte (1 = delete), the key string id (8 bytes), the value
 * string id (8 bytes, 0 for a null value) and the oid of the next entry (8 bytes, 0 for none).
 * A type byte of -128 or -127 forwards the slot.
 */
public abstract class KeyEntry extends PersistentNode
{
    public static final int TYPE = 42;

    private static final int FLAGS = 1;
    private static final int KEY = 2;
    private static final int VALUE = 10;
    private static final int NEXT = 18;
    private static final int LENGTH = 26;

    private static final int DELETE = 1;

    public KeyEntry(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new edit without a next edit, in the storage of the library child. */
    public static KeyValueEdit createEdit(LibraryNode owner, String key, String value, boolean delete)
    {
        return allocate(owner, key, value, delete);
    }

    private static KeyValueEdit allocate(PersistentNode owner, String key, String value, boolean delete)
    {
        AbstractSession session = owner.getSession2();
        long ownerId = owner.getOwnerId();
        long keyId = storeString(session, ownerId, key);
        long valueId = value == null ? 0L : storeString(session, ownerId, value);
        SlotRecord rec = SlotRecord.allocate(session, ownerId, LENGTH, TYPE);
        rec.data[rec.start + FLAGS] = (byte) (delete ? DELETE : 0);
        Page.writeLong(rec.data, rec.start + KEY, keyId);
        Page.writeLong(rec.data, rec.start + VALUE, valueId);
        Page.writeLong(rec.data, rec.start + NEXT, 0L);
        return new KeyValueEdit(rec.page, rec.slot);
    }

    private SlotRecord locate(boolean writable)
    {
        return SlotRecord.locate(this, writable);
    }

    private long readField(int field)
    {
        return SlotRecord.readLong(this, field);
    }

    public String getKeyString()
    {
        return readString(getSession2(), readField(KEY));
    }

    public String getValueString()
    {
        long id = readField(VALUE);
        return id == 0L ? null : readString(getSession2(), id);
    }

    public boolean isDelete()
    {
        SlotRecord loc = locate(false);
        return (loc.data[loc.start + FLAGS] & DELETE) != 0;
    }

    /** The next edit of the chain, or null at its end. */
    public KeyValueEdit getNext()
    {
        long id = readField(NEXT);
        return id == 0L ? null : new KeyValueEdit(loadPage(id), toSlot(id));
    }

    public void setNext(KeyValueEdit next)
    {
        SlotRecord loc = locate(true);
        Page.writeLong(loc.data, loc.start + NEXT, next == null ? 0L : next.getOid());
    }

    /** Frees the key and value strings and the edit itself; the rest of the chain stays. */
    public void delete()
    {
        long keyId = readField(KEY);
        long valueId = readField(VALUE);
        AbstractSession session = getSession2();
        long ownerId = getOwnerId();
        freeStringChain(session, ownerId, keyId);
        if (valueId != 0L)
        {
            freeStringChain(session, ownerId, valueId);
        }
        deallocate();
    }

    @Override
    public KeyValueEdit cloneFor(AbstractSession session)
    {
        Page orig = getPage();
        orig.prepareClone();
        return new KeyValueEdit(session.getPage(orig.getPageId()), getSlot());
    }

    /** Writes the flags, key and value; the next edit follows as a reference. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        serializer.writeByte((byte) (isDelete() ? DELETE : 0));
        serializer.writeString(getKeyString());
        serializer.writeString(getValueString());
        return new RefSerializeContinuation(getNext(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        byte flags = deserializer.readByte();
        String key = deserializer.readString();
        String value = deserializer.readString();
        KeyValueEdit edit = allocate(deserializer.getOwner(), key, value, (flags & DELETE) != 0);
        reposition(edit.getPage(), edit.getSlot());
        return SlotRecord.readNext(deserializer, stack, type -> new KeyValueEdit(null, 0), this::setNext);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }
}
