/*
 * Keeps a label string in a page slot and resolves it for reading, rewriting, freeing, cloning and
 * serialization. Each accessor finds the slot's byte range through the slot table. When the flag
 * byte at the start is -127 or -128, it follows a forward reference to the slot that really holds
 * the data. The bytes after the flag are then either the label text or, when the first of them is
 * zero, the id of a separately stored string chain, which the session must read, update or free.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Base class for nodes that store a label string.
 * <p>
 * The slot holds one flag byte followed by the label. A label longer than half
 * a page is stored elsewhere and the slot holds an 8-byte reference to it.
 */
public abstract class LabelNode extends PersistentNode
{
    public LabelNode(Page page, int slot) {
        super(page, slot);
    }


    public static SlotNode create(Page page, int slot) {
        return new SlotNode(page, slot);
    }


    public static SlotNode createTyped(Page page, int slot, int type) {
        return new SlotNode(page, slot);
    }


    /**
     * Allocates a slot for the owner's page id, sized for the flag byte plus the encoded label, or
     * plus 8 bytes when the encoding exceeds half the page size; with 4096-byte pages, a 3000-byte
     * encoding gets a 9-byte slot.
     */
    public static SlotNode createLabel(LibraryNode owner, String label) {
        final AbstractSession session = owner.getPageSession();
        int len = 1;
        int offsetLabel = len;
        int lengthLabel = 0;
        boolean bigLabel = false;
        {
            lengthLabel = Page.encodedLength(label);
            if (lengthLabel > (session.getPageSize() / 2)) {
                bigLabel = true;
                // 1 + 1 + 6 gives the 8 bytes that the reference id takes in the slot.
                lengthLabel = (1 + 1 + 6);
            }
            len += lengthLabel;
        }
        long ps = PersistentNode.allocateSpace(session, owner.getPageId(), len);
        Page page = PersistentNode.pageOf(session, ps);
        int slot = PersistentNode.toSlot(ps);
        byte[] bytes = page.getWritableData();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        // The flag is set to 127, which is positive, so readers never take it for a forward
        // marker.
        bytes[start] = (byte) 127;
        if (bigLabel) {
            {
                long ownerId = owner.getPageId();
                long stringId = storeString(session, ownerId, label);
                // The writable array is fetched again after storeString, so the reference is
                // written into the page's current buffer.
                bytes = page.getWritableData();
                writeReferenceId(bytes, (start + offsetLabel), stringId);
            }
        }
        else {
            {
                Page.writeString(bytes, (start + offsetLabel), label);
            }
        }
        return new SlotNode(page, slot);
    }


