package xDB_9_0_1;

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
        return allocate(owner.getPageSession(), owner.getOwnerId(), keyType);
    }

    private static LeafEntry allocate(AbstractSession session, long ownerId, int keyType)
    {
        SlotRecord rec = SlotRecord.allocate(session, ownerId, LENGTH, TYPE);
        Page.writeInt(rec.data, rec.start + KEY_TYPE, keyType);
        Page.writeLong(rec.data, rec.start + NEXT, 0L);
        return new LeafEntry(rec.page, rec.slot);
    }

    private SlotRecord locate(boolean writable)
    {
        return SlotRecord.locate(this, writable);
    }

    @Override
    public int getKeyType()
    {
        SlotRecord loc = locate(false);
        return Page.readInt(loc.data, loc.start + KEY_TYPE);
    }

    /** The next slot of the index, or null at the end. */
    public LeafEntry getNext()
    {
        SlotRecord loc = locate(false);
        long id = Page.readLong(loc.data, loc.start + NEXT);
        return id == 0L ? null : new LeafEntry(loadPage(id), toSlot(id));
    }

    public void setNext(LeafEntry next)
    {
        SlotRecord loc = locate(true);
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
        return SlotRecord.readNext(deserializer, stack, type -> new LeafEntry(null, 0), this::setNext);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }
}
