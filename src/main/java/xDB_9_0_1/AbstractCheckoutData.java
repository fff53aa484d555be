package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A persistent record of one checkout of a library child. Records form a chain through their
 * next reference, newest first.
 * <p>
 * The slot holds the flag byte (127), the type in one byte, the id (8 bytes), the slot size
 * (4 bytes), the timestamp (8 bytes), the oid of the node (8 bytes, 0 for none), the oid of the
 * next record (8 bytes, 0 for none) and then the key: one byte 0 for no key, 1 followed by the
 * encoded key, or 2 followed by an 8-byte reference when the key is stored apart because it is
 * longer than half a page.
 */
public abstract class AbstractCheckoutData extends PersistentNode {

    private static final int TYPE = 1;
    private static final int ID = 2;
    private static final int SLOT_SIZE = 10;
    private static final int TIMESTAMP = 14;
    private static final int NODE = 22;
    private static final int NEXT = 30;
    private static final int KEY = 38;

    private static final int KEY_NONE = 0;
    private static final int KEY_INLINE = 1;
    private static final int KEY_STORED = 2;

    public AbstractCheckoutData(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a record near the owner's page, with no node and no next record.
     */
    public static NodeCheckoutData create(LibraryNode owner, int type, long id, String key, int slotSize, long timestamp) {
        AbstractSession session = owner.getPageSession();
        NodeCheckoutData data = allocate(session, owner.getPageId(), key);
        ((AbstractCheckoutData) data).writeFields(type, id, key, slotSize, timestamp);
        return data;
    }

    private static NodeCheckoutData allocate(AbstractSession session, long ownerId, String key) {
        int len = KEY + 1;
        if (key != null) {
            int keyLength = Page.encodedLength(key);
            len += (keyLength > session.getPageSize() / 2) ? 8 : keyLength;
        }
        long ps = allocateSpace(session, ownerId, len);
        return new NodeCheckoutData(pageOf(session, ps), toSlot(ps));
    }

    private void writeFields(int type, long id, String key, int slotSize, long timestamp) {
        AbstractSession session = getPageSession();
        long stringId = 0L;
        if (key != null && Page.encodedLength(key) > session.getPageSize() / 2)
            stringId = storeString(session, getOwnerId(), key);
        // Fetched after storeString so the fields go into the page's current data.
        byte[] data = getWritableData();
        int start = start(data);
        // The flag byte is never -128 or -127, so readers do not take the slot for forwarded.
        data[start] = (byte) 127;
        data[start + TYPE] = (byte) type;
        Page.writeLong(data, start + ID, id);
        Page.writeInt(data, start + SLOT_SIZE, slotSize);
        Page.writeLong(data, start + TIMESTAMP, timestamp);
        Page.writeLong(data, start + NODE, 0L);
        Page.writeLong(data, start + NEXT, 0L);
        if (key == null) {
            data[start + KEY] = KEY_NONE;
        }
        else if (stringId != 0L) {
            data[start + KEY] = KEY_STORED;
            writeReferenceId(data, start + KEY + 1, stringId);
        }
        else {
            data[start + KEY] = KEY_INLINE;
            Page.writeString(data, start + KEY + 1, key);
        }
    }

    private int start(byte[] data) {
        return SlotRecord.start(this, data, KEY + 1);
    }

    private int end(byte[] data) {
        return Page.readShort(data, slotOffset(data, getSlot()) - 2);
    }

    private byte[] readData() {
        flushSession();
        return getPage().getData();
    }

    public int getType() {
        byte[] data = readData();
        return data[start(data) + TYPE];
    }

    public long getId() {
        byte[] data = readData();
        return Page.readLong(data, start(data) + ID);
    }

    public int getSlotSize() {
        byte[] data = readData();
        return Page.readInt(data, start(data) + SLOT_SIZE);
    }

    public long getTimestamp() {
        byte[] data = readData();
        return Page.readLong(data, start(data) + TIMESTAMP);
    }

    public String getKey() {
        byte[] data = readData();
        int start = start(data);
        switch (data[start + KEY]) {
        case KEY_INLINE:
            return Page.readString(data, start + KEY + 1, end(data));
        case KEY_STORED:
            return readString(getPageSession(), readReferenceId(data, start + KEY + 1));
        default:
            return null;
        }
    }

    /**
     * The checked out node, or null when the record carries a key instead.
     */
    public StoredNode getNode() {
        byte[] data = readData();
        long oid = Page.readLong(data, start(data) + NODE);
        return oid == 0L ? null : StoredNode.getNode(getPageSession(), oid);
    }

    public void setNode(StoredNode node) {
        byte[] data = getWritableData();
        Page.writeLong(data, start(data) + NODE, node == null ? 0L : node.getOid());
    }

    /**
     * The record that was first in the chain before this one, or null.
     */
    public NodeCheckoutData getNext() {
        byte[] data = readData();
        long oid = Page.readLong(data, start(data) + NEXT);
        if (oid == 0L)
            return null;
        return new NodeCheckoutData(loadPage(oid), toSlot(oid));
    }

    public void setNext(NodeCheckoutData next) {
        byte[] data = getWritableData();
        Page.writeLong(data, start(data) + NEXT, next == null ? 0L : next.getOid());
    }

    /**
     * Frees a separately stored key. Inline keys need nothing beyond the slot itself.
     */
    @Override
    public void beforeFree() {
        byte[] data = getPage().getData();
        int start = start(data);
        if (data[start + KEY] == KEY_STORED)
            freeStringChain(getPageSession(), getOwnerId(), readReferenceId(data, start + KEY + 1));
    }

    @Override
    public NodeCheckoutData cloneFor(AbstractSession session) {
        Page origPage = getPage();
        // Flushed before the other session fetches the same page number, so it sees this session's
        // bytes.
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new NodeCheckoutData(clonePage, getSlot());
    }

    /**
     * Writes the flag byte, type, id, slot size, timestamp and key, then the next record (or the
     * null marker), then serializeExtra. deserializeValue reads them back in this order.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        byte[] data = readData();
        int start = start(data);
        serializer.writeByte(data[start]);
        serializer.writeByte(data[start + TYPE]);
        serializer.writeLong(Page.readLong(data, start + ID));
        serializer.writeInt(Page.readInt(data, start + SLOT_SIZE));
        serializer.writeLong(Page.readLong(data, start + TIMESTAMP));
        serializer.writeString(getKey());
        stack = new VersionSpaceNode.SerializerContinuationExtra(this, stack);
        stack = new RefSerializeContinuation(getNext(), stack);
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        deserializer.readByte();
        int type = deserializer.readByte();
        long id = deserializer.readLong();
        int slotSize = deserializer.readInt();
        long timestamp = deserializer.readLong();
        String key = deserializer.readString();
        AbstractSession session = deserializer.getSession();
        NodeCheckoutData slot = allocate(session, deserializer.getOwner().getPageId(), key);
        // This record must point at the new slot before its fields are written.
        reposition(slot.getPage(), slot.getSlot());
        writeFields(type, id, key, slotSize, timestamp);
        int nextType = deserializer.readByte();
        // A type byte of -128 marks a record without a next one.
        if (nextType == -128) {
            stack = new DeserializerContinuationNext(null, stack);
        }
        else {
            NodeCheckoutData next = new NodeCheckoutData(null, 0);
            stack = new DeserializerContinuationNext(next, stack);
            stack = new RefDeserializeContinuation(next, stack);
        }
        return stack;
    }

    private class DeserializerContinuationNext extends DeserializeStack {
        private final NodeCheckoutData next;

        public DeserializerContinuationNext(NodeCheckoutData next, DeserializeStack stack) {
            super(stack);
            this.next = next;
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            if (next != null)
                setNext(next);
            deserializeExtra(deserializer);
            return stack;
        }
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectObject(seen, todo, getNext());
        collectTodo(seen, todo);
    }
}
