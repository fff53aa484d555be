package xDB_9_0_1;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * An entry of the list of additional permissions of a library, document or index: a user or
 * group id with the access bits granted to it (1 execute, 2 write, 4 read), and a link to the next
 * entry.
 * <p>
 * Slot layout: a flag byte (63, or 127 for a user entry), the access bits as a 2-byte short, the
 * entity id as a var-int, and the next entry as a zigzag var-long relative to this entry's oid
 * (0 for none) in a field of 9 bytes, so that relinking never resizes the slot. A flag byte of
 * -128 or -127 forwards the slot, as for the other records.
 */
public class SlotReference extends PersistentNode {

    private static final int NEXT_FIELD = 9;

    public SlotReference(Page page, int slot) {
        super(page, slot);
    }

    public static SlotEntry load(Page page, int slot) {
        return new SlotEntry(page, slot);
    }

    /** An entry object of the given type, to be filled by deserialization. */
    public static SlotEntry create(Page page, int slot, int type) {
        return new SlotEntry(page, slot);
    }

    /** A new entry without a next entry, in the storage of the owner. */
    public static SlotEntry allocate(PersistentNode owner, boolean user, int entityId, short access) {
        AbstractSession session = owner.getPageSession();
        int len = 3 + varIntSize(entityId) + NEXT_FIELD;
        SlotRecord rec = SlotRecord.allocate(session, owner.getPageId(), len, user ? 127 : 63);
        Page.writeShort(rec.data, rec.start + 1, access);
        writeVarInt(rec.data, rec.start + 3, entityId);
        writeVarLong(rec.data, rec.start + 3 + varIntSize(entityId), 0L);
        return new SlotEntry(rec.page, rec.slot);
    }

    private SlotRecord locate(boolean writable) {
        return SlotRecord.locate(this, writable);
    }

    public boolean isUser() {
        SlotRecord loc = locate(false);
        return (loc.data[loc.start] & 0x40) != 0;
    }

    public short getEntryValue() {
        SlotRecord loc = locate(false);
        return (short) Page.readShort(loc.data, loc.start + 1);
    }

    public void setEntryValue(short value) {
        SlotRecord loc = locate(true);
        Page.writeShort(loc.data, loc.start + 1, value);
    }

    public int getEntityId() {
        SlotRecord loc = locate(false);
        return readVarInt(loc.data, loc.start + 3);
    }

    private int nextOffset(byte[] data, int start) {
        return start + 3 + varIntLengthAt(data, start + 3);
    }

    /** The next entry of the list, or null at its end. */
    public SlotEntry next() {
        SlotRecord loc = locate(false);
        long raw = readVarLong(loc.data, nextOffset(loc.data, loc.start));
        if (raw == 0L) {
            return null;
        }
        long id = getOid() + zigzagDecode(raw);
        return new SlotEntry(loadPage(id), toSlot(id));
    }

    public void setNext(SlotReference next) {
        SlotRecord loc = locate(true);
        long raw = (next == null) ? 0L : zigzagEncode(next.getOid() - getOid());
        writeVarLong(loc.data, nextOffset(loc.data, loc.start), raw);
    }

    @Override
    public SlotEntry cloneFor(AbstractSession session) {
        Page orig = getPage();
        orig.prepareClone();
        return new SlotEntry(session.getPage(orig.getPageId()), getSlot());
    }

    /** Writes the flags, access bits and entity id; the next entry follows as a reference. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        SlotRecord loc = locate(false);
        serializer.writeByte(loc.data[loc.start]);
        serializer.writeInt(getEntryValue());
        serializer.writeInt(getEntityId());
        return new RefSerializeContinuation(next(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        byte flags = deserializer.readByte();
        short access = (short) deserializer.readInt();
        int entityId = deserializer.readInt();
        SlotEntry entry = allocate(deserializer.getOwner(), (flags & 0x40) != 0, entityId, access);
        reposition(entry.getPage(), entry.getSlot());
        return SlotRecord.readNext(deserializer, stack, type -> SlotReference.create(null, 0, type), this::setNext);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectObject(seen, todo, next());
    }
}
