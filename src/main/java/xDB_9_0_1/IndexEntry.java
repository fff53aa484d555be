package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * One element name of a selected-element-names index, linked into a bucket chain of the
 * index's name table. Entries live in the storage of the library child that owns the index.
 * <p>
 * Slot layout: the type byte, the name string id (8 bytes) and the oid of the next entry of the
 * chain (8 bytes, 0 for none). A type byte of -128 or -127 forwards the slot.
 */
public class IndexEntry extends PersistentNode
{
    public static final int TYPE = 44;

    private static final int NAME = 1;
    private static final int NEXT = 9;
    private static final int LENGTH = 17;

    public IndexEntry(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new entry without a next entry, in the storage of the library child. */
    public static IndexEntry create(AbstractNode owner, String name)
    {
        return allocate(owner, name);
    }

    private static IndexEntry allocate(PersistentNode owner, String name)
    {
        AbstractSession session = owner.getPageSession();
        long ownerId = owner.getOwnerId();
        long nameId = storeString(session, ownerId, name);
        SlotRecord rec = SlotRecord.allocate(session, ownerId, LENGTH, TYPE);
        Page.writeLong(rec.data, rec.start + NAME, nameId);
        Page.writeLong(rec.data, rec.start + NEXT, 0L);
        return new IndexEntry(rec.page, rec.slot);
    }

    private SlotRecord locate(boolean writable)
    {
        return SlotRecord.locate(this, writable);
    }

    private long readField(int field)
    {
        return SlotRecord.readLong(this, field);
    }

    public String getName()
    {
        return readString(getPageSession(), readField(NAME));
    }

    /** The next entry of the bucket chain, or null at its end. */
    public IndexEntry getNext()
    {
        long id = readField(NEXT);
        return id == 0L ? null : new IndexEntry(loadPage(id), toSlot(id));
    }

    public void setNext(IndexEntry next)
    {
        SlotRecord loc = locate(true);
        Page.writeLong(loc.data, loc.start + NEXT, next == null ? 0L : next.getOid());
    }

    /** Frees the name and the entry itself; the rest of the chain stays. */
    public void free()
    {
        freeStringChain(getPageSession(), getOwnerId(), readField(NAME));
        deallocate();
    }

    @Override
    public IndexEntry cloneFor(AbstractSession session)
    {
        Page orig = getPage();
        orig.prepareClone();
        return new IndexEntry(session.getPage(orig.getPageId()), getSlot());
    }

    /** Writes the name; the next entry follows as a reference. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        serializer.writeString(getName());
        return new RefSerializeContinuation(getNext(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        String name = deserializer.readString();
        IndexEntry entry = allocate(deserializer.getOwner(), name);
        reposition(entry.getPage(), entry.getSlot());
        return SlotRecord.readNext(deserializer, stack, type -> new IndexEntry(null, 0), this::setNext);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }
}
