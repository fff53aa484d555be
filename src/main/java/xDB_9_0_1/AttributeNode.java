/*
 * Stores, reads and edits attribute records inside slotted pages. Each record holds two flag
 * bytes, then a relative reference to an ElementNode, an optional relative reference to another
 * attribute, and a name code. Optional namespace, prefix, primitive type, type name and PSVI codes
 * follow, then a value held inline or as an 8-byte reference to a separate string chain. Every
 * accessor finds the slot through the page's slot table and follows a relocation marker if one is
 * present. It then skips the earlier fields, using the flag bits to learn which of them exist.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Wraps an attribute node and provides access to it's location and contents.
 * @see AbstractTypedNode
 */
public abstract class AttributeNode extends AbstractTypedNode {

    public AttributeNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Create a wrapper for an attribute.
     * @param page the page on which the attribute resides
     * @param slot the slot of the attribute on the page
     * @return a wrapper for the attribute
     * @see Page
     */
    public static StoredAttribute refAt(Page page, int slot) {
        // A new wrapper object is built on each call, so two calls for the same page and slot
        // return distinct objects over the same record.
        return new StoredAttribute(page, slot);
    }

    public static StoredAttribute refAtTyped(Page page, int slot, int type) {
        return new StoredAttribute(page, slot);
    }

    /**
     * Builds a new record in space allocated for the owner document's page and returns a wrapper
     * for it. The length is summed first: two flag bytes, one byte for the first reference, the
     * name code, each code that is not -1, and the value. Example: name code 5 with every other
     * code -1 and a value whose encoded length is 10 gives 2 + 1 + 1 + 10 = 14 bytes, if
     * varIntSize(5) is 1. No bytes are reserved for a second reference or PSVI code; flag bits
     * mark both absent.
     */
    public static StoredAttribute createAttr(StoredDocument owner, boolean NamespacesNode, boolean Specified, int AttrTypeInternal, int NameBasePostfixCode, int NameBaseNamespaceURICode, int NameBasePrefixCode, int PrimitiveTypeNameCode, int TypeNameCode, String[] AttrValue) {
        AbstractSession session = owner.getPageSession();
        // len starts past the two flag bytes, so each offset below is relative to the record
        // start.
        int len = 2;
        int offsetOwnerDomElement = len;
        len++;
        // The second reference is given no bytes here, so offsetNextAttr equals the name code
        // offset; bit 8 of the first flag byte is set below to record that it is absent.
        int offsetNextAttr = len;
        int offsetNameBasePostfixCode = len;
        len += varIntSize(NameBasePostfixCode);
        int offsetNameBaseNamespaceURICode = len;
        // -1 means the code is absent: it takes no bytes, and its absence bit is set below instead
        // of writing a varint.
        if (NameBaseNamespaceURICode != -1) {
            len += varIntSize(NameBaseNamespaceURICode);
        }
        int offsetNameBasePrefixCode = len;
        if (NameBasePrefixCode != -1) {
            len += varIntSize(NameBasePrefixCode);
        }
        int offsetPrimitiveTypeNameCode = len;
        if (PrimitiveTypeNameCode != -1) {
            len += varIntSize(PrimitiveTypeNameCode);
        }
        int offsetTypeNameCode = len;
        if (TypeNameCode != -1) {
            len += varIntSize(TypeNameCode);
        }
        // The PSVI field is not written at creation (bit 32 of the second flag byte marks it
        // absent), so the value starts exactly where that field would have been.
        int offsetPSVIProperties = len;
        int offsetAttrValue = len;
        int lengthAttrValue = 0;
        boolean bigAttrValue = false;
        lengthAttrValue = Page.encodedLength(AttrValue);
        // A value whose encoded length exceeds half the page size is stored elsewhere, and only an
        // 8-byte reference stays in the record. Example: with a 4096-byte page, an encoded length
        // of 3000 exceeds 2048, so 8 bytes are reserved here instead of 3000.
        if (lengthAttrValue > session.getPageSize() / 2) {
            bigAttrValue = true;
            lengthAttrValue = 8;
        }
        len += lengthAttrValue;
        // ps carries both page and slot; pageOf and toSlot split it, and the page is then opened
        // for writing.
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte bytes[] = page.getWritableData();
        // The slot table entry gives the record start as a short; every field below is written at
        // start plus its precomputed offset.
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        // First flag byte: bit 1 is always set, 0x20 carries the namespaces flag, and 0x10 carries
        // the specified flag. Bits 8, 4 and 2 mark an absent second reference, namespace code and
        // prefix code. Bit 0x40 starts clear, and the high bit is never set, so the byte stays
        // non-negative and cannot be read as the relocation markers -128 or -127.
        bytes[start] = 1;
        bytes[start] |= (NamespacesNode ? 1 : 0) << 5;
        bytes[start] |= (Specified ? 1 : 0) << 4;
        // Second flag byte: 0x10 is always set and the low four bits hold the attribute type. Bits
        // 0x80, 0x40 and 0x20 mark absent primitive type, type name and PSVI codes.
        bytes[start + 1] = 16 * 1;
        bytes[start + 1] |= (AttrTypeInternal & 0xF) << 0;
        // A new record never has a second reference, so its absence bit is set unconditionally.
        bytes[start] |= 8;
        writeVarInt(bytes, start + offsetNameBasePostfixCode, NameBasePostfixCode);
        // Each optional code either sets its absence bit or writes its varint at the offset
        // reserved for it; the two branches mirror the len computation above.
        if (NameBaseNamespaceURICode == -1) {
            bytes[start] |= 4;
        } else {
            writeVarInt(bytes, start + offsetNameBaseNamespaceURICode, NameBaseNamespaceURICode);
        }
        if (NameBasePrefixCode == -1) {
            bytes[start] |= 2;
        } else {
            writeVarInt(bytes, start + offsetNameBasePrefixCode, NameBasePrefixCode);
        }
        if (PrimitiveTypeNameCode == -1) {
            bytes[start + 1] |= 128;
        } else {
            writeVarInt(bytes, start + offsetPrimitiveTypeNameCode, PrimitiveTypeNameCode);
        }
        if (TypeNameCode == -1) {
            bytes[start + 1] |= 64;
        } else {
            writeVarInt(bytes, start + offsetTypeNameCode, TypeNameCode);
        }
        // The PSVI code is always absent in a new record, so readPsviCode returns 0 for it until
        // writePsviCode stores a non-zero value.
        bytes[start + 1] |= 32;
        // For a big value, the chain id returned by storeStrings fills the 8 bytes reserved in
        // place of the strings.
        if (bigAttrValue) {
            long ownerId = owner.getPageId();
            long stringId = storeStrings(session, ownerId, AttrValue);
            // Fetch the page data again after storing the strings
            bytes = page.getWritableData();
            writeReferenceId(bytes, start + offsetAttrValue, stringId);
        } else {
            // Small values are written inline and run to the record's end, which is how readers
            // later find where the value stops.
            Page.writeStrings(bytes, start + offsetAttrValue, AttrValue);
        }
        return new StoredAttribute(page, slot);
    }

