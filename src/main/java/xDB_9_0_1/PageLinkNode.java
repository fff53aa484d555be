/*
 * Persistent node that keeps a select string and an optional link to another stored node in a
 * single page slot. The record is one flag byte whose low 7 bits hold the type, a varint length
 * followed by the select text, and a zigzag varlong holding the linked node's oid minus this
 * node's oid, where 0 means no link. A select longer than half a page is kept in a separate string
 * chain and the slot holds only its 8-byte reference. Each method that touches an existing record
 * first resolves the slot and follows a forwarding reference if the record has moved.
 * Serialization writes the flags, select and link in that order; deserialization allocates a
 * minimal record and grows it through the same writers.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PageLinkNode extends PersistentNode {

    public PageLinkNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Example: on a 4096-byte page a select whose encoding exceeds 2048 bytes is stored as a
     * chain, and the slot gets length 8 plus an 8-byte reference.
     */
    public static PageLinkNodeImpl create(StoredDocument owner, int type, String select) {
        AbstractSession session = owner.getPageSession();

        int len = 1;

        int offsetSelect = len;
        int lengthSelect = 0;
        boolean bigSelect = false;
        // The length varint always starts right after the flag byte; only offsetSelect moves, once
        // the varint's size is known.
        int offsetlengthSelect = len;

        lengthSelect = Page.encodedLength(select);
        if (lengthSelect > session.getPageSize() / 2) {
            bigSelect = true;
            lengthSelect = 8;
        }
        len += varIntSize(lengthSelect);
        offsetSelect = len;

        len += lengthSelect;

        int offsetInsertNode = len;

        // Reserves one trailing byte for the link field that follows the select.
        len += 1;

        long pageId = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, pageId);
        int slot = toSlot(pageId);

        byte[] data = page.getWritableData();

        int offset = slotOffset(data, slot);
        // The slot directory entry at offset gives the record start; other methods read the record
        // end from offset - 2.
        int start = Page.readShort(data, offset);

        // The byte is cleared first and the type masked to 7 bits, so a type above 127 keeps only
        // its low bits.
        data[start] = 0;
        data[start] |= (type & 0x7F) << 0;
        writeVarInt(data, start + offsetlengthSelect, lengthSelect);
        if (bigSelect) {
            long ownerId = owner.getPageId();
            long stringId = storeString(session, ownerId, select);
            // The page buffer is fetched again after storeString so the reference is written into
            // the page's current writable data.
            data = page.getWritableData();
            writeReferenceId(data, start + offsetSelect, stringId);
        } else {
            Page.writeString(data, start + offsetSelect, select);
        }

        return new PageLinkNodeImpl(page, slot);
    }

    // select serialization

    private String readStringValue() {
        // The session is flushed before the page bytes are read.
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        // A record whose end does not lie past its start has no content, so the slot is reported
        // with error 104 naming the class, page and slot.
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // A first byte of -128 holds a relative forward at start + 1, any other value at or below
        // -127 takes getForwardOid. With the usual zigzag mapping and oid 1000, a stored 5 decodes
        // to -3 and leads to 997.
        if (data[start] <= -127) {
            // the record was moved: follow the forwarding reference
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            // The short at offset 27 is treated as the page's slot count in these asserts.
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // flags
        pos += 1;
        assert pos < end;
        // select
        int stringlength = readVarInt(data, pos);
        pos += varIntSize(stringlength);
        int stringend = pos + stringlength;
        assert pos <= end;
        assert stringend <= end;
        // A first byte of 0 with a nonzero length is read as a chain reference; an empty select
        // (length 0) always falls through to the inline branch.
        if (data[pos] == 0 && stringend > pos) {
            // big string
            assert stringend - pos == 8;
            long stringId = readReferenceId(data, pos);
            return readString(getPageSession(), stringId);
        } else {
            // a regular string
            return Page.readString(data, pos, stringend);
        }
    }
    
    public String getStringValue() {
        lockPage();
        return readStringValue();
    }

    /**
     * Rewrites the select field in place: measure the old field, size the new one, shrink or grow
     * the record by the difference, then write the new length and the inline text or a chain
     * reference.
     */
    private void writeStringValue(String value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record was moved: follow the forwarding reference
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }

        // old field values
        int oldlen = 0;
        // select
        int fieldPos = 0;
        // Holds the old chain's reference id when the select was stored externally, and 0 when it
        // was inline.
        long wasBigString = 0;
        int pos = start;
        // flags
        pos += 1;
        // select
        fieldPos = pos;
        assert fieldPos < end;
        int stringlength = readVarInt(data, fieldPos);
        int stringlengthlength = varIntSize(stringlength);
        int stringstart = fieldPos + stringlengthlength;
        oldlen = stringlengthlength + stringlength;
        assert stringlength >= 0;
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            // big string
            assert stringlength == 8 : stringlength;
            wasBigString = readReferenceId(data, stringstart);
        }

        // first calculate new field lengths
        int len = Page.encodedLength(value);

        boolean bigString = false;
        // Same threshold as create, so the layout stays consistent; e.g. a 3000-byte encoding on a
        // 4096-byte page becomes an 8-byte reference.
        if (len > getPageSize() / 2) {
            bigString = true;
            len = 8;
        }
        int stringlength1 = len;

        int stringlengthlength1 = varIntSize(stringlength1);
        len += stringlengthlength1/* select var int */;

        // change field sizes
        if (len < oldlen) {
            // Shrinking can stay at the same position; only growth may force the record to move.
            removeBytes(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            // A true result from insertBytes means the record was relocated, so the page and slot
            // are resolved again. The field keeps its offset within the record, so it is rebuilt
            // from the new start plus the old distance.
            if (insertBytes(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // the record was moved: follow the forwarding reference
                    long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        // write new field values
        writeVarInt(data, fieldPos, stringlength1);
        fieldPos += stringlengthlength1;
        if (bigString) {
            // Big to big keeps the field at the same size and leaves the old reference bytes in
            // place; only the chain contents are replaced.
            if (wasBigString != 0) {
                updateString(getPageSession(), getOwnerId(), wasBigString, value);
            } else {
                long stringId = storeString(getPageSession(), getOwnerId(), value);
                // The buffer is fetched again after storeString before the new reference is
                // written.
                writeReferenceId(slotpage.getWritableData(), fieldPos, stringId);
            }
        } else {
            if (wasBigString != 0) {
                // Going from a chain back to inline text frees the old chain, then the buffer is
                // fetched again before the inline write.
                freeStringChain(getPageSession(), getOwnerId(), wasBigString);
                data = slotpage.getWritableData();
            }
            Page.writeString(data, fieldPos, value);
        }
    }

    private void setStringValue(String value) {
        writeStringValue(value);
    }

    // node serialization
    private StoredNode readNodeValue() {
        flushSession();
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record was moved: follow the forwarding reference
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        // Skips the flag byte and the whole select field (its varint plus that many bytes) to
        // reach the link.
        pos += 1 /* flags var int */;
        pos += varIntLengthAt(data, pos) /* select var int */ 
            + readVarInt(data, pos) /* select */;
        assert pos < end;
        long ref = readVarLong(data, pos);
        // Zero is reserved for "no link"; any other value is a zigzag offset from this node's oid.
        if (ref == 0) {
            return null;
        } else {
            long diff = zigzagDecode(ref);
            long id = getOid() + diff;
            Page idpage = loadPage(id);
            int idslot = toSlot(id);
            return StoredNode.load(idpage, idslot);
        }
    }
    
    public StoredNode getNode() {
        lockPage();
        return readNodeValue();
    }

    private StoredNode readNodeValueUnlocked() {
        return readNodeValue();
    }

    /**
     * Sets or clears the link and resizes its varlong field the same way writeStringValue resizes
     * the select.
     */
    private void writeNode(StoredNode value) {
        Page slotpage = getPage();
        byte[] data = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record was moved: follow the forwarding reference
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }

        // old field values
        int oldlen = 0;
        // node value
        int fieldPos = 0;
        int pos = start;
        // flags
        pos += 1 /* flags var int */;
        // select
        pos += varIntLengthAt(data, pos) /* select var int */ 
            + readVarInt(data, pos) /* select */;

        fieldPos = pos;
        assert fieldPos < end;
        oldlen = varLongLengthAt(data, fieldPos);

        long ref;
        if (value == null) {
            ref = 0;
        } else {
            long diff = value.getOid() - getOid();
            // A node linked to itself would encode as 0, which already means no link, so the
            // difference must be nonzero.
            assert diff != 0 : diff;
            ref = zigzagEncode(diff);
        }

        // first calculate new field lengths
        int len = varLongSize(ref);

        // change field sizes
        if (len < oldlen) {
            removeBytes(data, slot, fieldPos, oldlen - len);
        } else if (len > oldlen) {
            if (insertBytes(data, slot, fieldPos, len - oldlen)) {
                int relative = fieldPos - start;
                slotpage = getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if (end <= start) {
                    throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                }
                if (data[start] <= -127) {
                    // the record was moved: follow the forwarding reference
                    long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotpage = loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                fieldPos = start + relative;
            }
        }
        // write new field values
        writeVarLong(data, fieldPos, ref);
    }

    /**
     * Releases the page lock before writing the link.
     */
    public void setNode(StoredNode value) {
        unlockPage();
        writeNode(value);
    }

    /**
     * Writes a link without the unlock step; the deserialization continuation uses it.
     */
    private void storeNode(StoredNode value) {
        writeNode(value);
    }
    
    /**
     * Only an external select chain needs freeing; inline text and the link live inside the slot.
     * The linked node itself is not freed here.
     */
    @Override
    public void beforeFree() {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record was moved: follow the forwarding reference
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start + 1;
        int stringstart = pos;
        assert pos < end;
        int stringlength = readVarInt(data, pos);
        stringstart += varIntSize(stringlength);
        assert stringstart <= end;
        if (data[stringstart] == 0 && stringlength > 0) {
            // big select
            assert stringlength == 8 : stringlength;
            long stringId = readReferenceId(data, stringstart);
            freeStringChain(getPageSession(), getOwnerId(), stringId);
        }
    }

    @Override
    public PageLinkNodeImpl cloneFor(AbstractSession session) {
        Page origPage = getPage();
        origPage.flush();
        Page clonePage = session.getPage(origPage.getPageId());
        return new PageLinkNodeImpl(clonePage, getSlot());
    }

    /**
     * Writes the flag byte, then the select, streaming the chain for a big select or copying the
     * inline bytes, then decodes the link. Two continuations are pushed, the link one above the
     * extra-data one.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        Page slotpage = getPage();
        byte[] data = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if (end <= start) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (data[start] <= -127) {
            // the record was moved: follow the forwarding reference
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int pos = start;
        int flag = data[pos];
        serializer.writeByte((byte) flag);
        pos++;
        assert pos < end;
        int len = readVarInt(data, pos);
        pos += varIntSize(len);
        assert pos <= end;
        if (data[pos] == 0 && len > 0) {
            // big string
            assert len == 8;
            long stringId = readReferenceId(data, pos);
            writeStringChain(serializer, getPageSession(), stringId);
        } else {
            // a regular string
            serializer.writeEncodedString(data, pos, len);
        }
        // For a chain reference len is 8, so this also steps past the reference bytes to the link
        // field.
        pos = pos + len;
        long ref = readVarLong(data, pos);
        pos = pos + varLongSize(ref);
        StoredNode node;
        if (ref == 0) {
            node = null;
        } else {
            long diff = zigzagDecode(ref);
            long id = getOid() + diff;
            Page idpage = loadPage(id);
            int idslot = toSlot(id);
            node = StoredNode.load(idpage, idslot);
        }
        stack = new SerializerContinuationInsertNode(slotpage, start, end, pos, stack);
        stack = new RefSerializeContinuation(node, stack);
        return stack;
    }
    
    private class SerializerContinuationInsertNode extends SlotSerializeContinuation {

        public SerializerContinuationInsertNode(Page slotpage, int start, int end, int pos, ChainedStage next) {
            super(slotpage, start, end, pos, next);
        }

        @Override
        public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException {
            ProgressCheck.check();
            PageLinkNode.this.serializeExtra(serializer);
            return stack;
        }
    }
    
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; i++) {
            flags[i] = deserializer.readByte();
        }
        AbstractSession session = deserializer.getSession();
        int len = 1;
        len += 1 /* string length */;
        len += 1 /* node reference */;
        PersistentNode owner = deserializer.getOwner();
        long pageId = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, pageId);
        int slot = toSlot(pageId);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        for (int i = 0; i < numflags; i++) {
            data[start + i] = flags[i];
        }
        reposition(page, slot);
        String value = deserializer.readString();
        setStringValue(value);
        int type = deserializer.readByte();
        if (type == -128) {
            stack = new DeserializerContinuationInsertNode(null, flags, stack);
        } else {
            StoredNode node = StoredNode.newInstance(null, 0, type);
            stack = new DeserializerContinuationInsertNode(node, flags, stack);
            stack = new RefDeserializeContinuation(node, stack);
        }
        return stack;
    }

    private class DeserializerContinuationInsertNode extends DeserializeStack {
        private final StoredNode node;
        private final byte[] flagBytes;

        public DeserializerContinuationInsertNode(StoredNode value, byte[] flags, DeserializeStack stack) {
            super(stack);
            node = value;
            flagBytes = flags;
        }

        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException {
            // A null node means the stream marked no link, so the link field is left as allocated.
            if (node != null) {
                PageLinkNode.this.storeNode(node);
            }
            PageLinkNode.this.deserializeExtra(deserializer);
            return stack;
        }
    }
    
    /**
     * Reads the link without taking the page lock and adds the linked node, if any, to the
     * reachability walk.
     */
    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        StoredNode object = readNodeValueUnlocked();
        collectObject(seen, todo, object);
        collectTodo(seen, todo);
    }
    
}
