package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A recorded change of one key: the key, its new value and whether the key was deleted, linked
 * to the next change of a chain. Entries live in the storage of their library child.
 * <p>
 * Slot layout: that of KeyValueRecord, with the flag byte 1 = delete.
 */
public abstract class KeyEntry extends KeyValueRecord
{
    public static final int TYPE = 42;

    private static final int DELETE = 1;

    public KeyEntry(Page page, int slot)
    {
        super(page, slot);
    }

    /** A new edit without a next edit, in the storage of the library child. */
    public static KeyValueEdit createEdit(LibraryNode owner, String key, String value, boolean delete)
    {
        SlotRecord rec = allocate(owner, TYPE, key, value, delete ? DELETE : 0);
        return new KeyValueEdit(rec.page, rec.slot);
    }

    public boolean isDelete()
    {
        return hasFlag(DELETE);
    }

    /** The next edit of the chain, or null at its end. */
    public KeyValueEdit getNext()
    {
        long id = readField(NEXT);
        return id == 0L ? null : new KeyValueEdit(loadPage(id), toSlot(id));
    }

    public void setNext(KeyValueEdit next)
    {
        writeField(NEXT, next == null ? 0L : next.getOid());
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
        writeKeyValue(serializer, isDelete() ? DELETE : 0);
        return new RefSerializeContinuation(getNext(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        readKeyValue(deserializer, TYPE, DELETE);
        return SlotRecord.readNext(deserializer, stack, type -> new KeyValueEdit(null, 0), this::setNext);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        collectObject(seen, todo, getNext());
    }
}