    /**
     * Get the document (owner) of the attribute.
     * @return the document that owns the attribute
     */
    @Override
    public StoredDocument getDocument() {
        // The owning document is taken to be slot 0 of the page whose id is the owner id.
        long id = getOwnerId();
        Page page = getPageSession().getPage(id);
        return StoredDocument.refAt(page, 0);
    }

    /**
     * Get the attribute's read only flag.
     * @return true if the attribute is read only
     */
    @Override
    public boolean getReadOnly() {
        // Reads bit 0x40 of the first flag byte. The prologue before it is shared by every
        // accessor in the class. The slot table gives start and end, an empty range throws, and a
        // first byte of -128 or -127 means the record lives elsewhere and is followed there.
        Page slotpage = getPage();
        byte[] bytes = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        // end is the short stored two bytes before the start entry, and the record spans from
        // start up to but not including end; the value field relies on this to know its length.
        int end = Page.readShort(bytes, offset - 2);
        // A slot whose end is not after its start cannot hold a record, so MinetraException 104 is
        // thrown, naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // -128 marks a moved record whose new position follows as a zigzag varlong relative to
        // this node's oid; -127 takes the position from getForwardOid. Example: oid 500 and a
        // stored varlong 6 decode to +3, so the record is read at 503.
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            // The short at offset 27 of the target page bounds valid slot numbers there; the
            // assert checks the forwarded slot against it.
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // All flag tests use the start of the followed record, not the marker slot, so callers see
        // the same bits wherever the record now lives.
        int fs = start;
        return (bytes[fs] & 0x40) != 0;
    }

    /**
     * Set the read only flag of the attribute.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        // The same prologue runs with getWritableData on both the original and the forwarded page,
        // so the bit change goes through the writable array of whichever page holds the record.
        // Only bit 0x40 changes; the record keeps its size.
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        if (readOnly) {
            bytes[fs] |= 0x40;
        } else {
            bytes[fs] &= ~0x40;
        }
    }

    @Override
    public boolean hasLocalName() {
        // Reports bit 0x20 of the first flag byte, which createAttr fills from its NamespacesNode
        // argument.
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        return (bytes[fs] & 0x20) != 0;
    }

    /**
     * Get the value of the specified property.
     * @return true if the attribute's value is explicitly specified
     */
    public boolean getSpecified() {
        // Reports bit 0x10 of the first flag byte, set at creation from the Specified argument or
        // later by setSpecified.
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        return (bytes[fs] & 0x10) != 0;
    }

    /**
     * Set the value of the specified property.
     * @param specified true if the attribute's value is explicitly
     * 	specified
     */
    public void setSpecified(boolean specified) {
        // A flag-only update: no bytes are inserted or removed, so the slot cannot move and no
        // second lookup is needed.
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        if (specified) {
            bytes[fs] |= 0x10;
        } else {
            bytes[fs] &= ~0x10;
        }
    }

    /**
     * Get the value of the attribute type flag.
     * @return an integer type ID
     */
    public int getAttrType() {
        // Reads the low four bits of the second flag byte, giving a type between 0 and 15.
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // Masking with 0xf also drops the sign bits that widening the byte to int adds when bit
        // 0x80 is set, so an absent primitive type code does not change the result.
        int fs = start;
        fs++;
        return bytes[fs] >>> 0 & 0xf;
    }

