/*
 * Stores one slot record in a page holding a key type and a link to another record as an object-id
 * distance, and moves that record to and from a serialized stream. Every accessor first resolves
 * the slot: a leading byte of -128 or -127 redirects it to another page and slot. For -128 the
 * target is reached by a zigzag varlong distance from this object's oid, otherwise through
 * getForwardOid. Writers resize the record with insertBytes and removeBytes and locate it again
 * when insertBytes reports a move. Serialization and deserialization push continuations onto a
 * stack, with the one for the linked record on top.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Slot record made of a flag byte, an optional key type and an optional reference to the next record.
 * Flag 0x40 means no key type is stored, 0x20 means there is no next record and 0x10 means the
 * next record directly follows this one.
 */
public abstract class PageSlotRecord extends KeySlot {

    public PageSlotRecord(final Page page, final int slot) {
        super(page, slot);
    }

    public static SlotRef newRef(final Page page, final int slot) {
        return new SlotRef(page, slot);
    }

    public static SlotRef newTypedRef(final Page page, final int slot, final int ntn) {
        return new SlotRef(page, slot);
    }

    /**
     * Create a new slot.
     *
     * @param owner   the owner of the slot.
     * @param keyType the key type, or 0 for none.
     */
    public static SlotRef create(final AbstractNode owner, final int keyType) {
        final AbstractSession session = owner.getSession();
        // Allocates only the flag byte plus the key-type varint, since a new record has no next
        // record. For keyType 0 the record is a single byte with 0x40 and 0x20 set. Otherwise it
        // is 1 plus varIntSize(keyType) bytes with only 0x20 added.
        int len = 1;
        final int keyTypeOffset = len; len += (keyType == 0) ? 0 : varIntSize(keyType);
        final int nodeOffset = len;
        long pageSlot = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, pageSlot);
        int slot = toSlot(pageSlot);
        byte[] buf = page.getWritableData();
        // slo addresses the slot's directory entry, and the short stored there is the record's
        // start offset in buf.
        final int slo = slotOffset(buf, slot);
        final int slotOffset = Page.readShort(buf, slo);
        buf[slotOffset] = (byte) 15;
        if (keyType == 0) {
            buf[slotOffset] |= 0x40;
        } else {
            writeVarInt(buf, slotOffset + keyTypeOffset, keyType);
        }
        buf[slotOffset] |= 0x20;
        return new SlotRef(page, slot);
    }

    /**
     * flushSession runs before the bytes are read. The key type is the varint right after the flag
     * byte when 0x40 is clear, and 0 otherwise.
     */
    private int readKeyType() {
        flushSession();
        Page slotpage = getPage();
        byte[] buf = slotpage.getData();
        long pageSlot;
        int slot = getSlot();
        int slo = slotOffset(buf, slot);
        int slotOffset = Page.readShort(buf, slo);
        // The end offset comes from the directory entry two bytes earlier, so the difference is
        // the record length. A length of zero or less aborts with MinetraException 104 naming the
        // class, page and slot.
        int dataLength = Page.readShort(buf, slo - 2) - slotOffset;
        if (dataLength <= 0) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        // Only the byte values -128 and -127 pass this test. For -128 the target object id is this
        // oid plus the decoded distance, so oid 100 with distance -3 gives 97. Otherwise the id
        // comes from getForwardOid. All offsets are then recomputed within the target page.
        if (buf[slotOffset] <= -127) {
            if (buf[slotOffset] == -128) {
                long oid = getOid();
                slotOffset += 1;
                long encoded = readVarLong(buf, slotOffset);
                long diff = zigzagDecode(encoded);
                pageSlot = oid + diff;
            } else {
                pageSlot = getForwardOid();
            }
            slotpage = loadPage(pageSlot);
            buf = slotpage.getData();
            slot = toSlot(pageSlot);
            assert (slot < Page.readShort(buf, 27)) : slot;
            slo = slotOffset(buf, slot);
            slotOffset = Page.readShort(buf, slo);
            dataLength = Page.readShort(buf, slo - 2) - slotOffset;
            assert (dataLength > 0);
        }
        if ((buf[slotOffset] & 64) != 0) {
            return 0;
        }
        assert slotOffset + 1 < slotOffset + dataLength;
        return readVarInt(buf, slotOffset + 1);
    }

    @Override
    public int getKeyType() {
        // lockPage is taken before the read, which readKeyType performs.
        lockPage();
        return readKeyType();
    }

    /**
     * Rewrites the key-type varint in place. oldlen is the current varint size, or 0 when 0x40 is
     * set. For a non-zero keyType the record grows or shrinks by the size difference at slotOffset
     * + 1. For example, replacing a 1-byte varint with a 2-byte one inserts one byte, and the new
     * value is then written over both bytes. keyType 0 sets 0x40 and drops the old bytes.
     */
    private void setKeyType(final int keyType) {
        Page slotpage = getPage();
        byte[] buf = slotpage.getWritableData();
        long pageSlot;
        int slot = getSlot();
        int slo = slotOffset(buf, slot);
        int slotOffset = Page.readShort(buf, slo);
        int dataLength = Page.readShort(buf, slo - 2) - slotOffset;
        if (dataLength <= 0) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (buf[slotOffset] <= -127) {
            if (buf[slotOffset] == -128) {
                long oid = getOid();
                slotOffset += 1;
                long encoded = readVarLong(buf, slotOffset);
                long diff = zigzagDecode(encoded);
                pageSlot = oid + diff;
            } else {
                pageSlot = getForwardOid();
            }
            slotpage = loadPage(pageSlot);
            buf = slotpage.getWritableData();
            slot = toSlot(pageSlot);
            assert (slot < Page.readShort(buf, 27)) : slot;
            slo = slotOffset(buf, slot);
            slotOffset = Page.readShort(buf, slo);
            dataLength = Page.readShort(buf, slo - 2) - slotOffset;
            assert (dataLength > 0);
        }
        int len, oldlen, newlen = 0, keyTypeOffset = 0;
        if ((buf[slotOffset] & 64) != 0) {
            buf[slotOffset] &= ~64;
            oldlen = 0;
        } else {
            keyTypeOffset = slotOffset + 1;
            assert keyTypeOffset < slotOffset + dataLength;
            oldlen = varIntLengthAt(buf, keyTypeOffset);
        }
        if (keyType == 0) {
            buf[slotOffset] |= 64;
            if (oldlen != 0) {
                removeBytes(buf, slot, keyTypeOffset, oldlen);
            }
        } else {
            if (keyTypeOffset == 0) {
                keyTypeOffset = slotOffset + 1;
            }
            len = varIntSize(keyType);
            newlen = len - oldlen;
            if (newlen < 0) {
                removeBytes(buf, slot, keyTypeOffset, -newlen);
            } else if (newlen > 0) {
                if (insertBytes(buf, slot, keyTypeOffset, newlen)) {
                    // the record may have moved, locate it again
                    final int relative = keyTypeOffset - slotOffset;
                    slotpage = getPage();
                    buf = slotpage.getWritableData();
                    slot = getSlot();
                    slo = slotOffset(buf, slot);
                    slotOffset = Page.readShort(buf, slo);
                    dataLength = Page.readShort(buf, slo - 2) - slotOffset;
                    if (dataLength <= 0) {
                        throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                    }
                    if (buf[slotOffset] <= -127) {
                        if (buf[slotOffset] == -128) {
                            long oid = getOid();
                            slotOffset += 1;
                            long encoded = readVarLong(buf, slotOffset);
                            long diff = zigzagDecode(encoded);
                            pageSlot = oid + diff;
                        } else {
                            pageSlot = getForwardOid();
                        }
                        slotpage = loadPage(pageSlot);
                        buf = slotpage.getWritableData();
                        slot = toSlot(pageSlot);
                        assert (slot < Page.readShort(buf, 27)) : slot;
                        slo = slotOffset(buf, slot);
                        slotOffset = Page.readShort(buf, slo);
                        dataLength = Page.readShort(buf, slo - 2) - slotOffset;
                        assert (dataLength > 0);
                    }
                    // The key type's position relative to the record start survives the move, so
                    // it is rebuilt from the new slotOffset.
                    keyTypeOffset = slotOffset + relative;
                }
            }
            writeVarInt(buf, keyTypeOffset, keyType);
        }
    }

    private void applyKeyType(final int keyType) {
        setKeyType(keyType);
    }

    /**
     * Returns null when 0x20 is set. With 0x10 set the distance is 1. Otherwise the distance is
     * the zigzag varlong stored after the flag byte and, when present, the key-type varint. The
     * target is this oid plus the distance, so a distance of -2 from oid 50 yields object 48,
     * loaded via loadPage and toSlot.
     */
    private SlotRef followRef() {
        flushSession();
        Page slotpage = getPage();
        byte[] buf = slotpage.getData();
        long pageSlot;
        int slot = getSlot();
        int slo = slotOffset(buf, slot);
        int slotOffset = Page.readShort(buf, slo);
        int dataLength = Page.readShort(buf, slo - 2) - slotOffset;
        if (dataLength <= 0) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (buf[slotOffset] <= -127) {
            if (buf[slotOffset] == -128) {
                long oid = getOid();
                slotOffset += 1;
                long encoded = readVarLong(buf, slotOffset);
                long diff = zigzagDecode(encoded);
                pageSlot = oid + diff;
            } else {
                pageSlot = getForwardOid();
            }
            slotpage = loadPage(pageSlot);
            buf = slotpage.getData();
            slot = toSlot(pageSlot);
            assert (slot < Page.readShort(buf, 27)) : slot;
            slo = slotOffset(buf, slot);
            slotOffset = Page.readShort(buf, slo);
            dataLength = Page.readShort(buf, slo - 2) - slotOffset;
            assert (dataLength > 0);
        }
        if ((buf[slotOffset] & 32) != 0) {
            return null;
        }
        long diff;
        if ((buf[slotOffset] & 16) != 0) {
            diff = 1;
        } else {
            int offset = slotOffset + 1;
            if ((buf[slotOffset] & 64) == 0) {
                offset += varIntLengthAt(buf, offset);
            }
            assert offset < slotOffset + dataLength;
            long encoded = readVarLong(buf, offset);
            diff = zigzagDecode(encoded);
        }
        long id = getOid() + diff;
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return SlotRef.newRef(idpage, idslot);
    }

    @Override
    public SlotRef copy() {
        // lockPage is taken first, then the linked record is returned, or null when there is none.
        lockPage();
        return followRef();
    }

    private SlotRef refTarget() {
        return followRef();
    }

    /**
     * Stores the link as compactly as possible. Null sets 0x20, and an object exactly one past
     * this one sets 0x10 with no bytes. Any other distance is written as a zigzag varlong after
     * the optional key type. A previously stored varlong is removed or resized in place; when only
     * a flag encoded the old link, oldlen is 0.
     */
    private void writeRef(final SlotRef slotRef) {
        Page slotpage = getPage();
        byte[] buf = slotpage.getWritableData();
        long pageSlot;
        int slot = getSlot();
        int slo = slotOffset(buf, slot);
        int slotOffset = Page.readShort(buf, slo);
        int dataLength = Page.readShort(buf, slo - 2) - slotOffset;
        if (dataLength <= 0) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (buf[slotOffset] <= -127) {
            if (buf[slotOffset] == -128) {
                long oid = getOid();
                slotOffset += 1;
                long encoded = readVarLong(buf, slotOffset);
                long diff = zigzagDecode(encoded);
                pageSlot = oid + diff;
            } else {
                pageSlot = getForwardOid();
            }
            slotpage = loadPage(pageSlot);
            buf = slotpage.getWritableData();
            slot = toSlot(pageSlot);
            assert (slot < Page.readShort(buf, 27)) : slot;
            slo = slotOffset(buf, slot);
            slotOffset = Page.readShort(buf, slo);
            dataLength = Page.readShort(buf, slo - 2) - slotOffset;
            assert (dataLength > 0);
        }
        int len, oldlen, newlen = 0, refOffset = 0;
        if ((buf[slotOffset] & 32) != 0) {
            buf[slotOffset] &= ~32;
            oldlen = 0;
        } else if ((buf[slotOffset] & 16) != 0) {
            buf[slotOffset] &= ~16;
            oldlen = 0;
        } else {
            refOffset = slotOffset + 1;
            if ((buf[slotOffset] & 64) == 0) {
                refOffset += varIntLengthAt(buf, refOffset);
            }
            assert refOffset < slotOffset + dataLength;
            oldlen = varLongLengthAt(buf, refOffset);
        }
        if (slotRef == null) {
            buf[slotOffset] |= 32;
            if (oldlen != 0) {
                removeBytes(buf, slot, refOffset, oldlen);
            }
        } else {
            long diff = slotRef.getOid() - getOid();
            assert diff != 0 : diff;
            if (diff == 1) {
                buf[slotOffset] |= 16;
                if (oldlen != 0) {
                    removeBytes(buf, slot, refOffset, oldlen);
                }
            } else {
                final long encoded = zigzagEncode(diff);
                // refOffset is still 0 when the old link lived only in the flags, so its position
                // after the optional key type is derived here.
                if (refOffset == 0) {
                    refOffset = slotOffset + 1;
                    if ((buf[slotOffset] & 64) == 0) {
                        refOffset += varIntLengthAt(buf, refOffset);
                    }
                }
                len = varLongSize(encoded);
                newlen = len - oldlen;
                if (newlen < 0) {
                    removeBytes(buf, slot, refOffset, -newlen);
                } else if (newlen > 0) {
                    if (insertBytes(buf, slot, refOffset, newlen)) {
                        // the record may have moved, locate it again
                        final int relative = refOffset - slotOffset;
                        slotpage = getPage();
                        buf = slotpage.getWritableData();
                        slot = getSlot();
                        slo = slotOffset(buf, slot);
                        slotOffset = Page.readShort(buf, slo);
                        dataLength = Page.readShort(buf, slo - 2) - slotOffset;
                        if (dataLength <= 0) {
                            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                        }
                        if (buf[slotOffset] <= -127) {
                            if (buf[slotOffset] == -128) {
                                long oid = getOid();
                                slotOffset += 1;
                                long encoded2 = readVarLong(buf, slotOffset);
                                long diff2 = zigzagDecode(encoded2);
                                pageSlot = oid + diff2;
                            } else {
                                pageSlot = getForwardOid();
                            }
                            slotpage = loadPage(pageSlot);
                            buf = slotpage.getWritableData();
                            slot = toSlot(pageSlot);
                            assert (slot < Page.readShort(buf, 27)) : slot;
                            slo = slotOffset(buf, slot);
                            slotOffset = Page.readShort(buf, slo);
                            dataLength = Page.readShort(buf, slo - 2) - slotOffset;
                            assert (dataLength > 0);
                        }
                        // As with the key type, the varlong position is reapplied relative to the
                        // moved record's start.
                        refOffset = slotOffset + relative;
                    }
                }
                writeVarLong(buf, refOffset, encoded);
            }
        }
    }

    /**
     * Passing null records that there is no next record by setting flag 0x20.
     */
    public void setRef(final SlotRef slotRef) {
        unlockPage();
        writeRef(slotRef);
    }

    private void assignRef(final SlotRef slotRef) {
        writeRef(slotRef);
    }

    @Override
    public SlotRef cloneFor(final AbstractSession session) {
        // prepareClone runs on this session's page before the other session fetches the page with
        // the same id. The returned reference keeps the same slot number.
        final Page origPage = getPage();
        origPage.prepareClone();
        final Page clonePage = session.getPage(origPage.getPageId());
        return newRef(clonePage, getSlot());
    }

    /**
     * Emits the flag byte without 0x10 and the key type varint bytes unchanged. When a next record
     * is referenced, its RefSerializeContinuation is pushed after the continuation for the
     * remaining bytes, so it sits above it on the stack.
     */
    @Override
    public ChainedStage serializeValue(final Serializer serializer, ChainedStage stack) throws IOException {
        Page slotpage = getPage();
        byte[] buf = slotpage.getData();
        long pageSlot;
        int slot = getSlot();
        int slo = slotOffset(buf, slot);
        int slotOffset = Page.readShort(buf, slo);
        int dataLength = Page.readShort(buf, slo - 2) - slotOffset;
        if (dataLength <= 0) {
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        }
        if (buf[slotOffset] <= -127) {
            if (buf[slotOffset] == -128) {
                long oid = getOid();
                slotOffset += 1;
                long encoded = readVarLong(buf, slotOffset);
                long diff = zigzagDecode(encoded);
                pageSlot = oid + diff;
            } else {
                pageSlot = getForwardOid();
            }
            slotpage = loadPage(pageSlot);
            buf = slotpage.getData();
            slot = toSlot(pageSlot);
            assert (slot < Page.readShort(buf, 27)) : slot;
            slo = slotOffset(buf, slot);
            slotOffset = Page.readShort(buf, slo);
            dataLength = Page.readShort(buf, slo - 2) - slotOffset;
            assert (dataLength > 0);
        }
        int offset = slotOffset;
        serializer.writeByte((byte) (buf[offset++] & ~16));
        if ((buf[slotOffset] & 64) == 0) {
            assert offset < slotOffset + dataLength;
            int len = varIntLengthAt(buf, offset);
            serializer.write(buf, offset, len);
            offset += len;
        }
        // With no next record there is nothing to load, so only the continuation for the bytes
        // from offset onward is pushed.
        if ((buf[slotOffset] & 32) != 0) {
            stack = new SerializerContinuationNext(slotpage, slotOffset, slotOffset + dataLength, offset, stack);
        } else {
            long diff = 1;
            // With 0x10 set no distance bytes exist. Otherwise the varlong is consumed so that
            // offset points past it for the remaining-bytes continuation.
            if ((buf[slotOffset] & 16) == 0) {
                long encoded = readVarLong(buf, offset);
                offset += varLongSize(encoded);
                diff = zigzagDecode(encoded);
            }
            {
                final long id = getOid() + diff;
                final Page idpage = loadPage(id);
                final int idslot = toSlot(id);
                final SlotRef nextRef = SlotRef.newRef(idpage, idslot);
                stack = new SerializerContinuationNext(slotpage, slotOffset, slotOffset + dataLength, offset, stack);
                stack = new RefSerializeContinuation(nextRef, stack);
            }
        }
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(final Deserializer deserializer, DeserializeStack stack) throws IOException {
        // Reads the flag byte and allocates a provisional record: one byte for the flags, one more
        // if a key type follows (0x40 clear), and one more if a distance follows (0x20 and 0x10
        // clear). For example, flags with all three bits clear give 3 bytes. applyKeyType and the
        // deferred assignRef then resize these to the real values.
        int numflags = 1;
        byte flags[] = new byte[numflags];
        for (int i = 0; i < numflags; ++i) {
            flags[i] = deserializer.readByte();
        }
        final AbstractSession session = deserializer.getSession();
        int len = 1;
        if ((flags[0] & 64) == 0) ++len;
        if ((flags[0] & 32) == 0 && (flags[0] & 16) == 0) ++len;
        final PersistentNode owner = deserializer.getOwner();
        final long pageSlot = allocateSpace(session, owner.getPageId(), len);
        final Page page = pageOf(session, pageSlot);
        int slot = toSlot(pageSlot);
        byte[] buf = page.getWritableData();
        final int slo = slotOffset(buf, slot);
        final int slotOffset = Page.readShort(buf, slo);
        for (int i = 0; i < numflags; ++i) {
            buf[slotOffset + i] = flags[i];
        }
        // Called with the newly allocated page and slot before applyKeyType, which locates the
        // record through getPage and getSlot.
        reposition(page, slot);
        if ((flags[0] & 64) == 0) {
            int keyType = deserializer.readInt();
            applyKeyType(keyType);
        }
        if ((flags[0] & 32) == 0 && (flags[0] & 16) == 0) {
            // readByte yields a byte, so after sign extension the int equals 0xffffff80 exactly
            // when the byte is -128. In that case no reference object is created, and resume later
            // writes a null link.
            int localPageNumber = deserializer.readByte();
            if (localPageNumber == 0xffffff80) {
                stack = new DeserializerContinuationNext(null, flags, stack);
            } else {
                // The reference starts without a page. RefDeserializeContinuation is pushed on top
                // of the continuation that will assign it.
                final SlotRef ref = SlotRef.newTypedRef(null, 0, localPageNumber);
                stack = new DeserializerContinuationNext(ref, flags, stack);
                stack = new RefDeserializeContinuation(ref, stack);
            }
        } else {
            stack = new DeserializerContinuationNext(null, flags, stack);
        }
        return stack;
    }

    @Override
    public void collectReachable(final Set<Long> seen, final Collection<PersistentNode> todo) {
        final SlotRef ref = refTarget();

        collectObject(seen, todo, ref);

        collectTodo(seen, todo);
    }

    /**
     * Holds the reference read for this record, or null, together with the flag byte. resume
     * stores the link and then reads the remaining data with deserializeExtra.
     */
    private class DeserializerContinuationNext extends DeserializeStack {
        private final SlotRef ref;
        @SuppressWarnings("unused")
        private final byte flags[];

        public DeserializerContinuationNext(final SlotRef ref, final byte[] flags, final DeserializeStack next) {
            super(next);
            this.ref = ref;
            this.flags = flags;
        }

        @Override
        public DeserializeStack resume(
                final Deserializer deserializer, DeserializeStack stack)
                throws IOException {
            // ref is null when no reference was read; if the flags left room for a distance, the
            // record is marked as having no next record instead.
            if (ref != null) {
                assignRef(ref);
            } else if ((flags[0] & 32) == 0 && (flags[0] & 16) == 0) {
                assignRef(null);
            }
            deserializeExtra(deserializer);
            return stack;
        }

    }

    /**
     * Carries the record's page, its start and end, and the offset past the flag, key type and
     * distance bytes. process checks progress before emitting the rest with serializeExtra.
     */
    private class SerializerContinuationNext extends SlotSerializeContinuation {

        public SerializerContinuationNext(final Page page, final int slotOffset, final int end, int offset, final ChainedStage next) {
            super(page, slotOffset, end, offset, next);
        }

        @Override
        public ChainedStage process(final Serializer serializer,
                                    final ChainedStage stack) throws IOException {
            ProgressCheck.check();
            serializeExtra(serializer);
            return stack;
        }
    }
}
