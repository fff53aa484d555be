/*
 * Reads and rewrites one node's record inside a slotted page. The record starts with a type byte
 * and a flag byte. Up to three zigzag varlong references follow: previous sibling, next sibling
 * and parent. Each is stored as a difference from the node's own oid. A raw varlong data reference
 * and the data bytes come last. Each accessor finds the record through the page's slot directory
 * and follows one forwarding hop when the first byte is -128 or -127. Flag bits either replace a
 * reference or say whether its varlong is present, so a field's position comes from skipping the
 * varlongs that precede it. Public getters call lockPage and setters unlockPage before delegating
 * to private read and write helpers.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * A node stored in a page slot: two flag bytes followed by variable-length
 * references to its siblings and parent, a data reference and the raw data.
 */
public abstract class PagedNode extends AbstractTextNode {
    /**
     * Keeps only the page and slot; every accessor below reads the record's bytes from the page
     * again on each call.
     */
    public PagedNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a four-byte record: the two header bytes, then a one-byte previous-sibling varlong
     * and a one-byte data-reference varlong, which is exactly what the flags written below
     * require. type fills the top two bits of byte 0 and nodeType the low six, so type 1 with
     * nodeType 5 gives 0x45; bits outside those widths are masked off.
     */
    public static CompressedText createNode(StoredDocument owner, int type,
                                            int nodeType, boolean notElementContentWhitespace) {

        final AbstractSession session = owner.getPageSession();
        int len = 2; // flags
        final int offsetParentRef = len;
        len++;
        final int offsetNextSiblingRef = len;
        final int offsetPrevSiblingRef = len;
        final int offsetCompressedContentMainPart = len;
        len++;
        final int offsetCompressedContentTail = len;

        // allocateSpace returns one combined reference from which pageOf and toSlot recover the
        // page and the slot index.
        final long ref = allocateSpace(session, owner.getPageId(), len);
        final Page page = pageOf(session, ref);
        final int slot = toSlot(ref);

        // slotOffset gives the slot's directory entry, whose short is the record's start position
        // in the page bytes.
        byte[] bytes = page.getWritableData();
        final int offset = slotOffset(bytes, slot);
        final int start = Page.readShort(bytes, offset);
        bytes[start] = 0;
        bytes[start] |= (type & 0x3) << 6;
        bytes[start] |= (nodeType & 0x3F) << 0;
        // Byte 1 starts with its two low bits set and bit 0x04 holding the whitespace flag. Bit
        // 0x08 stays clear, so a previous-sibling varlong is expected at start + 2. With
        // notElementContentWhitespace true the final byte is 0x03 | 0x04 | 0x40 | 0x10 = 0x57.
        bytes[start + 1] = 0x03;
        bytes[start + 1] |= ((notElementContentWhitespace ? 1 : 0) & 0x1) << 2;
        // mark next sibling and parent as missing
        bytes[start + 1] |= 0x40;
        bytes[start + 1] |= 0x10;
        return new CompressedText(page, slot);
    }

    @Override
    public StoredDocument getOwnerDocument() {
        // The owner id is used directly as a page id, and the document is read from slot 0 of that
        // page.
        final long id = getOwnerId();
        final Page page = getPageSession().getPage(id);
        return StoredDocument.fromPage(page, 0);
    }

    @Override
    public boolean getReadOnly() {
        // The directory entry at offset holds the record's start, and the short two bytes before
        // it holds its end, so the record covers bytes from start up to but not including end.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        // An empty slot, where end is not after start, is reported as MinetraException 104 with the
        // class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // A first byte of -128 or -127 marks a forwarding stub. With -128 the target oid is this
        // oid plus a zigzag-decoded varlong stored right after the marker; with -127 it comes from
        // getForwardOid. Only one hop is followed, and the target's start and end replace the
        // local ones; every method below repeats this step.
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            // Byte 27 of a page holds its slot count. These asserts check the slot and the record
            // bounds only when assertions are enabled.
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos++;
        // Bit 0x80 of the flag byte holds the read-only state.
        return (bytes[_pos] & 0x80) != 0;
    }