    /**
     * Set the value of the attribute type flag.
     * @param attrType integer type ID
     */
    public void setAttrType(int attrType) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs++;
        // ul is 0xF (all ones shifted right by 28), so only the low nibble is replaced and the
        // absence bits above it are kept. Example: attrType 0x13 stores 3, and a byte of 0x90 with
        // attrType 5 becomes 0x95.
        int ul = 0xFFFFFFFF >>> (32 - 4);
        bytes[fs] = (byte) ((bytes[fs] & ~(ul << 0)) | ((attrType << 0) & (ul << 0)));
    }

    /**
     * Flushes the session, locates the record, and reads the varlong just after the two flag
     * bytes. Zero means there is no reference. Otherwise the value is zigzag-decoded into a
     * distance from this node's oid, and the target page and slot are loaded. Example: own oid
     * 1003 and stored 5 give a distance of -3 and an element at oid 1000.
     */
    private ElementNode readFirstRef() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // The first reference always sits right after the two flag bytes, so no flags need to be
        // tested to reach it.
        int fs = start;
        fs += 2;
        assert fs < end;
        long value = readVarLong(bytes, fs);
        // A stored 0 is the null marker; writeFirstRef asserts that a real target never gives a
        // zero distance, so 0 is never a real reference.
        if (value == 0) {
            return null;
        }
        long diff = zigzagDecode(value);
        long id = getOid() + diff;
        Page idPage = loadPage(id);
        int idSlot = toSlot(id);
        return ElementNode.refAt(idPage, idSlot);
    }

    /** 
     * Get the first reference of this attribute.
     * @return the ElementNode wrapper for the reference, or
     * 	<code>null</code> if there is none.
     */
    public ElementNode getFirstRef() {
        // Locks the page before reading; the raw variant used by collectReachable reads without
        // locking.
        lockPage();
        return readFirstRef();
    }

    /**
     * Same read as readFirstRef with no lockPage call, for use while collecting reachable nodes.
     */
    private ElementNode readFirstRefRaw() {
        return readFirstRef();
    }

    /**
     * Writes the first reference without the unlockPage call that setFirstRef makes.
     */
    public void setFirstRefRaw(ElementNode value) {
        writeFirstRef(value);
    }

    /**
     * Re-encodes the first reference in place, growing or shrinking its varlong so every later
     * field shifts with it. Null is stored as 0, which readFirstRef maps back to null. A real
     * target is stored as the zigzag of its oid minus this oid: target 1000 from oid 1003 stores
     * zigzag(-3) = 5.
     */
    private void writeFirstRef(ElementNode value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // The field is mandatory, so unlike the optional writers there is no absence flag to clear
        // and valuePos is always a real position.
        int oldlen = 0;
        int valuePos = 0;
        int fs = start;
        fs += 2;
        valuePos = fs;
        assert valuePos < end;
        // oldlen is the current width of the varlong; comparing it with the new width decides
        // whether bytes must be removed or inserted before writing.
        oldlen = varLongLengthAt(bytes, fs);
        long encoded;
        if (value == null) {
            encoded = 0L;
        } else {
            long diff = value.getOid() - getOid();
            assert diff != 0 : diff;
            encoded = zigzagEncode(diff);
        }
        // Example: replacing a one-byte encoding with a two-byte one inserts one byte at valuePos,
        // and every later field and the value move right by one.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            // A true result from insertBytes means the record may have been moved to make room.
            // The record is then found again, including a new relocation marker. valuePos is
            // rebuilt from its offset inside the record, which the code relies on being unchanged
            // by the move.
            if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                // The slot may have moved, so locate it and valuePos again
                int relative = valuePos - start;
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
                    long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    /* The first byte is an overflow marker, so the
                     * node has been relocated
                     */
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                // start may now be on a different page or at a different offset, so only the
                // relative position carried over from before is reused.
                valuePos = start + relative;
            }
        }
        // The write comes last, after any resize, so it lands in space that now has exactly the
        // new width.
        writeVarLong(bytes, valuePos, encoded);
    }

    /**
     * Set the first reference of this attribute.
     * @param value the ElementNode wrapper for the reference, or null if
     * 	there is none.
     */
    public void setFirstRef(ElementNode value) {
        // Calls unlockPage before writing, the opposite of getFirstRef, which locks before
        // reading.
        unlockPage();
        writeFirstRef(value);
    }

    /**
     * Returns null when bit 8 of the first flag byte marks the second reference absent. Otherwise
     * the reference follows the first one's varlong. Unlike the first reference it has no
     * zero-means-null encoding: only the flag decides whether it exists.
     */
    private StoredAttribute readSecondRef() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 8) != 0) {
            return null;
        }
        // The first reference is stepped over by its encoded width to reach the second.
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        assert fs < end;
        long value = readVarLong(bytes, fs);
        long diff = zigzagDecode(value);
        long id = getOid() + diff;
        Page idPage = loadPage(id);
        int idSlot = toSlot(id);
        return StoredAttribute.refAt(idPage, idSlot);
    }

    /**
     * Get the second reference of this attribute.
     * @return the AttributeNode wrapper for the reference, or
     * 	<code>null</code> if there is none.
     */
    public StoredAttribute getSecondRef() {
        // Locked read of the second reference; collectReachable uses readSecondRefRaw, which does
        // not lock.
        lockPage();
        return readSecondRef();
    }

    /**
     * Unlocked read of the second reference, used by collectReachable.
     */
    private StoredAttribute readSecondRefRaw() {
        return readSecondRef();
    }

    /**
     * Adds, removes or replaces the second reference. If it was absent, the flag is cleared first
     * and valuePos stays 0 to show that no bytes exist yet. valuePos cannot otherwise be 0,
     * because the field lies at least three bytes past start. Passing null sets the flag, removes
     * any existing bytes and returns.
     */
    private void writeSecondRef(StoredAttribute value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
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
        int valuePos = 0;
        // Clearing the flag before the position is computed is harmless, because the position
        // depends only on the first reference that precedes it.
        if ((bytes[start] & 8) != 0) {
            bytes[start] &= ~8;
        } else {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            valuePos = fs;
            assert valuePos < end;
            oldlen = varLongLengthAt(bytes, fs);
        }
        // Null: the field is marked absent and its old bytes are dropped; if it was already
        // absent, oldlen is 0 and nothing is removed.
        if (value == null) {
            int fs = start;
            bytes[fs] |= 8;
            if (oldlen != 0) {
                removeBytes(bytes, slot, valuePos, oldlen);
            }
            return;
        }
        // The target is stored as a zigzag-encoded distance from this node's oid, so a nearby
        // attribute usually needs only a short varlong.
        long diff = value.getOid() - getOid();
        assert diff != 0 : diff;
        long encoded = zigzagEncode(diff);
        // valuePos 0 means the field had no bytes, so its position is computed now, right after
        // the first reference; with oldlen 0, the full encoded width is inserted below.
        if (valuePos == 0) {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            valuePos = fs;
        }
        // The same shrink, grow or keep decision as writeFirstRef, followed by the same
        // relocation-aware lookup when insertBytes reports a move.
        int len = varLongSize(encoded);
        if (len < oldlen) {
            removeBytes(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                // The slot may have moved, so locate it and valuePos again
                int relative = valuePos - start;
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
                    long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    /* The first byte is an overflow marker, so the
                     * node has been relocated
                     */
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        writeVarLong(bytes, valuePos, encoded);
    }

    /**
     * Set the second reference of this attribute.
     * @param value the AttributeNode wrapper for the reference, or null if
     * 	there is none.
     */
    public void setSecondRef(StoredAttribute value) {
        // Calls unlockPage and then writes; the raw setter reached through applySecondRefRaw skips
        // the unlock.
        unlockPage();
        writeSecondRef(value);
    }

    /**
     * Used by the deserialization continuation.
     */
    private void setSecondRefRaw(StoredAttribute value) {
        // Reached through applySecondRefRaw; no lock or unlock call is made.
        writeSecondRef(value);
    }

    /**
     * The name code is the one mandatory varint field after the references. It follows the first
     * reference and, when bit 8 is clear, the second. Each later reader in this class repeats this
     * skip and adds one more optional field, testing that field's absence bit before stepping over
     * it.
     */
    private int readNamePostfixCode() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // Skips the two flag bytes and the first reference, then the second reference only if its
        // absence bit is clear.
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        assert fs < end;
        return readVarInt(bytes, fs);
    }

    /**
     * Get the name postfix code associated with this node.
     * @return the name postfix code associated with this node.
     */
    @Override
    public int getLocalNameCode() {
        // Locks the page, then reads the name code.
        lockPage();
        return readNamePostfixCode();
    }

    /**
     * Get the name postfix code associated with this node, without locking
     * the page.
     * @return the name postfix code associated with this node.
     */
    @Override
    public int getNameCode() {
        // Reads the same name code without locking the page.
        return readNamePostfixCode();
    }

    /**
     * The name field is always present, so there is no flag to flip, and only its width can
     * change. Example: replacing a code of width 1 with one whose varIntSize is 2 inserts one byte
     * at valuePos. That shifts every later code and the value right by one.
     */
    private void writeNamePostfixCode(int value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // valuePos is always set below, since the field exists in every record.
        int oldlen = 0;
        int valuePos = 0;
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        valuePos = fs;
        assert valuePos < end;
        // varIntLengthAt measures the stored code, while varIntSize measures the new one; their
        // difference is the number of bytes to remove or insert.
        oldlen = varIntLengthAt(bytes, fs);
        int len = varIntSize(value);
        if (len < oldlen) {
            removeBytes(bytes, slot, valuePos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                // The slot may have moved, so locate it and valuePos again
                int relative = valuePos - start;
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
                    long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    /* The first byte is an overflow marker, so the
                     * node has been relocated
                     */
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                valuePos = start + relative;
            }
        }
        writeVarInt(bytes, valuePos, value);
    }

    /**
     * Set the name postfix code associated with this node.
     * @param value the name postfix code to be associated with this node.
     */
    @Override
    public void setLocalNameCode(int value) {
        // Calls unlockPage and then writes the name code; setNameCode writes the same field
        // without that call.
        unlockPage();
        writeNamePostfixCode(value);
    }

    /**
     * Set the name postfix code associated with this node.
     * @param value the name postfix code to be associated with this node.
     */
    @Override
    public void setNameCode(int value) {
        // Writes the name code with no unlockPage call.
        writeNamePostfixCode(value);
    }

    /**
     * Returns -1 when bit 4 of the first flag byte marks the namespace code absent. Otherwise the
     * code is read after the first reference, the second if present, and the name code.
     */
    private int readNamespaceUriCode() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 4) != 0) {
            return -1;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        // The name code is always present, so it is skipped without testing any flag.
        fs += varIntLengthAt(bytes, fs);
        assert fs < end;
        return readVarInt(bytes, fs);
    }

    /**
     * Get the namespace URI postfix code associated with this node.
     * @return the namespace URI postfix code associated with this node.
     */
    @Override
    public int getNamespaceCode() {
        // Locks the page, then reads the namespace code or -1.
        lockPage();
        return readNamespaceUriCode();
    }

    /**
     * Get the namespace URI postfix code associated with this node, without
     * locking the page.
     * @return the namespace URI postfix code associated with this node.
     */
    @Override
    public int getUriCode() {
        // Reads the namespace code or -1 without locking.
        return readNamespaceUriCode();
    }

    /**
     * Follows the same add, remove or resize scheme as writeSecondRef, with -1 as the absent value
     * and bit 4 as its flag. When the field is added, its position is found after the flag is
     * cleared. That is harmless, because the position only depends on the fields before it.
     */
    private void writeNamespaceUriCode(int value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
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
        int valuePos = 0;
        // A present field's position and width are measured first, so both the remove and the
        // resize branches know the bytes already there.
        if ((bytes[start] & 4) != 0) {
            bytes[start] &= ~4;
        } else {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            if ((bytes[start] & 8) == 0) {
                fs += varLongLengthAt(bytes, fs);
            }
            fs += varIntLengthAt(bytes, fs);
            valuePos = fs;
            assert valuePos < end;
            oldlen = varIntLengthAt(bytes, fs);
        }
        // Storing -1 turns the field off: bit 4 is set and any existing bytes are removed, so a
        // later read returns -1 without touching the varint area.
        if (value == -1) {
            bytes[start] |= 4;
            if (oldlen != 0) {
                removeBytes(bytes, slot, valuePos, oldlen);
            }
        } else {
            // valuePos 0 means the field had no bytes, so its position is found now, after the
            // name code; with oldlen 0, the full width is inserted below.
            if (valuePos == 0) {
                int fs = start;
                fs += 2;
                fs += varLongLengthAt(bytes, fs);
                if ((bytes[start] & 8) == 0) {
                    fs += varLongLengthAt(bytes, fs);
                }
                fs += varIntLengthAt(bytes, fs);
                valuePos = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(bytes, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                    // The slot may have moved, so locate it and valuePos again
                    int relative = valuePos - start;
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
                        long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                        /* The first byte is an overflow marker, so the
                         * node has been relocated
                         */
                        slotpage = loadPage(refps);
                        bytes = slotpage.getWritableData();
                        slot = toSlot(refps);
                        assert slot < Page.readShort(bytes, 27) : slot;
                        offset = slotOffset(bytes, slot);
                        start = Page.readShort(bytes, offset);
                        end = Page.readShort(bytes, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(bytes, valuePos, value);
        }
    }

    /**
     * Associate a namespace URI (postfix code) with this node.
     * @param value the namespace URI postfix code to be associated with this
     * 	node.
     */
    @Override
    public void setNamespaceCode(int value) {
        // Calls unlockPage and then writes; setUriCode writes the same field without that call.
        unlockPage();
        writeNamespaceUriCode(value);
    }

    /**
     * Associate a namespace URI (postfix code) with this node.
     * @param value the namespace URI postfix code to be associated with this
     * 	node.
     */
    @Override
    public void setUriCode(int value) {
        // Writes the namespace code without unlockPage; the deserialization continuation uses it.
        writeNamespaceUriCode(value);
    }

    /**
     * Returns -1 when bit 2 marks the prefix absent. An absent namespace code occupies no bytes,
     * so the prefix then follows the name code directly.
     */
    private int readPrefixCode() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start] & 2) != 0) {
            return -1;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        fs += varIntLengthAt(bytes, fs);
        // The namespace code is stepped over only when bit 4 is clear, matching how
        // writeNamespaceUriCode removes its bytes when it is set to -1.
        if ((bytes[start] & 4) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        assert fs < end;
        return readVarInt(bytes, fs);
    }

    /**
     * Get the prefix postfix code associated with this node.
     * @return the prefix postfix code associated with this node.
     */
    @Override
    public int getPrefixCode() {
        // Locks the page, then reads the prefix code or -1.
        lockPage();
        return readPrefixCode();
    }

    /**
     * Get the prefix postfix code associated with this node, without locking
     * the page.
     * @return the prefix postfix code associated with this node.
     */
    @Override
    public int getPrefixIndex() {
        // Reads the prefix code or -1 without locking.
        return readPrefixCode();
    }

    /**
     * Uses the same scheme as the namespace writer, with bit 2 of the first flag byte and -1
     * meaning absent. Example: setting prefix 7 where the prefix was absent clears bit 2. It then
     * finds the spot after the name and any namespace code and inserts varIntSize(7) bytes there.
     */
    private void writePrefixCode(int value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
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
        int valuePos = 0;
        if ((bytes[start] & 2) != 0) {
            bytes[start] &= ~2;
        } else {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            if ((bytes[start] & 8) == 0) {
                fs += varLongLengthAt(bytes, fs);
            }
            fs += varIntLengthAt(bytes, fs);
            if ((bytes[start] & 4) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            valuePos = fs;
            assert valuePos < end;
            oldlen = varIntLengthAt(bytes, fs);
        }
        // -1 removes the field and sets bit 2 again; any other value is written after inserting or
        // removing bytes to match its width.
        if (value == -1) {
            bytes[start] |= 2;
            if (oldlen != 0) {
                removeBytes(bytes, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                int fs = start;
                fs += 2;
                fs += varLongLengthAt(bytes, fs);
                if ((bytes[start] & 8) == 0) {
                    fs += varLongLengthAt(bytes, fs);
                }
                fs += varIntLengthAt(bytes, fs);
                if ((bytes[start] & 4) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                valuePos = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(bytes, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                    // The slot may have moved, so locate it and valuePos again
                    int relative = valuePos - start;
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
                        long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                        /* The first byte is an overflow marker, so the
                         * node has been relocated
                         */
                        slotpage = loadPage(refps);
                        bytes = slotpage.getWritableData();
                        slot = toSlot(refps);
                        assert slot < Page.readShort(bytes, 27) : slot;
                        offset = slotOffset(bytes, slot);
                        start = Page.readShort(bytes, offset);
                        end = Page.readShort(bytes, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(bytes, valuePos, value);
        }
    }

    /**
     * Associate a prefix postfix code with this node.
     * @param value the prefix postfix code to be associated with this node.
     */
    @Override
    public void setPrefixCode(int value) {
        // Calls unlockPage and then writes the prefix code.
        unlockPage();
        writePrefixCode(value);
    }

    /**
     * Associate a prefix postfix code with this node.
     * @param value the prefix postfix code to be associated with this node.
     */
    @Override
    public void setPrefixIndex(int value) {
        // Writes the prefix code without unlockPage; the deserialization continuation uses it.
        writePrefixCode(value);
    }

    /**
     * The primitive type code is the first optional field governed by the second flag byte: bit
     * 0x80 there marks it absent, and the method then returns -1.
     */
    private int readPrimitiveTypeCode() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // The test reads byte start + 1, not start; a mix-up here would misread the first byte's
        // read-only bit.
        if ((bytes[start + 1] & 0x80) != 0) {
            return -1;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        fs += varIntLengthAt(bytes, fs);
        if ((bytes[start] & 4) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start] & 2) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        assert fs < end;
        return readVarInt(bytes, fs);
    }

    /**
     * Get the primitive type name code of this node.
     * @return the primitive type name code associated with the node.
     */
    @Override
    public int getSchemaTypeCode() {
        // Locks the page, then reads the primitive type code or -1.
        lockPage();
        return readPrimitiveTypeCode();
    }

    /**
     * Same scheme as the other optional codes, using bit 0x80 of the second flag byte and -1
     * meaning absent. Its position is after the name, namespace and prefix codes, with each
     * optional one counted only if its bit is clear.
     */
    private void writePrimitiveTypeCode(int value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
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
        int valuePos = 0;
        // Clearing 0x80 leaves the attribute type nibble in the same byte unchanged.
        if ((bytes[start + 1] & 0x80) != 0) {
            bytes[start + 1] &= ~0x80;
        } else {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            if ((bytes[start] & 8) == 0) {
                fs += varLongLengthAt(bytes, fs);
            }
            fs += varIntLengthAt(bytes, fs);
            if ((bytes[start] & 4) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            if ((bytes[start] & 2) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            valuePos = fs;
            assert valuePos < end;
            oldlen = varIntLengthAt(bytes, fs);
        }
        if (value == -1) {
            bytes[start + 1] |= 0x80;
            if (oldlen != 0) {
                removeBytes(bytes, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                int fs = start;
                fs += 2;
                fs += varLongLengthAt(bytes, fs);
                if ((bytes[start] & 8) == 0) {
                    fs += varLongLengthAt(bytes, fs);
                }
                fs += varIntLengthAt(bytes, fs);
                if ((bytes[start] & 4) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                if ((bytes[start] & 2) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                valuePos = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(bytes, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                    // The slot may have moved, so locate it and valuePos again
                    int relative = valuePos - start;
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
                        long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                        /* The first byte is an overflow marker, so the
                         * node has been relocated
                         */
                        slotpage = loadPage(refps);
                        bytes = slotpage.getWritableData();
                        slot = toSlot(refps);
                        assert slot < Page.readShort(bytes, 27) : slot;
                        offset = slotOffset(bytes, slot);
                        start = Page.readShort(bytes, offset);
                        end = Page.readShort(bytes, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(bytes, valuePos, value);
        }
    }

    /**
     * Set the primitive type name code of this node.
     * @param value the primitive type name code to be associated with this
     * 	node.
     */
    @Override
    public void setTypeNameCode(int value) {
        // Writes the primitive type code field, after calling unlockPage.
        unlockPage();
        writePrimitiveTypeCode(value);
    }

    /**
     * Used by the deserialization continuation.
     */
    private void setPrimitiveTypeCodeRaw(int value) {
        // Reached through applyPrimitiveTypeCodeRaw, without any lock or unlock call.
        writePrimitiveTypeCode(value);
    }

    /**
     * Returns -1 when bit 0x40 of the second flag byte marks the type name absent. Otherwise the
     * method skips every earlier field, including the primitive type code when bit 0x80 is clear.
     */
    private int readTypeNameCode() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        if ((bytes[start + 1] & 0x40) != 0) {
            return -1;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        fs += varIntLengthAt(bytes, fs);
        if ((bytes[start] & 4) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start] & 2) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        // An absent primitive type code takes no bytes, so the type name then follows the prefix,
        // namespace or name code directly.
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        assert fs < end;
        return readVarInt(bytes, fs);
    }

    /**
     * Get the schema type name postfix code of this node.
     * @return the schema type name postfix code associated with the node.
     */
    @Override
    public int getTypeNameCode() {
        // Locks the page, then reads the type name code or -1.
        lockPage();
        return readTypeNameCode();
    }

    /**
     * Get the schema type name postfix code of this node, without locking
     * the page.
     * @return the schema type name postfix code associated with the node.
     */
    @Override
    public int getTypeNameIndex() {
        // Reads the type name code or -1 without locking.
        return readTypeNameCode();
    }

    /**
     * Same scheme with bit 0x40 of the second flag byte and -1 meaning absent. Turning the field
     * on or off shifts only the PSVI code and the value behind it.
     */
    private void writeTypeNameCode(int value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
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
        int valuePos = 0;
        if ((bytes[start + 1] & 0x40) != 0) {
            bytes[start + 1] &= ~0x40;
        } else {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            if ((bytes[start] & 8) == 0) {
                fs += varLongLengthAt(bytes, fs);
            }
            fs += varIntLengthAt(bytes, fs);
            if ((bytes[start] & 4) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            if ((bytes[start] & 2) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            if ((bytes[start + 1] & 0x80) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            valuePos = fs;
            assert valuePos < end;
            oldlen = varIntLengthAt(bytes, fs);
        }
        // -1 sets bit 0x40 and drops any stored bytes; any other value is sized and written in
        // place.
        if (value == -1) {
            bytes[start + 1] |= 0x40;
            if (oldlen != 0) {
                removeBytes(bytes, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                int fs = start;
                fs += 2;
                fs += varLongLengthAt(bytes, fs);
                if ((bytes[start] & 8) == 0) {
                    fs += varLongLengthAt(bytes, fs);
                }
                fs += varIntLengthAt(bytes, fs);
                if ((bytes[start] & 4) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                if ((bytes[start] & 2) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                if ((bytes[start + 1] & 0x80) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                valuePos = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(bytes, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                    // The slot may have moved, so locate it and valuePos again
                    int relative = valuePos - start;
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
                        long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                        /* The first byte is an overflow marker, so the
                         * node has been relocated
                         */
                        slotpage = loadPage(refps);
                        bytes = slotpage.getWritableData();
                        slot = toSlot(refps);
                        assert slot < Page.readShort(bytes, 27) : slot;
                        offset = slotOffset(bytes, slot);
                        start = Page.readShort(bytes, offset);
                        end = Page.readShort(bytes, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(bytes, valuePos, value);
        }
    }

    /**
     * Associate a schema type name postfix code with this node.
     * @param value the schema type name postfix code to be associated with this
     * 	node.
     */
    @Override
    public void updateTypeNameCode(int value) {
        // Writes the type name code after unlockPage; setTypeNameIndex writes it without that
        // call.
        unlockPage();
        writeTypeNameCode(value);
    }

    /**
     * Associate a schema type name postfix code with this node.
     * @param value the schema type name postfix code to be associated with this
     * 	node.
     */
    @Override
    public void setTypeNameIndex(int value) {
        // Unlocked write of the type name code, used by the deserialization continuation.
        writeTypeNameCode(value);
    }

    /**
     * Unlike the other optional codes, an absent PSVI code reads as 0, not -1; bit 0x20 of the
     * second flag byte marks its absence.
     */
    private int readPsviCode() {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // A new record from createAttr always has this bit set, so it reads 0 until a non-zero
        // value is written.
        if ((bytes[start + 1] & 0x20) != 0) {
            return 0;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        fs += varIntLengthAt(bytes, fs);
        if ((bytes[start] & 4) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start] & 2) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        // The type name code is the last field before the PSVI code and is stepped over only when
        // bit 0x40 is clear.
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        assert fs < end;
        return readVarInt(bytes, fs);
    }

    /**
     * Get a bit vector containing state flags from Post Schema Validation
     * Information Contributions (PSVI).
     * @return the state flags associated with this node.
     */
    @Override
    public int getStateFlags() {
        // Locks the page, then reads the PSVI state flags, or 0 when none are stored.
        lockPage();
        return readPsviCode();
    }

    /**
     * 0 is the absent value: storing 0 sets bit 0x20 and removes the bytes, so a stored PSVI field
     * never holds 0. Any other value is inserted or resized like the other codes.
     */
    private void writePsviCode(int value) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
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
        int valuePos = 0;
        if ((bytes[start + 1] & 0x20) != 0) {
            bytes[start + 1] &= ~0x20;
        } else {
            int fs = start;
            fs += 2;
            fs += varLongLengthAt(bytes, fs);
            if ((bytes[start] & 8) == 0) {
                fs += varLongLengthAt(bytes, fs);
            }
            fs += varIntLengthAt(bytes, fs);
            if ((bytes[start] & 4) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            if ((bytes[start] & 2) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            if ((bytes[start + 1] & 0x80) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            if ((bytes[start + 1] & 0x40) == 0) {
                fs += varIntLengthAt(bytes, fs);
            }
            valuePos = fs;
            assert valuePos < end;
            oldlen = varIntLengthAt(bytes, fs);
        }
        // Example: storing 0 over a stored value sets the bit and removes its bytes; storing 4
        // over an absent field clears the bit and inserts varIntSize(4) bytes.
        if (value == 0) {
            bytes[start + 1] |= 0x20;
            if (oldlen != 0) {
                removeBytes(bytes, slot, valuePos, oldlen);
            }
        } else {
            if (valuePos == 0) {
                int fs = start;
                fs += 2;
                fs += varLongLengthAt(bytes, fs);
                if ((bytes[start] & 8) == 0) {
                    fs += varLongLengthAt(bytes, fs);
                }
                fs += varIntLengthAt(bytes, fs);
                if ((bytes[start] & 4) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                if ((bytes[start] & 2) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                if ((bytes[start + 1] & 0x80) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                if ((bytes[start + 1] & 0x40) == 0) {
                    fs += varIntLengthAt(bytes, fs);
                }
                valuePos = fs;
            }
            int len = varIntSize(value);
            if (len < oldlen) {
                removeBytes(bytes, slot, valuePos, oldlen - len);
            } else if (len > oldlen) {
                if (insertBytes(bytes, slot, valuePos, len - oldlen)) {
                    // The slot may have moved, so locate it and valuePos again
                    int relative = valuePos - start;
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
                        long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                        /* The first byte is an overflow marker, so the
                         * node has been relocated
                         */
                        slotpage = loadPage(refps);
                        bytes = slotpage.getWritableData();
                        slot = toSlot(refps);
                        assert slot < Page.readShort(bytes, 27) : slot;
                        offset = slotOffset(bytes, slot);
                        start = Page.readShort(bytes, offset);
                        end = Page.readShort(bytes, offset - 2);
                        assert end > start;
                    }
                    valuePos = start + relative;
                }
            }
            writeVarInt(bytes, valuePos, value);
        }
    }

    /**
     * Associate a bit vector containing state flags from Post Schema
     * Validation Information Contributions (PSVI), with this node.
     * @param value the state flags to be associated with this node.
     */
    @Override
    public void setStateFlags(int value) {
        // Calls unlockPage and then writes the PSVI flags.
        unlockPage();
        writePsviCode(value);
    }

    /**
     * Used by the deserialization continuation.
     */
    private void setPsviCodeRaw(int value) {
        // Reached through applyPsviCodeRaw, with no lock or unlock call.
        writePsviCode(value);
    }

    /**
     * Skips every present field to reach the value, which runs to the record's end. A zero first
     * byte with a non-empty remainder marks an 8-byte reference to a string chain, read through
     * readStringAt. Otherwise the index-th string is decoded inline between fs and end.
     */
    private String readAttrValueAt(int index) {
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        fs += varIntLengthAt(bytes, fs);
        if ((bytes[start] & 4) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start] & 2) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        // The PSVI code is the last field before the value and is stepped over only when bit 0x20
        // is clear.
        if ((bytes[start + 1] & 0x20) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        // When fs equals end the value is empty. The end > fs test keeps the byte just past the
        // record from being taken for a reference marker.
        if (bytes[fs] == 0 && end > fs) {
            assert end - fs == 8;
            long pageid = readReferenceId(bytes, fs);
            return readStringAt(getPageSession(), pageid, index);
        } else {
            return Page.readString(bytes, fs, end, index);
        }
    }

    /**
     * Get the element of the attribute value.
     * @param index the index of the element
     * @return an element of the attribute's value.
     */
    public String getAttrValueAt(int index) {
        // Locks the page, then returns the string at index from the stored array, inline or from
        // the chain.
        lockPage();
        return readAttrValueAt(index);
    }

    /**
     * Replaces the whole value, and unlike the other writers it flushes the session first. Any old
     * string chain is freed, and the value area is resized to the new inline length or to 8 bytes.
     * Then the strings are either written inline or stored as a new chain whose id is written.
     */
    private void writeAttrValue(String[] values) {
        flushSession();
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        int fs = start;
        fs += 2;
        fs += varLongLengthAt(bytes, fs);
        if ((bytes[start] & 8) == 0) {
            fs += varLongLengthAt(bytes, fs);
        }
        fs += varIntLengthAt(bytes, fs);
        if ((bytes[start] & 4) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start] & 2) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x80) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x40) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        if ((bytes[start + 1] & 0x20) == 0) {
            fs += varIntLengthAt(bytes, fs);
        }
        // The value is everything between fs and the record end, so its old length is simply end -
        // fs.
        int oldlen = end - fs;
        // An existing chain is released before its reference bytes are resized or overwritten,
        // since after that its id could no longer be read from the record.
        if (bytes[fs] == 0 && oldlen > 0) {
            assert oldlen == 8 : oldlen;
            long pageid = readReferenceId(bytes, fs);
            freeStringChain(getPageSession(), getOwnerId(), pageid);
        }
        boolean bigString;
        int len = Page.encodedLength(values);
        // Same half-page threshold as createAttr: above it, only 8 reference bytes stay in the
        // record.
        bigString = len > getPageSize() / 2;
        if (bigString) {
            len = 8;
        }
        // Example: a 20-byte inline value replaced by a 12-byte one removes 8 bytes at fs.
        // Replacing it with a big value removes 12 and leaves the 8 needed for the reference.
        if (len < oldlen) {
            removeBytes(bytes, slot, fs, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(bytes, slot, fs, len - oldlen)) {
                // The slot may have moved, so locate it and fs again
                int relative = fs - start;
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
                    long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
                    /* The first byte is an overflow marker, so the
                     * node has been relocated
                     */
                    slotpage = loadPage(refps);
                    bytes = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(bytes, 27) : slot;
                    offset = slotOffset(bytes, slot);
                    start = Page.readShort(bytes, offset);
                    end = Page.readShort(bytes, offset - 2);
                    assert end > start;
                }
                fs = start + relative;
            }
        }
        // For a big value, the offset of fs inside the record is saved first, since storeStrings
        // may change this page's layout. The start is then read again from the slot table.
        if (bigString) {
            int relative = fs - start;
            long stringId = storeStrings(getPageSession(), getOwnerId(), values);
            // The chain may have been allocated on this page, so locate the slot and fs again
            bytes = slotpage.getWritableData();
            offset = slotOffset(bytes, slot);
            fs = Page.readShort(bytes, offset) + relative;
            // writeReferenceId fills the 8 bytes that the resize above left for the chain id.
            writeReferenceId(bytes, fs, stringId);
        } else {
            // Inline strings fill exactly the area sized by Page.encodedLength, so the record end
            // stays the value's end.
            Page.writeStrings(bytes, fs, values);
        }
    }

    /**
     * Associate a value with this attribute.
     * @param values the attribute values to set.
     * @exception MinetraException
     */
    public void setAttrValue(String[] values) {
        // Calls unlockPage, then replaces every string of the value at once.
        unlockPage();
        writeAttrValue(values);
    }

    /**
     * Used by the deserialization continuation.
     */
    private void setAttrValueRaw(String[] values) {
        // Reached through applyAttrValueRaw, without any lock or unlock call.
        writeAttrValue(values);
    }

    /**
     * Flushes the original page before the page with the same id is fetched from the given
     * session, then wraps the same slot number on that page.
     */
    public StoredAttribute cloneInSession(AbstractSession session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new StoredAttribute(clonePage, getSlot());
    }

    /**
     * Writes the two flag bytes, steps over the first reference without writing it, and hands the
     * rest to continuations. When a second reference exists, a continuation for its target
     * attribute is pushed on top of the one for this record's remaining fields. Otherwise only the
     * field continuation is pushed.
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
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            /* The first byte is an overflow marker, so the
             * node has been relocated
             */
            slotpage = loadPage(refps);
            bytes = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(bytes, 27) : slot;
            offset = slotOffset(bytes, slot);
            start = Page.readShort(bytes, offset);
            end = Page.readShort(bytes, offset - 2);
            assert end > start;
        }
        // The flag bytes are written exactly as stored, so the absence bits travel with the data
        // and tell the reader which fields follow.
        int pos = start;
        int firstByte = bytes[pos];
        serializer.writeByte((byte) firstByte);
        pos++;
        int secondByte = bytes[pos];
        serializer.writeByte((byte) secondByte);
        pos++;
        // pos moves past the first reference, which is not part of the output.
        long value = readVarLong(bytes, pos);
        pos += varLongSize(value);
        // Only a present second reference is decoded; its bytes are not written, and its target is
        // serialized through RefSerializeContinuation instead.
        if ((bytes[start] & 8) == 0) {
            value = readVarLong(bytes, pos);
            pos += varLongSize(value);
            long diff = zigzagDecode(value);
            long id = getOid() + diff;
            Page idPage = loadPage(id);
            int idSlot = toSlot(id);
            StoredAttribute value2 = StoredAttribute.refAt(idPage, idSlot);
            // The field continuation captures the page, bounds and pos now, so it resumes right
            // after the second reference.
            stack = new SerializerContinuationNextAttr(slotpage, start, end, pos, stack);
            stack = new RefSerializeContinuation(value2, stack);
        } else {
            // Without a second reference, pos already points at the name code.
            stack = new SerializerContinuationNextAttr(slotpage, start, end, pos, stack);
        }
        return stack;
    }

    /**
     * Writes the rest of a record from a saved position. The name code and each optional code
     * whose absence bit is clear go out as raw varint bytes, followed by the value and then any
     * extra data from serializeExtra. The inherited freeSpace field serves as the read cursor.
     */
    private class SerializerContinuationNextAttr extends SlotSerializeContinuation {

        public SerializerContinuationNextAttr(Page slotpage, int start, int end, int pos, ChainedStage next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException {
            // Page data is read when the continuation runs, not when it was built.
            byte bytes[] = page.getData();
            assert freeSpace < end;
            // Each readLengthN returns the byte width of the varint at the cursor, so the encoded
            // bytes are copied unchanged.
            int len = readLength1(bytes, freeSpace);
            serializer.writeBytes(bytes, freeSpace, len);
            freeSpace += len;
            // Each optional code is copied only when its absence bit is clear, in the same order
            // as the record layout.
            if ((bytes[start] & 4) == 0) {
                assert freeSpace < end;
                len = readLength2(bytes, freeSpace);
                serializer.writeBytes(bytes, freeSpace, len);
                freeSpace += len;
            }
            if ((bytes[start] & 2) == 0) {
                assert freeSpace < end;
                len = readLength3(bytes, freeSpace);
                serializer.writeBytes(bytes, freeSpace, len);
                freeSpace += len;
            }
            if ((bytes[start + 1] & 0x80) == 0) {
                assert freeSpace < end;
                len = readLength4(bytes, freeSpace);
                serializer.writeBytes(bytes, freeSpace, len);
                freeSpace += len;
            }
            if ((bytes[start + 1] & 0x40) == 0) {
                assert freeSpace < end;
                len = readLength5(bytes, freeSpace);
                serializer.writeBytes(bytes, freeSpace, len);
                freeSpace += len;
            }
            if ((bytes[start + 1] & 0x20) == 0) {
                assert freeSpace < end;
                len = readLength6(bytes, freeSpace);
                serializer.writeBytes(bytes, freeSpace, len);
                freeSpace += len;
            }
            // The value takes everything left up to end.
            len = end - freeSpace;
            // A chain reference is not copied as its 8 bytes: serializePage is given the chain id
            // and writes the stored string list instead. Inline strings are written straight from
            // the page.
            if (bytes[freeSpace] == 0 && len > 0) {
                assert len == 8 : len;
                long pageid = readPageIdAt(bytes, freeSpace);
                serializePage(AttributeNode.this.getPageSession(), serializer, pageid);
            } else {
                serializer.writeStringBytes(bytes, freeSpace, len);
            }
            freeSpace += len;
            // serializeExtra runs last, matching deserializeExtra at the end of the
            // deserialization continuation.
            AttributeNode.this.serializeExtra(serializer);
            return stack;
        }
    }

    /**
     * Reads the flags of a serialized attribute, allocates space for it and
     * pushes the continuations that read the remaining fields.
     */
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        // The two flag bytes are read first, since they alone decide how much space to allocate
        // and which fields follow in the stream.
        int numflags = 2;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        // One byte is reserved per field the flags show as present, plus the two flag bytes and
        // the first reference; the value gets none yet. Example: only bits 8, 4 and 2 set in the
        // first byte and 0x80, 0x40 and 0x20 in the second give 2 + 1 + 1 = 4 bytes. Later setters
        // widen fields as needed.
        int len = 2;
        len += 1;
        if ((flags[0] & 8) == 0) {
            len += 1;
        }
        len += 1;
        if ((flags[0] & 4) == 0) {
            len += 1;
        }
        if ((flags[0] & 2) == 0) {
            len += 1;
        }
        if ((flags[1] & 0x80) == 0) {
            len += 1;
        }
        if ((flags[1] & 0x40) == 0) {
            len += 1;
        }
        if ((flags[1] & 0x20) == 0) {
            len += 1;
        }
        // Space is requested for the owner's page, as createAttr does for the owning document.
        PersistentNode owner = deserializer.getOwner();
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte bytes[] = page.getWritableData();
        int offset = slotOffset(bytes, slot);
        int start = Page.readShort(bytes, offset);
        // Only the flag bytes are copied in now; the fields are filled by the continuation.
        for (int i = 0; i < numflags; i++) {
            bytes[start + i] = flags[i];
        }
        // reposition receives the new page and slot before any setter runs, because the
        // continuation's setters find the record through getPage and getSlot.
        reposition(page, slot);
        // A present second reference is followed in the stream by a type byte.
        if ((flags[0] & 8) == 0) {
            int type = deserializer.readByte();
            // A type byte of -128 means no target. Any other value yields a placeholder attribute
            // with no page, which is handed to RefDeserializeContinuation, pushed above the field
            // continuation.
            if (type == -128) {
                stack = new DeserializerContinuationNextAttr(null, flags, stack);
            } else {
                StoredAttribute value = StoredAttribute.refAtTyped(null, 0, type);
                stack = new DeserializerContinuationNextAttr(value, flags, stack);
                stack = new RefDeserializeContinuation(value, stack);
            }
        } else {
            stack = new DeserializerContinuationNextAttr(null, flags, stack);
        }
        return stack;
    }

    /**
     * Holds the flag bytes read earlier and the placeholder second reference, and writes the
     * remaining fields through this node's setters once it resumes.
     */
    private class DeserializerContinuationNextAttr extends DeserializeStack {

        /**
         * Null when there is no second reference or the type byte was -128; otherwise the
         * placeholder created from the type byte.
         */
        private final StoredAttribute secondRef;

        /**
         * The two flag bytes as read from the stream; resume tests the same bits the writer used
         * to decide which codes were sent.
         */
        private final byte[] flags;

        public DeserializerContinuationNextAttr(StoredAttribute value, byte[] flags, DeserializeStack stack) {
            super(stack);
            this.secondRef = value;
            this.flags = flags;
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            // The second reference is written first. Every setter locates its field by skipping
            // the fields before it, so writing in layout order means earlier fields already hold
            // written values when a later one is located.
            if (secondRef != null) {
                applySecondRefRaw(AttributeNode.this, secondRef);
            }
            int value;
            // The name code is always read. Each optional code is read only when its absence bit
            // is clear, in the order SerializerContinuationNextAttr wrote them.
            value = deserializer.readInt();
            AttributeNode.this.setNameCode(value);
            if ((flags[0] & 4) == 0) {
                value = deserializer.readInt();
                AttributeNode.this.setUriCode(value);
            }
            if ((flags[0] & 2) == 0) {
                value = deserializer.readInt();
                AttributeNode.this.setPrefixIndex(value);
            }
            if ((flags[1] & 0x80) == 0) {
                value = deserializer.readInt();
                // Private setters are reached through the static apply helpers; the public ones
                // used here are the variants without unlockPage.
                applyPrimitiveTypeCodeRaw(AttributeNode.this, value);
            }
            if ((flags[1] & 0x40) == 0) {
                value = deserializer.readInt();
                AttributeNode.this.setTypeNameIndex(value);
            }
            if ((flags[1] & 0x20) == 0) {
                value = deserializer.readInt();
                applyPsviCodeRaw(AttributeNode.this, value);
            }
            String[] value1;
            // The value is set last, because it occupies the end of the record and its size is
            // only known once the strings are read.
            value1 = deserializer.readStrings();
            applyAttrValueRaw(AttributeNode.this, value1);
            // Extra data is read after the value, mirroring serializeExtra.
            AttributeNode.this.deserializeExtra(deserializer);
            return stack;
        }
    }

    /**
     * readLength1 to readLength6 each return the width of the varint at offset; one is used per
     * code field in SerializerContinuationNextAttr.
     */
    public static int readLength1(byte[] bytes, int offset) {
        return varIntLengthAt(bytes, offset);
    }

    public static int readLength2(byte[] bytes, int offset) {
        return varIntLengthAt(bytes, offset);
    }

    public static int readLength3(byte[] bytes, int offset) {
        return varIntLengthAt(bytes, offset);
    }

    public static int readLength4(byte[] bytes, int offset) {
        return varIntLengthAt(bytes, offset);
    }

    public static int readLength5(byte[] bytes, int offset) {
        return varIntLengthAt(bytes, offset);
    }

    public static int readLength6(byte[] bytes, int offset) {
        return varIntLengthAt(bytes, offset);
    }

    /**
     * Reads the chain reference at the start of a big value, which the serializer asserts is 8
     * bytes long.
     */
    public static long readPageIdAt(byte[] bytes, int offset) {
        return readReferenceId(bytes, offset);
    }

    /**
     * Sends the string list stored from pageId to the serializer through readStringList.
     */
    public static void serializePage(AbstractSession session, Serializer serializer, long pageId) throws IOException {
        readStringList(session, serializer, pageId);
    }

    /**
     * Collects all references from this node. <code>readXXXRaw()</code> methods
     * are used, so the page is not locked.
     */
    @Override
    public void collectReachable(Set<Long> refs, Collection<PersistentNode> toCollect) {
        // Both references are read with the raw readers, so no page lock is taken. A null from
        // either reader is passed to collectObject unchanged.
        ElementNode object = readFirstRefRaw();
        collectObject(refs, toCollect, object);
        StoredAttribute object1 = readSecondRefRaw();
        collectObject(refs, toCollect, object1);
        // collectTodo runs once, after both references have been handed to collectObject.
        collectTodo(refs, toCollect);
    }

    @Override
    public PersistentNode cloneFor(AbstractSession session) {
        // Delegates to cloneInSession, so the clone refers to the same page id and slot in the
        // other session.
        return cloneInSession(session);
    }

    /**
     * These static helpers let the deserialization continuation reach the private raw setters;
     * none of them calls lockPage or unlockPage.
     */
    public static void applySecondRefRaw(AttributeNode attr, StoredAttribute value) {
        attr.setSecondRefRaw(value);
    }

    public static void applyPrimitiveTypeCodeRaw(AttributeNode attr, int value) {
        attr.setPrimitiveTypeCodeRaw(value);
    }

    public static void applyPsviCodeRaw(AttributeNode attr, int value) {
        attr.setPsviCodeRaw(value);
    }

    public static void applyAttrValueRaw(AttributeNode attr, String[] values) {
        attr.setAttrValueRaw(values);
    }
}
