package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraMetadataEntryIf;
import com.minetra.error.MinetraException;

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
        long ps = allocateSpace(session, ownerId, LENGTH);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = slotStart(data, slot);
        data[start] = (byte) TYPE;
        data[start + FLAGS] = (byte) (versionable ? VERSIONABLE : 0);
        Page.writeLong(data, start + KEY, keyId);
        Page.writeLong(data, start + VALUE, valueId);
        Page.writeLong(data, start + NEXT, 0L);
        return new MetadataEntry(page, slot);
    }

    /** The bytes of the entry's page and the entry's start in them, after a forward. */
    private static final class Loc
    {
        final byte[] data;
        final int start;

        Loc(byte[] data, int start)
        {
            this.data = data;
            this.start = start;
        }
    }

    private Loc locate(boolean writable)
    {
        Page page = getPage();
        byte[] data = writable ? page.getWritableData() : page.getData();
        int offset = slotOffset(data, getSlot());
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            Page refpage = loadPage(refps);
            data = writable ? refpage.getWritableData() : refpage.getData();
            start = slotStart(data, toSlot(refps));
        }
        return new Loc(data, start);
    }

    private long readField(int field)
    {
        Loc loc = locate(false);
        return Page.readLong(loc.data, loc.start + field);
    }

    private void writeField(int field, long value)
    {
        Loc loc = locate(true);
        Page.writeLong(loc.data, loc.start + field, value);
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
        Loc loc = locate(false);
        return (loc.data[loc.start + FLAGS] & VERSIONABLE) != 0;
    }

    public void setVersionable(boolean versionable)
    {
        Loc loc = locate(true);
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
        int type = deserializer.readByte();
        if (type == -128)
        {
            return stack;
        }
        final MetadataEntry nextEntry = new MetadataEntry(null, 0);
        stack = new DeserializeStack(stack)
        {
            @Override
            public DeserializeStack resume(Deserializer d, DeserializeStack s)
            {
                // runs once the next entry has been read and placed
                setNext(nextEntry);
                return s;
            }
        };
        return new RefDeserializeContinuation(nextEntry, stack);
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
