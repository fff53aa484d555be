package xDB_9_0_1;

import com.minetra.error.MinetraException;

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
        AbstractSession session = owner.getSession2();
        int len = 3 + varIntSize(entityId) + NEXT_FIELD;
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = Page.readShort(data, slotOffset(data, slot));
        data[start] = (byte) (user ? 127 : 63);
        Page.writeShort(data, start + 1, access);
        writeVarInt(data, start + 3, entityId);
        writeVarLong(data, start + 3 + varIntSize(entityId), 0L);
        return new SlotEntry(page, slot);
    }

    /** The bytes of the entry's page and the entry's start in them, after a forward. */
    private static final class Loc {
        final byte[] data;
        final int start;

        Loc(byte[] data, int start) {
            this.data = data;
            this.start = start;
        }
    }

    private Loc locate(boolean writable) {
        Page page = getPage();
        byte[] data = writable ? page.getWritableData() : page.getData();
        int offset = slotOffset(data, getSlot());
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the slot forwards to the entry's actual location
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            Page refpage = loadPage(refps);
            data = writable ? refpage.getWritableData() : refpage.getData();
            offset = slotOffset(data, toSlot(refps));
            start = Page.readShort(data, offset);
        }
        return new Loc(data, start);
    }

    public boolean isUser() {
        Loc loc = locate(false);
        return (loc.data[loc.start] & 0x40) != 0;
    }

    public short getEntryValue() {
        Loc loc = locate(false);
        return (short) Page.readShort(loc.data, loc.start + 1);
    }

    public void setEntryValue(short value) {
        Loc loc = locate(true);
        Page.writeShort(loc.data, loc.start + 1, value);
    }

    public int getEntityId() {
        Loc loc = locate(false);
        return readVarInt(loc.data, loc.start + 3);
    }

    private int nextOffset(byte[] data, int start) {
        return start + 3 + varIntLengthAt(data, start + 3);
    }

    /** The next entry of the list, or null at its end. */
    public SlotEntry next() {
        Loc loc = locate(false);
        long raw = readVarLong(loc.data, nextOffset(loc.data, loc.start));
        if (raw == 0L) {
            return null;
        }
        long id = getOid() + zigzagDecode(raw);
        return new SlotEntry(loadPage(id), toSlot(id));
    }

    public void setNext(SlotReference next) {
        Loc loc = locate(true);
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
        Loc loc = locate(false);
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
        int type = deserializer.readByte();
        if (type == -128) {
            return stack;
        }
        final SlotEntry nextEntry = SlotReference.create(null, 0, type);
        stack = new DeserializeStack(stack) {
            @Override
            public DeserializeStack resume(Deserializer d, DeserializeStack s) {
                // runs once the next entry has been read and placed
                setNext(nextEntry);
                return s;
            }
        };
        return new RefDeserializeContinuation(nextEntry, stack);
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectObject(seen, todo, next());
    }
}
