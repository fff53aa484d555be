package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * An edit operation that works on the node at one location of a document.
 * <p>
 * The slot holds one flag byte (127), the kind of the operation in one byte, and the location as
 * an 8-byte oid.
 */
public abstract class LocatedEditOperation extends EditOperation {

    /** Kind of an operation that removes the node at its location. */
    public static final int REMOVE = 1;

    private static final int SLOT_LENGTH = 1 + 1 + 8;

    public LocatedEditOperation(Page page, int recPos) {
        super(page, recPos);
    }

    /**
     * Allocates an operation of the given kind for the location in the storage of the document.
     */
    public static RemoveOperation create(StoredDocument doc, int kind, long location) {
        if (kind != REMOVE)
            throw new MinetraException(2, "Unknown edit operation kind " + kind);
        AbstractSession session = doc.getPageSession();
        long ps = allocateSpace(session, doc.getPageId(), SLOT_LENGTH);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        write(page, slot, kind, location);
        return new RemoveOperation(page, slot);
    }

    private static void write(Page page, int slot, int kind, long location) {
        byte[] data = page.getWritableData();
        int start = Page.readShort(data, slotOffset(data, slot));
        // The flag byte is never -128 or -127, so readers do not take the slot for forwarded.
        data[start] = (byte) 127;
        data[start + 1] = (byte) kind;
        Page.writeLong(data, start + 2, location);
    }

    /**
     * The start of this operation's bytes in its page.
     */
    private int start() {
        flushSession();
        byte[] data = getPage().getData();
        int offset = slotOffset(data, getSlot());
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end - start < SLOT_LENGTH)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        return start;
    }

    public int getKind() {
        return getPage().getData()[start() + 1];
    }

    /**
     * The oid of the node this operation works on.
     */
    public long getLocation() {
        return Page.readLong(getPage().getData(), start() + 2);
    }

    /**
     * The node at the location in the given document's session.
     */
    public StoredNode resolveNode(long location, StoredDocument document) {
        return StoredNode.getNode(document.getPageSession(), location);
    }

    @Override
    public PersistentNode cloneFor(AbstractSession session) {
        Page origPage = getPage();
        // Flushed before the other session fetches the same page number, so it sees this session's
        // bytes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new RemoveOperation(clonePage, getSlot());
    }

    /**
     * Writes the flag byte, the kind and the location; deserializeValue reads them back in this
     * order.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        byte[] data = getPage().getData();
        int start = start();
        serializer.writeByte(data[start]);
        serializer.writeByte(data[start + 1]);
        serializer.writeLong(Page.readLong(data, start + 2));
        serializeExtra(serializer);
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        deserializer.readByte();
        int kind = deserializer.readByte();
        long location = deserializer.readLong();
        AbstractSession session = deserializer.getSession();
        PersistentNode owner = deserializer.getOwner();
        long ps = allocateSpace(session, owner.getPageId(), SLOT_LENGTH);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        write(page, slot, kind, location);
        reposition(page, slot);
        deserializeExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectTodo(seen, todo);
    }
}
