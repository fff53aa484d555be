package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A key slot of an index: it records the key type of one step of the index's key path, and
 * links to the slot of the next step. Linking goes through visit, which the concrete slot
 * narrows to its own kind.
 * <p>
 * Slot layout: the type byte, the key type (4 bytes) and the oid of the next slot (8 bytes, 0
 * for none). A type byte of -128 or -127 forwards the slot.
 */
public abstract class BTreeNode extends KeySlot
{
    public static final int TYPE = 45;

    private static final int KEY_TYPE = 1;
    private static final int NEXT = 5;
    private static final int LENGTH = 13;

    public BTreeNode(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new slot of the given key type without a next slot, in the storage of the owner. */
    public static LeafEntry create(PersistentNode owner, int keyType)
    {
        return allocate(owner.getSession2(), owner.getOwnerId(), keyType);
    }

    private static LeafEntry allocate(AbstractSession session, long ownerId, int keyType)
    {
        long ps = allocateSpace(session, ownerId, LENGTH);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = slotStart(data, slot);
        data[start] = (byte) TYPE;
        Page.writeInt(data, start + KEY_TYPE, keyType);
        Page.writeLong(data, start + NEXT, 0L);
        return new LeafEntry(page, slot);
    }

    /** The bytes of the slot's page and the slot's start in them, after a forward. */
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

    @Override
    public int getKeyType()
    {
        Loc loc = locate(false);
        return Page.readInt(loc.data, loc.start + KEY_TYPE);
    }

    /** The next slot of the index, or null at the end. */
    public LeafEntry getNext()
    {
        Loc loc = locate(false);
        long id = Page.readLong(loc.data, loc.start + NEXT);
        return id == 0L ? null : new LeafEntry(loadPage(id), toSlot(id));
    }

    public void setNext(LeafEntry next)
    {
        Loc loc = locate(true);
        Page.writeLong(loc.data, loc.start + NEXT, next == null ? 0L : next.getOid());
    }

    /** The slot that follows this one in the key path of the index, or null. */
    @Override
    public KeySlot copy()
    {
        return getNext();
    }

    /** Links the given slot after this one in the key path of the index. */
    @Override
    public void assign(KeySlot next)
    {
        visit(next);
    }

    /** Links the given slot after this one; it must be a slot of the concrete kind. */
    public abstract void visit(KeySlot next);

    public void visitEntry(LeafEntry next)
    {
        setNext(next);
    }

    @Override
    public LeafEntry cloneFor(AbstractSession session)
    {
        Page orig = getPage();
        orig.prepareClone();
        return new LeafEntry(session.getPage(orig.getPageId()), getSlot());
    }

    /** Writes the key type; the next slot follows as a reference. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        serializer.writeInt(getKeyType());
        return new RefSerializeContinuation(getNext(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        int keyType = deserializer.readInt();
        LeafEntry entry = create(deserializer.getOwner(), keyType);
        reposition(entry.getPage(), entry.getSlot());
        int type = deserializer.readByte();
        if (type == -128)
        {
            return stack;
        }
        final LeafEntry next = new LeafEntry(null, 0);
        stack = new DeserializeStack(stack)
        {
            @Override
            public DeserializeStack resume(Deserializer d, DeserializeStack s)
            {
                // runs once the next slot has been read and placed
                setNext(next);
                return s;
            }
        };
        return new RefDeserializeContinuation(next, stack);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }
}
