/*
 * Page-slot record made of a header byte followed by two variable-length longs, read and rewritten
 * in place in the page's byte array. create allocates a slot near the owner's page and writes the
 * header and both values. Each get/set pair finds the slot's byte range, follows a forward
 * reference when the header marks one, and reads or rewrites a single value, growing or shrinking
 * the slot when the encoded length changes. serializeValue and deserializeValue copy the same
 * layout to and from a stream; deserialization allocates a small slot and then fills it through
 * the setters.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class SlotValueRecord extends NameBase {
    public SlotValueRecord(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The header is at offset 0, Rootpage at 1 and CreationLSN directly after it, and len is their
     * total. Example: if varLongSize gives 2 for Rootpage and 3 for CreationLSN, the offsets are 1
     * and 3 and len is 6.
     */
    public static NameBase create(AbstractNode owner, boolean Type, long Rootpage, long CreationLSN) {
        AbstractSession session = owner.getSession();
        int len = 1;
        int offsetRootpage = len;
        len += varLongSize(Rootpage);
        int offsetCreationLSN = len;
        len += varLongSize(CreationLSN);
        // Space is requested with the owner's page id, and the returned ps is split into page and
        // slot by pageOf and toSlot.
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        // The slot's start offset is read from its directory entry at slotOffset.
        int start = Page.readShort(data, offset);
        // The header byte is 63 with the Type flag ORed into bit 6.
        data[start] = 63;
        data[start] |= (Type ? 1 : 0) << 6;
        writeVarLong(data, start+offsetRootpage, Rootpage);
        writeVarLong(data, start+offsetCreationLSN, CreationLSN);
        // The finished header byte, Type bit included, is passed as the slot type.
        return NameBase.create(page, slot, data[start]);
    }

    public AbstractNode getContext(){
        // The owner id is used as a page id, and the node at slot 0 of that page is returned.
        long id = getOwnerId();
        Page page = getPageSession().getPage(id);
        return AbstractNode.getNodeAt(page, 0);
    }

    private long readFirstValue() {
        // Pending session changes are flushed before the page bytes are read.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        // The record occupies [start, end), with end read two bytes before the start entry; an
        // empty or inverted range raises MinetraException 104.
        int end = Page.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // Header bytes -128 and -127 (the only bytes <= -127) mark a forward. With -128 the target
        // is this oid plus the zigzag-decoded varlong after the header; with -127 it is
        // getForwardOid. The target page's slot range then replaces the local one.
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        // The first value starts immediately after the one header byte.
        fs++;
        assert fs < end;
        return readVarLong(data, fs);
    }

    public long getFirstValue() {
        return readFirstValue();
    }

    private void writeFirstValue(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset-2);
            assert end > start;
        }
        // oldlen is the current encoded length at fo and len is the new one. The slot shrinks or
        // grows by their difference before writing; for example, a 1-byte value replaced by a
        // 3-byte value inserts 2 bytes at fo.
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        fo = fs;
        assert fo < end;
        oldlen = varLongLengthAt(data, fo);
        int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, fo, (oldlen - len));
        }
        else if (len > oldlen) {
            // A true result from insertBytes makes the code look up page, slot, start and any
            // forward again, then rebuild fo as start plus its old distance from start, so the
            // write lands on the same field in the reloaded bytes.
            if (insertBytes(data, slot, fo, (len - oldlen))) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset-2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
                    slotpage = loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        // The write happens after resizing, so the new encoding fills the field exactly and leaves
        // the bytes after it untouched.
        writeVarLong(data, fo, value);
    }

    public void setFirstValue(long value) {
        writeFirstValue(value);
    }

    private long readSecondValue() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset-2);
            assert end > start;
        }
        int fs = start;
        fs++;
        // The second value is found by skipping the header byte and the first value's encoded
        // length.
        fs += varLongLengthAt(data, fs);
        assert fs < end;
        return readVarLong(data, fs);
    }

    public long getSecondValue() {
        return readSecondValue();
    }

    /**
     * Same steps as writeFirstValue, except that the field offset comes after the first value. A
     * valid first value must therefore already be in place before this runs.
     */
    private void writeSecondValue(long value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start;
        fs++;
        fs += varLongLengthAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongLengthAt(data, fo);
        int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(data, slot, fo, (oldlen - len));
        }
        else if (len > oldlen) {
            if (insertBytes(data, slot, fo, (len - oldlen))) {
                int relative = fo - start;
                slotpage = getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset-2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
                    slotpage = loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset-2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, value);
    }

    public void setSecondValue(long value) {
        writeSecondValue(value);
    }

    @Override
    public NameBase cloneFor(AbstractSession session) {
        Page origPage = getPage();
        // prepareClone is called on the original page before the same page id is fetched through
        // the target session; the result points at the same slot with the same type.
        origPage.prepareClone();
        Page clonePage = session.getPage(origPage.getPageId());
        return NameBase.create(clonePage, getSlot(), getSlotType());
    }

    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            long refps = data[start] == -128 ? getOid() + zigzagDecode(readVarLong(data, start+1)): getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset-2);
            assert end > start;
        }
        // The header byte and both varlongs are copied as their stored bytes without decoding,
        // followed by serializeExtra. For a forwarded record, the target's bytes are written.
        int fs = start;
        int value = data[fs];
        serializer.writeByte((byte)value);
        fs++;
        assert fs < end;
        int len = varLongLengthAt(data, fs);
        serializer.writeBytes(data, fs, len);
        fs += len;
        assert fs < end;
        int len1 = varLongLengthAt(data, fs);
        serializer.writeBytes(data, fs, len1);
        fs += len1;
        serializeExtra(serializer);
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        // One flag byte is read back as the header, and a 3-byte slot is allocated: the header
        // plus one byte for each value, which the setters widen as needed.
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        int len = 1;
        len++;
        len++;
        PersistentNode owner = deserializer.getOwner();
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start+i] = flags[i];
        }
        // reposition must come before the setters so that they write into the newly allocated
        // slot.
        reposition(page, slot);
        long value = deserializer.readLong();
        // The first value is set before the second because writeSecondValue finds its field by
        // skipping the first value's encoding.
        setFirstValue(value);
        long value1 = deserializer.readLong();
        setSecondValue(value1);
        deserializeExtra(deserializer);
        return stack;
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        // Reachability is delegated to collectTodo.
        collectTodo(seen, todo);
    }
}