    @Override
    public void setReadOnly(boolean v) {
        // Uses the same lookup as getReadOnly, but through getWritableData on both the local and
        // the forwarded page, so the bit change lands in writable bytes.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos++;
        // Only bit 0x80 changes. The record's length and layout stay the same, so no resize is
        // needed.
        if (v)
            bytes[_pos] |= 0x80;
        else
            bytes[_pos] &= ~0x80;
    }

    /**
     * Reads bit 0x04 of the flag byte, the bit that createNode sets from
     * notElementContentWhitespace. Unlike the reference readers, it does not flush the session
     * first.
     */
    public boolean isWhitespace() {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos++;
        return (bytes[_pos] & 4) != 0;
    }

    /**
     * Toggles bit 0x04 in place on the writable copy; like setReadOnly, it never resizes the
     * record.
     */
    public void setWhitespace(boolean marked) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos++;
        if (marked)
            bytes[_pos] |= 4;
        else
            bytes[_pos] &= ~4;
    }

    /**
     * flushSession runs before the page is read. Only the four reference readers do this; the flag
     * and data accessors read the page without it.
     */
    private StoredNode readPreviousSibling() {
        flushSession();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        long diff;

        // Bit 0x08 means the previous sibling is the node at oid - 1, and no varlong is stored for
        // it.
        if ((bytes[start + 1] & 8) != 0) {
            diff = -1; // previous sibling directly precedes this node, no reference stored
        } else {
            int _pos = start;
            _pos += 2;
            assert _pos < end;
            long encoded = readVarLong(bytes, _pos);
            // A stored 0 encodes null. Zigzag 0 would mean a difference of 0, which
            // writePreviousSibling never stores because a node is never its own sibling.
            if (encoded == 0)
                return null;
            diff = zigzagDecode(encoded);
        }

        // Example: oid 1000 with encoded 19 decodes to -10, so the node at id 990 is loaded from
        // the page and slot derived from that id.
        long id = getOid() + diff;
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return StoredNode.load(idpage, idslot);
    }

    @Override
    public StoredNode getPreviousSibling() {

        // lockPage runs before the read. collectReachable reaches the same reader through
        // loadPreviousSibling and skips this step.
        lockPage();

        return readPreviousSibling();
    }

    /**
     * Reads without lockPage; collectReachable uses it.
     */
    private StoredNode loadPreviousSibling() {
        return readPreviousSibling();
    }

    /**
     * Stores the previous sibling in one of three forms: flag 0x08 for the adjacent node at oid -
     * 1, a zigzag varlong of the difference, or a varlong 0 for null. Unlike the other two
     * references, null here takes a byte instead of a flag.
     */
    private void writePreviousSibling(StoredNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int varPos = 0;

        // Clearing 0x08 first leaves varPos at 0, meaning no varlong exists yet. The branches
        // below either set the flag again or insert a fresh varlong.
        if ((bytes[start + 1] & 8) != 0) {
            bytes[start + 1] &= ~8;
        } else {
            int _pos = start;
            _pos += 2;
            varPos = _pos;
            assert varPos < end;
            // oldlen is the current varlong's byte count, so the slot is later resized only by the
            // difference between the old and new lengths.
            oldlen = varLongLengthAt(bytes, varPos);
        }
        long encoded;
        if (value == null) {
            encoded = 0;
        } else {
            long diff = value.getOid() - getOid();
            assert diff != 0 : diff;
            // Example: this oid is 1000 and the sibling is 999, so diff is -1. Only the flag is
            // set, and any varlong stored earlier is cut out of the slot.
            if (diff == -1) {
                // the adjacent predecessor is stored as a flag only
                int _pos = start;
                _pos++;
                bytes[_pos] |= 8;
                if (oldlen != 0) {
                    removeBytes(bytes, slot, varPos, oldlen);
                }
                return;
            }
            encoded = zigzagEncode(diff);
        }

        // The field was flag-only until now, so the new varlong goes right after the two header
        // bytes, with oldlen 0.
        if (varPos == 0) {
            int _pos = start;
            _pos += 2;
            varPos = _pos;
        }
        // Shrinking removes the surplus bytes at varPos, growing inserts the missing ones there,
        // and equal lengths overwrite in place. Example: if the old varlong took 1 byte and the
        // new one takes 2, one byte is inserted at varPos.
        final int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(bytes, slot, varPos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, varPos, len - oldlen)) {
                // if insertBytes() returns true, the slot was moved and must be located again
                final int relative = varPos - start;
                slotpage = getPage();
                bytes = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                varPos = start + relative;
            }
        }
        // The space at varPos now equals varLongSize(encoded), so the write neither overruns the
        // next field nor leaves a gap.
        writeVarLong(bytes, varPos, encoded);
    }

    @Override
    public void setPreviousSibling(StoredNode value) {

        // unlockPage is called before the write, matching lockPage in the getter.
        unlockPage();

        writePreviousSibling(value);
    }

    private StoredNode readNextSibling() {
        flushSession();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // Bit 0x40 means there is no next sibling. It is tested before 0x20, so if both bits were
        // set the result would be null.
        if ((bytes[start + 1] & 0x40) != 0) {
            return null;
        }
        long diff;
        if ((bytes[start + 1] & 0x20) != 0) {
            diff = 1; // next sibling directly follows this node, no reference stored
        } else {
            // The next-sibling varlong comes after the previous-sibling varlong, which is present
            // only when 0x08 is clear; varLongLengthAt skips it.
            int _pos = start;
            _pos += 2;
            if ((bytes[start + 1] & 8) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            assert _pos < end;
            long encoded = readVarLong(bytes, _pos);
            diff = zigzagDecode(encoded);
        }
        // Example: oid 1000 with encoded 10 decodes to +5, so node 1005 is loaded.
        long id = getOid() + diff;
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return StoredNode.load(idpage, idslot);
    }

    @Override
    public StoredNode getNextSibling() {

        lockPage();

        return readNextSibling();
    }

    private StoredNode loadNextSibling() {
        return readNextSibling();
    }

    /**
     * A null next sibling is stored as flag 0x40 and the adjacent node at oid + 1 as flag 0x20;
     * neither form stores a varlong. Any other sibling becomes a zigzag varlong placed after the
     * previous-sibling field.
     */
    private void writeNextSibling(StoredNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int varPos = 0;

        // Either flag means no varlong is stored, so clearing it leaves varPos and oldlen at 0. If
        // value is null, the 0x40 bit is simply set again below.
        if ((bytes[start + 1] & 0x40) != 0) {
            bytes[start + 1] &= ~0x40;
        } else if ((bytes[start + 1] & 0x20) != 0) {
            bytes[start + 1] &= ~0x20;
        } else {
            int _pos = start;
            _pos += 2;
            if ((bytes[start + 1] & 8) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            varPos = _pos;
            assert varPos < end;
            oldlen = varLongLengthAt(bytes, varPos);
        }

        // Null sets 0x40 and cuts out the old varlong if one existed. A sibling that was missing
        // or adjacent has nothing to cut.
        if (value == null) {
            int _pos = start;
            _pos += 1;
            bytes[_pos] |= 0x40;
            if (oldlen != 0)
                removeBytes(bytes, slot, varPos, oldlen);
            return;
        }
        long diff = value.getOid() - getOid();
        assert diff != 0 : diff;
        if (diff == 1) {
            // the adjacent successor is stored as a flag only
            int _pos = start;
            _pos += 1;
            bytes[_pos] |= 0x20;
            if (oldlen != 0)
                removeBytes(bytes, slot, varPos, oldlen);
            return;
        }
        // Example: a next sibling at 1003 from oid 1000 gives diff 3, which zigzag-encodes to 6.
        long encoded = zigzagEncode(diff);

        // The field did not exist before, so its position is computed now. It still depends on
        // whether a previous-sibling varlong comes first.
        if (varPos == 0) {
            int _pos = start;
            _pos += 2;
            if ((bytes[start + 1] & 8) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            varPos = _pos;
        }
        final int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(bytes, slot, varPos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, varPos, len - oldlen)) {
                // if insertBytes() returns true, the slot was moved and must be located again
                final int relative = varPos - start;
                slotpage = getPage();
                bytes = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                varPos = start + relative;
            }
        }
        writeVarLong(bytes, varPos, encoded);
    }

    @Override
    public void setNextSibling(StoredNode value) {

        unlockPage();

        writeNextSibling(value);
    }

    /**
     * Bit 0x10 means there is no parent. Otherwise the parent varlong always exists, because the
     * parent has no adjacency flag.
     */
    private StoredNode readParentNode() {
        flushSession();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 0x10) != 0)
            return null;
        int _pos = start;
        _pos += 2;
        if ((bytes[start + 1] & 8) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        // The next-sibling varlong is present only when neither 0x40 nor 0x20 is set, so both bits
        // must be clear before it is skipped.
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        assert _pos < end;
        long encoded = readVarLong(bytes, _pos);
        long diff = zigzagDecode(encoded);
        // Example: oid 1000 with encoded 9 decodes to -5, so the parent at 995 is loaded.
        long id = getOid() + diff;
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return StoredNode.load(idpage, idslot);
    }

    @Override
    public StoredNode getParentNode() {

        lockPage();

        return readParentNode();
    }

    private StoredNode loadParentNode() {
        return readParentNode();
    }

    /**
     * The parent field has only the 0x10 null flag. Any non-null parent, even one at oid + 1 or
     * oid - 1, is stored as a zigzag varlong after whichever sibling varlongs are present.
     */
    private void writeParentNode(StoredNode value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int varPos = 0;

        // Clearing 0x10 leaves varPos at 0; when value is null the bit is set again below, and
        // nothing is resized.
        if ((bytes[start + 1] & 0x10) != 0) {
            bytes[start + 1] &= ~0x10;
        } else {
            int _pos = start;
            _pos += 2;
            if ((bytes[start + 1] & 8) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            if ((bytes[start + 1] & 0x40) == 0
                    && (bytes[start + 1] & 0x20) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            varPos = _pos;
            assert varPos < end;
            oldlen = varLongLengthAt(bytes, varPos);
        }
        if (value == null) {
            int _pos = start;
            _pos += 1;
            bytes[_pos] |= 0x10;
            if (oldlen != 0)
                removeBytes(bytes, slot, varPos, oldlen);
            return;
        }
        long diff = value.getOid() - getOid();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        // When the field was flagged null, its position is found by skipping the sibling varlongs
        // that the current flags say exist.
        if (varPos == 0) {
            int _pos = start;
            _pos += 2;
            if ((bytes[start + 1] & 8) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            if ((bytes[start + 1] & 0x40) == 0
                    && (bytes[start + 1] & 0x20) == 0)
                _pos += varLongLengthAt(bytes, _pos);
            varPos = _pos;
        }
        final int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(bytes, slot, varPos, oldlen - len);
        } else if (len > oldlen) {
            // Any bytes inserted before the data reference push that reference and the data along,
            // so later fields are found again through the flag-driven skips, not through saved
            // positions.
            if (insertBytes(bytes, slot, varPos, len - oldlen)) {
                // if insertBytes() returns true, the slot was moved and must be located again
                final int relative = varPos - start;
                slotpage = getPage();
                bytes = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                varPos = start + relative;
            }
        }
        writeVarLong(bytes, varPos, encoded);
    }

    @Override
    public void setParentNode(StoredNode value) {

        unlockPage();

        writeParentNode(value);
    }

    /**
     * Returns the data reference exactly as stored, without zigzag decoding. The data-reference
     * varlong always exists, after the three optional references.
     */
    private long readRawRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos += 2;
        if ((bytes[start + 1] & 8) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x10) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        assert _pos < end;
        return readVarLong(bytes, _pos);
    }

    public long getRawRef() {

        // lockPage runs before the read, as in the other reference getters.
        lockPage();

        return readRawRef();
    }

    /**
     * No flag governs the data reference, so its varlong is always present and resized in place.
     * The value is written raw, not as a difference from this oid.
     */
    private void writeRawRef(long value) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int varPos = 0;

        int _pos = start;
        _pos += 2;
        if ((bytes[start + 1] & 8) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        // All three optional fields are skipped in order: previous sibling unless 0x08, next
        // sibling unless 0x40 or 0x20, and parent unless 0x10.
        if ((bytes[start + 1] & 0x10) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        varPos = _pos;
        assert varPos < end;
        oldlen = varLongLengthAt(bytes, varPos);

        final int len = varLongSize(value);
        if (len < oldlen) {
            removeBytes(bytes, slot, varPos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, varPos, len - oldlen)) {
                // if insertBytes() returns true, the slot was moved and must be located again
                final int relative = varPos - start;
                slotpage = getPage();
                bytes = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                varPos = start + relative;
            }
        }
        writeVarLong(bytes, varPos, value);
    }

    public void setRawRef(long value) {

        // unlockPage is called before the write, as in the other setters.
        unlockPage();

        writeRawRef(value);
    }

    /**
     * The data occupies everything from the end of the data-reference varlong to the record's end,
     * so the result is end minus that position. Example: a record from 100 to 120 whose header and
     * varlongs take 6 bytes holds 14 data bytes; a record with none gives 0.
     */
    public int getDataLength() {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos += 2;
        if ((bytes[start + 1] & 8) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x10) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        _pos += varLongLengthAt(bytes, _pos);
        return end - _pos;
    }

    /**
     * srcPos is an offset into the data, not into the page, and the amount copied is capped at the
     * bytes left after it. Example: with 10 data bytes, srcPos 4 and length 100, 6 bytes are
     * copied and 6 is returned.
     */
    public int copyData(int srcPos, byte[] dest, int destPos, int length) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos += 2;
        if ((bytes[start + 1] & 8) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x10) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        _pos += varLongLengthAt(bytes, _pos);
        assert _pos <= end;
        final int copystart = _pos + srcPos;
        // A srcPos beyond the data makes copylen negative, and System.arraycopy then throws
        // IndexOutOfBoundsException.
        final int copylen = Math.min(end - copystart, length);
        System.arraycopy(bytes, _pos + srcPos, dest, destPos, copylen);
        return copylen;
    }

    /**
     * Looks at the page that holds the record after any forward, not at the record itself. It
     * takes the slot count at byte 27, finds the position slotOffset gives for that count, and
     * returns that position minus the int stored there.
     */
    public int getUsedSpace() {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        final int nslots = Page.readShort(bytes, 27);
        final int endoffset = slotOffset(bytes, nslots);
        final int freespace = Page.readInt(bytes, endoffset);
        return endoffset - freespace;
    }

    /**
     * Replaces all data bytes with len bytes from src. The region after the data reference is
     * first resized to exactly len. Example: with 8 old bytes and len 12, 4 bytes are inserted at
     * the data start, then all 12 are copied.
     */
    public void writeData(byte[] src, int srcPos, int len) {
        Page slotpage = getPage();
        byte[] bytes = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        _pos += 2;
        if ((bytes[start + 1] & 8) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        if ((bytes[start + 1] & 0x10) == 0)
            _pos += varLongLengthAt(bytes, _pos);
        _pos += varLongLengthAt(bytes, _pos);
        // oldlen is the current data length, computed the same way as in getDataLength.
        final int oldlen = end - _pos;
        if (len < oldlen) {
            removeBytes(bytes, slot, _pos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, _pos, len - oldlen)) {
                // if insertBytes() returns true, the slot was moved and must be located again
                final int relative = _pos - start;
                slotpage = getPage();
                bytes = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(bytes, slot);
                start = Page.readShort(bytes, offset);
                end = Page.readShort(bytes, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (bytes[start] <= -127) {
                    long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                // The data start is restored from its offset relative to start, because the move
                // changes start but not the record's internal layout.
                _pos = start + relative;
            }
        }
        System.arraycopy(src, srcPos, bytes, _pos, len);
    }

    /**
     * prepareClone is called on the current page before the other session fetches the page with
     * the same id. The clone refers to the same slot index on that page.
     */
    @Override
    public CompressedText cloneFor(AbstractSession session) {
        final Page origPage = getPage();
        origPage.prepareClone();
        final Page clonePage = session.getPage(origPage.getPageId());
        return new CompressedText(clonePage, getSlot());
    }

    /**
     * Writes only the two header bytes, with the flag byte rewritten. Example: a stored flag byte
     * 0x2B becomes 0x53. The reference and data-reference varlongs are stepped over without being
     * written, and serializeExtra is called last.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {

        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        int end = Page.readShort(bytes, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (bytes[start] <= -127) {
            long refps = bytes[start] == -128 ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int _pos = start;
        final int _nodetype = bytes[_pos];
        serializer.writeByte((byte) _nodetype);
        ++_pos;
        int _flags;
        _flags = bytes[_pos];
        // mark next sibling and parent as missing and drop the short sibling references
        _flags |= 0x40;
        _flags &= ~0x20;
        _flags |= 0x10;
        _flags &= ~8;
        serializer.writeByte((byte) _flags);

        ++_pos;

        // previous sibling
        if ((bytes[start + 1] & 8) == 0) {
            long encoded = readVarLong(bytes, _pos);
            _pos += varLongSize(encoded);
        }
        // next sibling
        if ((bytes[start + 1] & 0x40) == 0
                && (bytes[start + 1] & 0x20) == 0) {
            long encoded = readVarLong(bytes, _pos);
            _pos += varLongSize(encoded);
        }
        // parent node
        if ((bytes[start + 1] & 0x10) == 0) {
            long encoded = readVarLong(bytes, _pos);
            _pos += varLongSize(encoded);
        }
        // data reference
        assert _pos < end;
        {
            int len = varLongLengthAt(bytes, _pos);
            _pos += len;
        }

        serializeExtra(serializer);
        return stack;
    }

    /**
     * Reads two header bytes and allocates a record sized for what their flags require: 2 header
     * bytes, 1 per reference that needs a varlong, and 1 for the data reference. Flags produced by
     * serializeValue leave only the previous-sibling varlong, giving 2 + 1 + 1 = 4 bytes.
     */
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {

        final int numflags = 2;
        final byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }

        final AbstractSession session = deserializer.getSession();

        int len = 2;
        if ((flags[1] & 8) == 0)
            len++;
        if ((flags[1] & 0x40) == 0
                && (flags[1] & 0x20) == 0)
            len++;
        if ((flags[1] & 0x10) == 0)
            len++;
        // The data reference has no flag, so its byte is always counted.
        len++; // data reference

        final PersistentNode owner = deserializer.getOwner();

        // The record is placed in the area of the deserializer's owner, chosen by that owner's
        // page id.
        final long ref = allocateSpace(session, owner.getPageId(), len);
        final Page page = pageOf(session, ref);
        final int slot = toSlot(ref);
        byte[] bytes = page.getWritableData();
        final int offset = slotOffset(bytes, slot);
        final int start = Page.readShort(bytes, offset);
        // Only the two header bytes are copied into the new record; this method writes no
        // reference values.
        for (int i = 0; i < numflags; i++) {
            bytes[start + i] = flags[i];
        }
        // reposition receives the new page and slot before deserializeExtra runs.
        reposition(page, slot);

        deserializeExtra(deserializer);

        return stack;
    }

    /**
     * Reads the three neighbours through the load helpers, which skip lockPage but still flush the
     * session. A missing neighbour reaches collectObject as null, and collectTodo runs only after
     * all three have been offered.
     */
    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        final StoredNode previous = loadPreviousSibling();
        collectObject(seen, todo, previous);

        final StoredNode next = loadNextSibling();
        collectObject(seen, todo, next);

        final StoredNode parent = loadParentNode();
        collectObject(seen, todo, parent);

        collectTodo(seen, todo);
    }

}
