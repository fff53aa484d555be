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
 * Slot layout: that of KeyValueRecord, with the flag byte 1 = versionable.
 */
public class MetadataEntry extends KeyValueRecord implements MinetraMetadataEntryIf
{
    public static final int TYPE = 41;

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
        SlotRecord rec = allocate(owner, TYPE, key, value, versionable ? VERSIONABLE : 0);
        return new MetadataEntry(rec.page, rec.slot);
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
        long newId = value == null ? 0L : storeString(getPageSession(), getOwnerId(), value);
        writeField(VALUE, newId);
        if (oldId != 0L)
        {
            freeStringChain(getPageSession(), getOwnerId(), oldId);
        }
        if (owner != null)
        {
            owner.logEntry(this, true);
        }
        return old;
    }

    public boolean isVersionable()
    {
        return hasFlag(VERSIONABLE);
    }

    public void setVersionable(boolean versionable)
    {
        SlotRecord loc = SlotRecord.locate(this, true);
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
        return (LibraryNode) LibraryNode.loadLibrary(getPageSession().getPage(getOwnerId()), 0);
    }

    @Override
    public MinetraLibraryChildIf getOwnerLibraryChild()
    {
        return getOwnerLibrary();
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
        writeKeyValue(serializer, isVersionable() ? VERSIONABLE : 0);
        return new RefSerializeContinuation(getNext(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        readKeyValue(deserializer, TYPE, VERSIONABLE);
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
