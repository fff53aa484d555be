package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.IntFunction;

/**
 * The bytes of a stored record's page and the record's start in them, after a forward: the
 * record handling that the fixed-layout records of a library child share. A record starts with
 * its type byte; a type byte of -128 or -127 forwards the slot.
 */
final class SlotRecord
{
    /** The page of a newly allocated record, or null for a located one. */
    final Page page;
    final int slot;
    final byte[] data;
    final int start;

    private SlotRecord(Page page, int slot, byte[] data, int start)
    {
        this.page = page;
        this.slot = slot;
        this.data = data;
        this.start = start;
    }

    /** Allocates a zero-filled record of the given length in the owner's storage and writes its type byte. */
    static SlotRecord allocate(AbstractSession session, long ownerId, int length, int type)
    {
        long ps = PersistentNode.allocateSpace(session, ownerId, length);
        Page page = PersistentNode.pageOf(session, ps);
        int slot = PersistentNode.toSlot(ps);
        byte[] data = page.getWritableData();
        int start = PersistentNode.slotStart(data, slot);
        data[start] = (byte) type;
        return new SlotRecord(page, slot, data, start);
    }

    /** Finds the record of the node, following a forward. */
    static SlotRecord locate(PersistentNode node, boolean writable)
    {
        Page page = node.getPage();
        byte[] data = writable ? page.getWritableData() : page.getData();
        int offset = PersistentNode.slotOffset(data, node.getSlot());
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start)
        {
            throw new MinetraException(104, node.getClass().getName() + "(" + node.getPageId() + ", " + node.getSlot() + ")");
        }
        if (data[start] <= -127)
        {
            long refps = (data[start] == -128)
                    ? node.getOid() + PersistentNode.zigzagDecode(PersistentNode.readVarLong(data, start + 1))
                    : node.getForwardOid();
            Page refpage = node.loadPage(refps);
            data = writable ? refpage.getWritableData() : refpage.getData();
            start = PersistentNode.slotStart(data, PersistentNode.toSlot(refps));
        }
        return new SlotRecord(null, 0, data, start);
    }

    /**
     * The start of the node's own slot, which is never forwarded, in the given bytes of its page;
     * a slot shorter than min bytes is refused.
     */
    static int start(PersistentNode node, byte[] data, int min)
    {
        int offset = PersistentNode.slotOffset(data, node.getSlot());
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end - start < min)
        {
            throw new MinetraException(104, node.getClass().getName() + "(" + node.getPageId() + ", " + node.getSlot() + ")");
        }
        return start;
    }

    /** Reads a long field of the node's own slot (see start), after the session's pending writes. */
    static long readLongField(PersistentNode node, int min, int field)
    {
        node.flushSession();
        byte[] data = node.getPage().getData();
        return Page.readLong(data, start(node, data, min) + field);
    }

    static void writeLongField(PersistentNode node, int min, int field, long value)
    {
        byte[] data = node.getWritableData();
        Page.writeLong(data, start(node, data, min) + field, value);
    }

    /** Reads a long field of the node's own slot as it stands in its page, with no check. */
    static long readLongInSlot(PersistentNode node, int field)
    {
        byte[] data = node.getPage().getData();
        return Page.readLong(data, PersistentNode.slotStart(data, node.getSlot()) + field);
    }

    static void writeLongInSlot(PersistentNode node, int field, long value)
    {
        byte[] data = node.getWritableData();
        Page.writeLong(data, PersistentNode.slotStart(data, node.getSlot()) + field, value);
    }

    static long readLong(PersistentNode node, int field)
    {
        SlotRecord rec = locate(node, false);
        return Page.readLong(rec.data, rec.start + field);
    }

    static void writeLong(PersistentNode node, int field, long value)
    {
        SlotRecord rec = locate(node, true);
        Page.writeLong(rec.data, rec.start + field, value);
    }

    /**
     * Reads the type byte of the record that follows in a deserialization: -128 ends the chain;
     * otherwise an empty record of that type is made and read, and then linked.
     */
    static <T extends PersistentNode> DeserializeStack readNext(Deserializer deserializer, DeserializeStack stack,
            IntFunction<T> empty, Consumer<T> link) throws IOException
    {
        int type = deserializer.readByte();
        if (type == -128)
        {
            return stack;
        }
        final T next = empty.apply(type);
        DeserializeStack afterNext = new DeserializeStack(stack)
        {
            @Override
            public DeserializeStack resume(Deserializer d, DeserializeStack s)
            {
                // runs once the next record has been read and placed
                link.accept(next);
                return s;
            }
        };
        return new RefDeserializeContinuation(next, afterNext);
    }
}
