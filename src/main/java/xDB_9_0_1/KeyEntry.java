package xDB_9_0_1;

import com.minetra.error.MinetraException;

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
        long ps = allocateSpace(session, ownerId, LENGTH);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = slotStart(data, slot);
        data[start] = (byte) TYPE;
        data[start + FLAGS] = (byte) (delete ? DELETE : 0);
        Page.writeLong(data, start + KEY, keyId);
        Page.writeLong(data, start + VALUE, valueId);
        Page.writeLong(data, start + NEXT, 0L);
        return new KeyValueEdit(page, slot);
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
        Loc loc = locate(false);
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
        Loc loc = locate(true);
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
        int type = deserializer.readByte();
        if (type == -128)
        {
            return stack;
        }
        final KeyValueEdit nextEdit = new KeyValueEdit(null, 0);
        stack = new DeserializeStack(stack)
        {
            @Override
            public DeserializeStack resume(Deserializer d, DeserializeStack s)
            {
                // runs once the next edit has been read and placed
                setNext(nextEdit);
                return s;
            }
        };
        return new RefDeserializeContinuation(nextEdit, stack);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }
}
