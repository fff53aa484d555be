package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * An element of the persistent list of the indexes of a library child: it refers to one index
 * and links to the next element.
 * <p>
 * Slot layout: the type byte, the oid of the next element (8 bytes, 0 for none) and the oid of
 * the index (8 bytes). A type byte of -128 or -127 forwards the slot.
 */
public abstract class AbstractIndexListElement extends TreeElement<PersistentIndex>
{
    public static final int TYPE = 43;

    private static final int NEXT = 1;
    private static final int VALUE = 9;
    private static final int LENGTH = 17;

    public AbstractIndexListElement(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new element without a next element, referring to the index, in the owner's storage. */
    public static IndexListElement create(AbstractNode owner, PersistentIndex index)
    {
        return allocate(owner, index.getOid());
    }

    private static IndexListElement allocate(PersistentNode owner, long indexOid)
    {
        AbstractSession session = owner.getPageSession();
        SlotRecord rec = SlotRecord.allocate(session, owner.getOwnerId(), LENGTH, TYPE);
        Page.writeLong(rec.data, rec.start + NEXT, 0L);
        Page.writeLong(rec.data, rec.start + VALUE, indexOid);
        return new IndexListElement(rec.page, rec.slot);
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

    /** The element linked after this one, or null at the end of the list. */
    public abstract TreeElement<PersistentIndex> getNode();

    public abstract void setNode(TreeElement<PersistentIndex> node);

    @Override
    public TreeElement<PersistentIndex> getNext()
    {
        return getNode();
    }

    @Override
    public void setNext(TreeElement<PersistentIndex> next)
    {
        setNode(next);
    }

    /** The stored link to the next element. */
    public IndexListElement getLinkedNode()
    {
        long id = readField(NEXT);
        return id == 0L ? null : new IndexListElement(loadPage(id), toSlot(id));
    }

    public void setLinkedNode(IndexListElement node)
    {
        writeField(NEXT, node == null ? 0L : node.getOid());
    }

    /** The index the element refers to, loaded from its slot. */
    public PersistentIndex getSlotValue()
    {
        long id = readField(VALUE);
        return id == 0L ? null : PersistentIndex.load(loadPage(id), toSlot(id));
    }

    private void setSlotValue(PersistentNode value)
    {
        writeField(VALUE, value == null ? 0L : value.getOid());
    }

    @Override
    public IndexListElement cloneFor(AbstractSession session)
    {
        Page orig = getPage();
        orig.prepareClone();
        return new IndexListElement(session.getPage(orig.getPageId()), getSlot());
    }

    /** The index follows as a reference, then the next element. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        return new RefSerializeContinuation(getSlotValue(), new RefSerializeContinuation(getLinkedNode(), stack));
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        IndexListElement element = allocate(deserializer.getOwner(), 0L);
        reposition(element.getPage(), element.getSlot());
        int type = deserializer.readByte();
        if (type == -128)
        {
            return readNext(deserializer, stack);
        }
        final PersistentIndex index = PersistentIndex.create(null, 0, type);
        DeserializeStack afterValue = new DeserializeStack(stack)
        {
            @Override
            public DeserializeStack resume(Deserializer d, DeserializeStack s) throws IOException
            {
                // runs once the index has been read and placed
                setSlotValue(index);
                return readNext(d, s);
            }
        };
        return new RefDeserializeContinuation(index, afterValue);
    }

    private DeserializeStack readNext(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        return SlotRecord.readNext(deserializer, stack, type -> new IndexListElement(null, 0), this::setLinkedNode);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getSlotValue());
        collectObject(seen, todo, getLinkedNode());
    }
}
