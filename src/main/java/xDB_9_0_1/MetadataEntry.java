package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * One key/value pair of the metadata of a library child, linked into a bucket chain of the
 * metadata hash table (HashIndex). The entry lives in the storage of its library child, so
 * its oid leads back to the owner; the metadata indexes store that oid as the entry's node
 * reference.
 * <p>
 * Slot layout: the type byte, a flag byte (1 = versionable), the key string id (8 bytes),
 * the value string id (8 bytes, 0 for a null value) and the oid of the next entry of the
 * chain (8 bytes, 0 for none). The fields have a fixed size, so relinking or replacing a
 * value never resizes the slot. A type byte of -128 or -127 forwards the slot.
 */
public class MetadataEntry extends PersistentNode implements MinetraMetadataEntryIf
{
    public static final int TYPE = 41;

    private static final int FLAGS = 1;
    private static final int KEY = 2;
    private static final int VALUE = 10;
    private static final int NEXT = 18;
    private static final int LENGTH = 26;

    private static final int VERSIONABLE = 1;

    public MetadataEntry(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new entry without a next entry, in the storage of the library child. */
    public static MetadataEntry create(LibraryNode owner, String key, String value)
    {
        return allocate(owner, key, value, false);
    }

    static MetadataEntry allocate(PersistentNode owner, String key, String value, boolean versionable)
    {
        AbstractSession session = owner.getSession2();
        long ownerId = owner.getOwnerId();
        long keyId = storeString(session, ownerId, key);
        long valueId = value == null ? 0L : storeString(session, ownerId, value);
        SlotRecord rec = SlotRecord.allocate(session, ownerId, LENGTH, TYPE);
        rec.data[rec.start + FLAGS] = (byte) (versionable ? VERSIONABLE : 0);
        Page.writeLong(rec.data, rec.start + KEY, keyId);
        Page.writeLong(rec.data, rec.start + VALUE, valueId);
        Page.writeLong(rec.data, rec.start + NEXT, 0L);
        return new MetadataEntry(rec.page, rec.slot);
    }

    private SlotRecord locate(boolean writable)
    {
        return SlotRecord.locate(this, writable);
    }

    private long readField(int field)
    {
        return SlotRecord.readLong(this, field);
    }

    private void writeField(int field, long value)
    {
        SlotRecord.writeLong(this, field, value);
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

    @Override
    public String getKey()
    {
        return getKeyString();
    }

    @Override
    public String getValue()
    {
        return getValueString();
    }

    /** Replaces the value through the owner's metadata, so that the change is checked and logged. */
    @Override
    public String setValue(String value)
    {
        LibraryNode owner = getOwnerLibrary();
        return owner.getMetadataTable().put(getKeyString(), value, owner, isVersionable());
    }

    /**
     * Stores a new value and returns the old one; the old value's storage is freed. The indexes
     * of the owner drop the entry under its old value and take it under the new one.
     */
    public String replaceValue(LibraryNode owner, String value)
    {
        String old = getValueString();
        if (owner != null)
        {
            if (!isVersionable())
            {
                owner.logChange(getKeyString(), value, true);
            }
            owner.logEntry(this, false);
        }
        long oldId = readField(VALUE);
        long newId = value == null ? 0L : storeString(getSession2(), getOwnerId(), value);
        writeField(VALUE, newId);
        if (oldId != 0L)
        {
            freeStringChain(getSession2(), getOwnerId(), oldId);
        }
        if (owner != null)
        {
            owner.logEntry(this, true);
        }
        return old;
    }

    public boolean isVersionable()
    {
        SlotRecord loc = locate(false);
        return (loc.data[loc.start + FLAGS] & VERSIONABLE) != 0;
    }

    public void setVersionable(boolean versionable)
    {
        SlotRecord loc = locate(true);
        int flags = loc.data[loc.start + FLAGS];
        loc.data[loc.start + FLAGS] = (byte) (versionable ? flags | VERSIONABLE : flags & ~VERSIONABLE);
    }

    /** The next entry of the bucket chain, or null at its end. */
    public MetadataEntry getNext()
    {
        long id = readField(NEXT);
        return id == 0L ? null : new MetadataEntry(loadPage(id), toSlot(id));
    }

    public void setNext(MetadataEntry next)
    {
        writeField(NEXT, next == null ? 0L : next.getOid());
    }

    /** The reference under which metadata indexes store the entry: its oid. */
    public long getNodeRef()
    {
        return getOid();
    }

    private LibraryNode getOwnerLibrary()
    {
        return (LibraryNode) LibraryNode.loadLibrary(getSession2().getPage(getOwnerId()), 0);
    }

    @Override
    public MinetraLibraryChildIf getOwnerLibraryChild()
    {
        return getOwnerLibrary();
    }

    /** Frees the key and value strings and the entry itself. */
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
    public MetadataEntry cloneFor(AbstractSession session)
    {
        Page orig = getPage();
        orig.prepareClone();
        return new MetadataEntry(session.getPage(orig.getPageId()), getSlot());
    }

    /** Writes the flags, key and value; the next entry follows as a reference. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        serializer.writeByte((byte) (isVersionable() ? VERSIONABLE : 0));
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
        MetadataEntry entry = allocate(deserializer.getOwner(), key, value, (flags & VERSIONABLE) != 0);
        reposition(entry.getPage(), entry.getSlot());
        return SlotRecord.readNext(deserializer, stack, type -> new MetadataEntry(null, 0), this::setNext);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }

    @Override
    public String toString()
    {
        return getKeyString() + "=" + getValueString();
    }
}
