/*
 * Keeps one slot record in a page: a header byte of flag bits, an optional varint key type, and an
 * optional zigzag varlong next reference stored as a delta from this slot's own object id. Flag 64
 * means key type 0 with no bytes, 32 means no next reference, and 16 means the next reference is
 * this id plus one with no bytes. A header of -128 or -127 marks a forwarded record, and the
 * key-type and next-reference accessors and serializeValue follow it to the target slot first.
 * Writers resize the record in place, and serialization pushes continuations so the next reference
 * is handled before subclass extras.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PageSlotNode extends KeySlot
{
    public PageSlotNode(Page p, int i)
    {
        super(p, i);
    }

    /**
     * Wraps page and slot in a pointer without reading the slot.
     */
    public static SlotPointer slotRef(Page p, int i)
    {
        return new SlotPointer(p, i);
    }

    /**
     * Behaves like the two-argument form; keyType is not used.
     */
    public static SlotPointer slotRef(Page p, int i, int keyType)
    {
        return new SlotPointer(p, i);
    }

    /**
     * Allocates a record near the owner's page: one header byte, plus the varint bytes of keyType
     * when it is nonzero, and no next reference. For keyType 0 the record is a single byte with
     * header 15|64|32.
     */
    public static SlotPointer create(KeyCodec owner, int keyType)
    {
        AbstractSession session = owner.getSession();
        int dataSize = 1;
        int offsetKeyType = dataSize;
        if (keyType != 0) {
            dataSize += varIntSize(keyType);
        }
        int offsetNext = dataSize;
        long pos = allocateSpace(session, owner.getPageId(), dataSize);
        Page page = pageOf(session, pos);
        int slot = toSlot(pos);
        byte bytes[] = page.getWritableData();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        // Low bits start as 15, and the flag bits are ORed in below.
        bytes[start] = 15;
        if (keyType == 0) {
            bytes[start] |= 64;
        }
        else {
            writeVarInt(bytes, start + offsetKeyType, keyType);
        }
        // A new record has no next reference yet, so flag 32 is always set.
        bytes[start] |= 32;
        return new SlotPointer(page, slot);
    }

    /**
     * Flushes the session so the page bytes reflect pending work, then locates the record and
     * follows a forward if there is one. It returns 0 when flag 64 is set, else the varint right
     * after the header.
     */
    private int readKeyType()
    {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        // The record's end is read from the slot-table entry two bytes before its start entry; an
        // empty or inverted range is reported as error 104.
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // Headers -128 and -127 mark forwarding: -128 holds the target as a zigzag delta from this
        // oid right after the header, and -127 takes the target from getForwardOid.
        if (bytes[start] <= Byte.MIN_VALUE + 1) {
            long refps;
            if (bytes[start] == Byte.MIN_VALUE)
                refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
            else
                refps = getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            // Asserts that the target slot is below the count stored at byte 27 of the target
            // page.
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 64) != 0)
            return 0;
        int offsetKeyType = 1;
        start += offsetKeyType;
        assert start < end;
        return readVarInt(bytes, start);
    }

    @Override
    public int getKeyType()
    {
        lockPage();
        return readKeyType();
    }

    /**
     * Rewrites the key type in place. Value 0 sets flag 64 and drops any stored bytes; otherwise
     * the varint after the header is shrunk or grown to the new size before it is written.
     * Example: going from an absent key type to a value whose varint is 2 bytes clears 64, inserts
     * 2 bytes at start+1 and writes there.
     */
    private void writeKeyType(int value)
    {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (bytes[start] <= Byte.MIN_VALUE + 1) {
            long refps;
            if (bytes[start] == Byte.MIN_VALUE)
                refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
            else
                refps = getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        // absolute position of the key type within the page data, 0 if absent
        int offsetKeyType = 0;
        // Clearing 64 first treats an absent key type as zero bytes long, so a nonzero value is
        // inserted fresh below.
        if ((bytes[start] & 64) != 0) {
            bytes[start] = (byte) (bytes[start] & -65);
        }
        else {
            offsetKeyType = start + 1;
            assert offsetKeyType < end;
            oldLen = varIntLengthAt(bytes, offsetKeyType);
        }
        if (value == 0) {
            bytes[start] |= 64;
            if (oldLen != 0)
                removeBytes(bytes, slot, offsetKeyType, oldLen);
        }
        else {
            if (offsetKeyType == 0)
                offsetKeyType = start + 1;
            int len = varIntSize(value);
            if (len < oldLen)
                removeBytes(bytes, slot, offsetKeyType, oldLen - len);
            else
            if (len > oldLen && insertBytes(bytes, slot, offsetKeyType, len - oldLen)) {
                int relative = offsetKeyType - start;
                slotpage = getPage();
                bytes = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                if (end <= start)
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if (bytes[start] <= Byte.MIN_VALUE + 1) {
                    long refps;
                    if (bytes[start] == Byte.MIN_VALUE)
                        refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
                    else
                        refps = getForwardOid();
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                offsetKeyType = start + relative;
            }
            writeVarInt(bytes, offsetKeyType, value);
        }
    }

    private void storeKeyType(int value)
    {
        writeKeyType(value);
    }

    /**
     * Returns null for flag 32 and this oid plus one for flag 16; otherwise it decodes the zigzag
     * varlong after the key type and adds it to this oid. Example: oid 1000 with stored value 5
     * decodes to -3 and yields a pointer for id 997.
     */
    private SlotPointer readNextRef()
    {
        flushSession();
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (bytes[start] <= Byte.MIN_VALUE + 1) {
            long refps;
            if (bytes[start] == Byte.MIN_VALUE)
                refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
            else
                refps = getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 32) != 0)
            return null;
        long diff;
        if ((bytes[start] & 16) != 0) {
            diff = 1L;
        }
        else {
            int offsetKeyType = 1;
            // Skips the header byte and, when a key type is stored, its varint length to reach the
            // delta.
            if ((bytes[start] & 64) == 0) {
                start += offsetKeyType;
                offsetKeyType = varIntLengthAt(bytes, start);
            }
            int offsetNext = offsetKeyType;
            start += offsetNext;
            assert start < end;
            long encoded = readVarLong(bytes, start);
            diff = zigzagDecode(encoded);
        }
        long id = getOid() + diff;
        Page page = loadPage(id);
        int slot2 = toSlot(id);
        return SlotPointer.slotRef(page, slot2);
    }

    /**
     * Locks the page, then returns the next reference as readNextRef decodes it.
     */
    @Override
    public SlotPointer copy()
    {
        lockPage();
        return readNextRef();
    }

    private SlotPointer peekNextRef()
    {
        return readNextRef();
    }

    /**
     * Stores value as a delta from this oid. Null sets flag 32 and a delta of 1 sets flag 16, both
     * with no bytes. Any other delta is zigzag encoded, and the old bytes are resized to fit it. A
     * delta of 0 would point at this record itself and is rejected by assertion.
     */
    private void writeNextRef(SlotPointer value)
    {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (bytes[start] <= Byte.MIN_VALUE + 1) {
            long refps;
            if (bytes[start] == Byte.MIN_VALUE)
                refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
            else
                refps = getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int oldLen = 0;
        // absolute position of the encoded next reference, 0 if absent
        int offsetNext = 0;
        // Clearing 32 or 16 first leaves oldLen at 0, so the steps below either set a flag again
        // or insert fresh bytes.
        if ((bytes[start] & 32) != 0) {
            bytes[start] = (byte) (bytes[start] & -33);
        }
        else
        if ((bytes[start] & 16) != 0) {
            bytes[start] = (byte) (bytes[start] & -17);
        }
        else {
            offsetNext = start + 1;
            if ((bytes[start] & 64) == 0)
                offsetNext += varIntLengthAt(bytes, offsetNext);
            assert offsetNext < end;
            oldLen = varLongLengthAt(bytes, offsetNext);
        }
        if (value == null) {
            bytes[start] |= 32;
            if (oldLen != 0)
                removeBytes(bytes, slot, offsetNext, oldLen);
            return;
        }
        long diff = value.getOid() - getOid();
        assert diff != 0L : diff;
        long encoded;
        if (diff == 1L) {
            bytes[start] |= 16;
            if (oldLen != 0)
                removeBytes(bytes, slot, offsetNext, oldLen);
            return;
        }
        encoded = zigzagEncode(diff);
        if (offsetNext == 0) {
            offsetNext = start + 1;
            if ((bytes[start] & 64) == 0)
                offsetNext += varIntLengthAt(bytes, offsetNext);
        }
        int len = varLongSize(encoded);
        if (len < oldLen)
            removeBytes(bytes, slot, offsetNext, oldLen - len);
        else
        if (len > oldLen && insertBytes(bytes, slot, offsetNext, len - oldLen)) {
            int relative = offsetNext - start;
            slotpage = getPage();
            bytes = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            if (bytes[start] <= Byte.MIN_VALUE + 1) {
                long refps;
                if (bytes[start] == Byte.MIN_VALUE)
                    refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
                else
                    refps = getForwardOid();
                slotpage = loadPage(refps);
                bytes = slotpage.getWritableData();
                slot = toSlot(refps);
                assert slot < Page.readShort(bytes, 27) : slot;
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                assert end > start;
            }
            offsetNext = start + relative;
        }
        writeVarLong(bytes, offsetNext, encoded);
    }

    public void setNextRef(SlotPointer value)
    {
        unlockPage();
        writeNextRef(value);
    }

    private void assignNextRef(SlotPointer value)
    {
        writeNextRef(value);
    }

    /**
     * Prepares the original page for cloning, then points at the same page id in newSession with
     * the same slot number.
     */
    @Override
    public SlotPointer cloneFor(AbstractSession newSession)
    {
        Page origPage = getPage();
        origPage.prepareClone();
        Page clonePage = newSession.getPage(origPage.getPageId());
        return new SlotPointer(clonePage, getSlot());
    }

    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        Page slotpage = getPage();
        byte bytes[] = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (bytes[start] <= Byte.MIN_VALUE + 1) {
            long refps;
            if (bytes[start] == Byte.MIN_VALUE)
                refps = getOid() + zigzagDecode(readVarLong(bytes, start + 1));
            else
                refps = getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // The header is written without flag 16 and the key-type bytes as stored. The next
        // reference is not written as a delta; it is pushed as a reference continuation on top of
        // the continuation for the rest of the slot.
        int pos = start;
        // Flag 16 is dropped so the reader sees an explicit next reference and reads its type
        // byte; an implicit +1 delta is resolved into a real pointer below.
        int value = bytes[pos] & -17;
        serializer.writeByte((byte)value);
        pos++;
        if ((bytes[start] & 64) == 0) {
            assert pos < end;
            int len = varIntLengthAt(bytes, pos);
            serializer.writeBytes(bytes, pos, len);
            pos += len;
        }
        // With a next reference, pos moves past its delta bytes, so the continuation's remaining
        // range starts after them.
        if ((bytes[start] & 32) == 0) {
            long diff = 1L;
            if ((bytes[start] & 16) == 0) {
                long encoded = readVarLong(bytes, pos);
                pos += varLongSize(encoded);
                diff = zigzagDecode(encoded);
            }
            long id = getOid() + diff;
            Page page = loadPage(id);
            int slot2 = toSlot(id);
            SlotPointer value1 = SlotPointer.slotRef(page, slot2);
            stack = new SerializerContinuationNext(slotpage, start, end, pos, stack);
            stack = new RefSerializeContinuation(value1, stack);
        }
        else
            stack = new SerializerContinuationNext(slotpage, start, end, pos, stack);
        return stack;
    }

    /**
     * Reads the flag byte and allocates a record near the owner, counting one placeholder byte for
     * each field present. It copies the flags in and repositions this node onto the record, so
     * storeKeyType and assignNextRef write into it and resize it as needed.
     */
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            byte b = deserializer.readByte();
            flags[i] = b;
        }
        SlotPointer slot;
        AbstractSession session = deserializer.getSession();
        int dataSize = 1;
        if ((flags[0] & 64) == 0)
            ++dataSize;
        if ((flags[0] & 32) == 0 && (flags[0] & 16) == 0)
            dataSize++;
        PersistentNode owner = deserializer.getOwner();
        long pos = allocateSpace(session, owner.getPageId(), dataSize);
        Page page = pageOf(session, pos);
        int slot2 = toSlot(pos);
        byte bytes[] = page.getWritableData();
        int offset = slotOffset(bytes, slot2);
        int start = Page.readShort(bytes, offset);
        for (int i = 0; i < numflags; ++i)
            bytes[start + i] = flags[i];
        // Must come before storeKeyType and assignNextRef, which locate the record through getPage
        // and getSlot.
        reposition(page, slot2);
        if ((flags[0] & 64) == 0) {
            int keyValue = deserializer.readInt();
            storeKeyType(keyValue);
        }
        // serializeValue always clears flag 16, so a stream it wrote reaches the else branch only
        // when flag 32 marks no next reference.
        if ((flags[0] & 32) == 0 && (flags[0] & 16) == 0) {
            int type = deserializer.readByte();
            // A type byte of Byte.MIN_VALUE stands for a null reference. Any other value makes an
            // unresolved pointer for RefDeserializeContinuation, pushed above the continuation
            // that later assigns it.
            if (type == Byte.MIN_VALUE) {
                slot = null;
                assignNextRef(null);
                stack = new DeserializerContinuationNext(slot, flags, stack);
            }
            else  {
                slot = SlotPointer.slotRef((Page)null, 0, type);
                stack = new DeserializerContinuationNext(slot, flags, stack);
                stack = new RefDeserializeContinuation(slot, stack);
            }
        }
        else {
            slot = null;
            stack = new DeserializerContinuationNext(slot, flags, stack);
        }
        return stack;
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        // Reads the next reference without taking the page lock, unlike copy.
        SlotPointer object = peekNextRef();
        collectObject(seen, todo, object);
        collectTodo(seen, todo);
    }

    /**
     * Finishes a deserialized record: it assigns the next reference unless that is null, then
     * reads the subclass extras. A null nextRef needs no assignment because that case was already
     * stored before this continuation was pushed.
     */
    private class DeserializerContinuationNext extends DeserializeStack
    {
        private final SlotPointer nextRef;
        private final byte [] flags;

        public DeserializerContinuationNext(SlotPointer slot, byte []flags, DeserializeStack stack)
        {
            super(stack);
            nextRef = slot;
            this.flags = flags;
        }
        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException
        {
            if (nextRef != null)
                assignNextRef(nextRef);
            deserializeExtra(deserializer);
            return stack;
        }
    }
    /**
     * Runs a progress check, then writes the subclass's extra fields; the superclass holds the
     * slot range and the position reached.
     */
    private class SerializerContinuationNext extends SlotSerializeContinuation
    {
        public SerializerContinuationNext(Page slotpage, int start, int end, int fs, ChainedStage next)
        {
            super(slotpage, start, end, fs, next);
        }
        @Override
        public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException
        {
            ProgressCheck.check();
            serializeExtra(serializer);
            return stack;
        }
    }
}