    /**
     * Returns the label text, first following a forward marker and then, when the first text byte
     * is zero, the separately stored string.
     */
    private String readLabel() {
        flushSession();
        Page slotPage = getPage();
        byte[] bytes = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset-2);
        // An empty or inverted slot is reported as MinetraException 104 naming the node.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= (byte) -127) {
            // Flag -128 means the target is this oid plus a zigzag-decoded varint offset read
            // right after the flag; -127 takes getForwardOid instead.
            long ps = bytes[start] != (byte) -128 ? getForwardOid() : getOid() + zigzagDecode(readVarLong(bytes, start+1));
            slotPage = loadPage(ps);
            bytes = slotPage.getData();
            slot = PersistentNode.toSlot(ps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset-2);
            assert end > start;
        }
        int fs = start;
        fs++;
        int stringend = end;
        assert fs <= end;
        assert stringend <= end;
        // a leading zero byte marks a reference to a separately stored label
        if (bytes[fs] == (byte) 0 && stringend > fs) {
            assert (stringend - fs) == 8;
            long stringId = readReferenceId(bytes, fs);
            return readString(getPageSession(), stringId);
        }
        // Otherwise everything from just after the flag up to the slot end is decoded as the label
        // itself.
        return Page.readString(bytes, fs, stringend);
    }

    public String getLabel() {
        // The page lock is taken before the slot bytes are read.
        lockPage();
        return readLabel();
    }


    /**
     * Rewrites the label in place. The text area is resized to the new encoded length, or to 8
     * bytes when that length is over half a page. It is then filled with the text or a reference,
     * and any existing string chain is reused, updated or freed.
     */
    private void writeLabel(String value) {
        Page slotPage = getPage();
        byte[] bytes = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // The forward resolution is the same as in readLabel, but it uses writable data because
        // the text will change.
        if (bytes[start] <= (byte) -127) {
            long ps = bytes[start] != (byte) -128 ? getForwardOid() : getOid() + zigzagDecode(readVarLong(bytes, start+1));
            slotPage = loadPage(ps);
            bytes = slotPage.getWritableData();
            slot = PersistentNode.toSlot(ps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset-2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        long wasBigString = 0;
        {
            int fs = start;
            fs++;
            fo = fs;
            int stringlength = end;
            final int stringstart = fo;
            {
                stringlength -= fo;
                fo = stringstart;
            }
            // oldlen is the size of the current text area, from just after the flag to the slot
            // end; a zero first byte with a nonzero size means it holds a chain id, kept in
            // wasBigString.
            oldlen = stringlength;
            assert stringlength >= 0;
            assert stringstart <= end;
            if (bytes[stringstart] == (byte) 0 && stringlength > 0) {
                assert stringlength == 8 : stringlength;
                wasBigString = readReferenceId(bytes, stringstart);
            }
        }
        int len = Page.encodedLength(value);
        boolean bigString = false;
        if (len > (getPageSize() / 2)) {
            bigString = true;
            len = (1 + 1 + 6);
        }
        // The area at fo shrinks or grows by the difference; an old 20-byte label replaced by a
        // 12-byte one removes 8 bytes.
        if (len < oldlen) {
            removeBytes(bytes, slot, fo, oldlen - len);
        }
        else if (len > oldlen) {
            if (insertBytes(bytes, slot, fo, len - oldlen)) {
                // the slot was moved, so locate it again
                int relative = fo - start;
                {
                    slotPage = getPage();
                    bytes = slotPage.getWritableData();
                    slot = getSlot();
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset-2);
                    // After a move the slot is resolved again from the start, including any
                    // forward marker, because page, slot and offsets may all have changed.
                    if (end <= start) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (bytes[start] <= (byte) -127) {
                        long ps = bytes[start] != (byte) -128 ? getForwardOid() : getOid() + zigzagDecode(readVarLong(bytes, start+1));
                        slotPage = loadPage(ps);
                        bytes = slotPage.getWritableData();
                        slot = PersistentNode.toSlot(ps);
                        assert slot < Page.readShort(bytes, 27) : slot;
                        offset = slotOffset(bytes, slot);
                        start = Page.readShort(bytes, offset);
                        end = Page.readShort(bytes, offset-2);
                        assert end > start;
                    }
                }
                // The text offset is rebased onto the slot's new start, using the distance from
                // the slot start that was taken before the move.
                fo = start + relative;
            }
        }
        if (bigString) {
            // An existing chain keeps its id, already in the slot, and only its contents are
            // updated; otherwise a new chain is stored and its id is written at fo.
            if (wasBigString != 0) {
                updateString(getPageSession(), getOwnerId(), wasBigString, value);
            }
            else {
                long stringId = storeString(getPageSession(), getOwnerId(), value);
                writeReferenceId(slotPage.getWritableData(), fo, stringId);
            }
        }
        else {
            if (wasBigString != 0) {
                // Going from a long label to a short one frees the old chain first, and the
                // writable array is fetched again before the text is written over the old id.
                freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                bytes = slotPage.getWritableData();
            }
            Page.writeString(bytes, fo, value);
        }
    }


    private void setLabel(String value) {
        writeLabel(value);
    }


    /**
     * Before the node is freed, releases the separately stored string chain if the slot holds a
     * reference; an inline label needs nothing more here.
     */
    @Override()
    public void beforeFree() {
        Page slotPage = getPage();
        byte[] bytes = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= (byte) -127) {
            long ps = bytes[start] != (byte) -128 ? getForwardOid() : getOid() + zigzagDecode(readVarLong(bytes, start+1));
            slotPage = loadPage(ps);
            bytes = slotPage.getData();
            slot = PersistentNode.toSlot(ps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset-2);
            assert end > start;
        }
        int fs = start + 1;
        int stringstart = fs;
        int stringlength = end;
        {
            stringlength -= stringstart;
        }
        assert stringstart <= end;
        if (bytes[stringstart] == (byte) 0 && stringlength > 0) {
            assert stringlength == 8 : stringlength;
            long stringId = readReferenceId(bytes, stringstart);
            freeStringChain(getPageSession(), getOwnerId(), stringId);
        }
    }


    @Override()
    public SlotNode cloneFor(AbstractSession session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new SlotNode(clonePage, getSlot());
    }


    /**
     * Writes the flag byte, then the label: inline text is copied as raw bytes, while a referenced
     * label has its whole chain written in place of the 8-byte id, followed by serializeExtra.
     */
    @Override()
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack)
        throws IOException
    {
        Page slotPage = getPage();
        byte[] bytes = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset-2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= (byte) -127) {
            long ps = bytes[start] != (byte) -128 ? getForwardOid() : getOid() + zigzagDecode(readVarLong(bytes, start+1));
            slotPage = loadPage(ps);
            bytes = slotPage.getData();
            slot = PersistentNode.toSlot(ps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset-2);
            assert end > start;
        }
        int fs = start;
        {
            int value = bytes[fs];
            serializer.writeByte((byte) value);
        }
        fs++;
        int len = end;
        {
            len -= fs;
        }
        assert fs <= end;
        if (bytes[fs] == (byte) 0 && len > 0) {
            assert len == 8;
            long stringId = readReferenceId(bytes, fs);
            writeStringChain(serializer, getPageSession(), stringId);
        }
        else {
            {
                serializer.writeBytes(bytes, fs, len);
            }
        }
        fs += len;
        serializeExtra(serializer);
        return stack;
    }


    /**
     * Reads the single flag byte and allocates a one-byte slot that holds only that flag.
     * reposition points this node at the new slot, and it must come before setLabel, which then
     * grows the slot to fit the string read next. Extra data is read last, in the same order
     * serializeValue writes it.
     */
    @Override()
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack)
        throws IOException
    {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            byte value = deserializer.readByte();
            flags[i] = value;
        }
        AbstractSession session = deserializer.getSession();
        int len = 1;
        PersistentNode owner = deserializer.getOwner();
        long ps = PersistentNode.allocateSpace(session, owner.getPageId(), len);
        Page page = PersistentNode.pageOf(session, ps);
        int slot = PersistentNode.toSlot(ps);
        byte[] bytes = page.getWritableData();
        {
            int offset = slotOffset(bytes, slot);
            int start = Page.readShort(bytes, offset);
            for (int i = 0; i < numflags; i++) {
                int value = flags[i];
                bytes[start + i] = (byte) value;
            }
        }
        reposition(page, slot);
        String value = deserializer.readString();
        setLabel(value);
        deserializeExtra(deserializer);
        return stack;
    }


    /**
     * Reachability is left wholly to collectTodo.
     */
    @Override()
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        collectTodo(seen, todo);
    }
}
