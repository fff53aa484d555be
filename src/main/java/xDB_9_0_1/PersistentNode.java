/*
 * Lays out persistent objects inside fixed-size pages and does the bookkeeping each owner needs
 * around them. Each page keeps a slot directory that grows down from its end, two bytes per slot
 * boundary, and an object id packs a page id with a 10-bit slot. An owner's root page holds
 * headers for access rights, timestamps, the current allocation page, a 32-way tree listing its
 * pages and a growing hash map of forwarded objects. allocateSpace, resizeValue and freeObject
 * keep these in step as values are created, outgrow their page and are released. Subclasses store
 * 32-way reference trees through getEntry, setEntry and growTree, and store strings or byte runs
 * as chains of whole pages linked at offset 37.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node is a view of one slot on one page. The page may be null; lockForUpdate, hashCode, equals,
 * getSequenceOid and getSegmentNode allow for that, but most other accessors dereference it
 * directly.
 */
public abstract class PersistentNode {
    
    /**
     * Page holding this node's slot; reposition is the only thing that changes it after
     * construction.
     */
    private Page page;
    private int slot;
    
    
    public PersistentNode(Page page, int slot) {
        this.page = page;
        this.slot = slot;
    }
    
    
    /**
     * Only rebinds page and slot; the stored bytes are not touched.
     */
    public final void reposition(Page page, int slot) {
        
        this.page = page;  
        this.slot = slot;    
    }
    

    /**
     * Drops the low 10 slot bits: 5123, which is 5 << 10 | 3, gives page 5.
     */
    public static final long toPageId(long ps) {
        return ps >>> 10;
    }

    
    /**
     * Resolves the page that holds an object id through the session's page lookup.
     */
    public static final Page pageOf(AbstractSession session, long ps) {
    
        return session.getPage(toPageId(ps));
    }


    public final Page loadPage(long ps) {
        
        return pageOf(getPageSession(), ps);
    }
    
    
    /**
     * Keeps the low 10 bits, so a page has at most 1024 addressable slots; 5123 gives slot 3.
     */
    public static final int toSlot(long ps) {
        
        return ((int) ps) & 0x3ff;
    }
    

    /**
     * Brackets a page operation on the session and must be paired with unlockForUpdate; both do
     * nothing for a node without a page.
     */
    public final void lockForUpdate() {
        
        if (page != null)
            getPageSession().beginPageOperation();
    }
    
    
    public final void unlockForUpdate() {
        
        if (page != null)
            getPageSession().endPageOperation();
    }
    
    
    /**
     * Read view of the page; code in this class takes getWritableData before it writes, so use
     * that for any change.
     */
    public final byte[] getPageData() { 
        
        return page.getData();
    }
    

    public final byte[] getWritableData() { 
        
        return page.getWritableData();
    }
    
   
    public final long getPageId() {
        
        return page.getPageId();
    }
    
    
    public final Page getPage() { 
        
        return page; 
    }
    
    
    public final int getSlot() { 
        
        return slot; 
    }
    
    
    /**
     * Inverse of toPageId and toSlot. The slot must stay below 1024 or it spills into the page
     * bits; toOid(5, 3) is 5123.
     */
    public static long toOid(long pageid, int slot) {
    
        return (pageid << 10) | slot;
    }
    
   
    /**
     * Oid of this node's own slot; reference-tree diffs in getChildRef and setChildRef are
     * relative to this value.
     */
    public final long getOid() {
    
        return toOid(page.getPageId(), slot);
    }
    
    
    /**
     * Slot i's start is stored at length - 2(i + 1) and its end at the next lower short, which is
     * also slot i + 1's start. With a 4096-byte page, slot 0 starts at 4094 and ends at 4092. The
     * entry at slotOffset(nslots) holds the first free byte of the page.
     */
    public static final int slotOffset(byte[] data, int slot) {
        
        return data.length - 2 * (slot + 1);
    }
    
    
    public static final int slotStart(byte[] data, int slot) { 
        
        return Page.readShort(data, slotOffset(data, slot));
    }
    
    
    /**
     * Picks the 5-bit digit of index for one tree level, level 0 being the leaves; index 70 gives
     * 2 at level 1 and 6 at level 0.
     */
    private static int levelIndex(int index, int level) {
    
        return (index >>> (5 * level)) & 0x1f;
    }


    public AbstractSession getPageSession() { 

        return page.getSession();
    }


    public final int getPageSize() {
        
        return getPageSession().getPageSize();
    }
    
    
    public final long getOwnerId() {
        
        return page.getOwnerId();
    }
    
    
    public final void lockPage() {
    
        page.lock();
    }
    
    
    public final void unlockPage() {
    
        page.unlock();
    }
        
 
    /**
     * Only delegates to the session's checkInterrupted.
     */
    public final void flushSession() {
        
        getPageSession().checkInterrupted();
    }
        
    
    /**
     * Maps small magnitudes of either sign to small non-negative values so varLongSize stays
     * short: 3 becomes 6, and -3 becomes -6 ^ -1 = 5.
     */
    public static final long zigzagEncode(long d) {
    
        // for negative values flip all the bits except the sign bit
        long diff = d << 1;
        if (d < 0L) 
            diff ^= 0xFFFFFFFFFFFFFFFFL;
        return diff;
    }
    
    
    /**
     * Undoes zigzagEncode: 5 shifts to 2, and its set low bit flips that to -3.
     */
    public static final long zigzagDecode(long d) {
        
        // this will move the sign bit back to the front, and if it was negative
        // this will also flip the other bits again.
        long diff = d >>> 1;
        if (((int) d & 0x1) != 0) 
            diff ^= 0xFFFFFFFFFFFFFFFFL;
        return diff;
    }
    
    
    /**
     * The leading byte's high bits give the length: 0xxxxxxx is one byte, 10xxxxxx two, 110xxxxx
     * three, 1110xxxx four and anything higher five. The payload bits of the leading byte come
     * first. Bytes 0x81 0x2C read as (0x01 << 8) | 0x2C = 300.
     */
    public static final int readVarInt(byte[] data, int offset) {
        
        int b1 = data[offset];
        if (b1 >= 0) 
            return b1;
        
        int b2 = Page.readByte(data, offset + 1);
        if (b1 < -64)
            return (b1 & 0x3f) << 8 | b2;
        
        int b3 = Page.readByte(data, offset + 2);
        if (b1 < -32) 
            return (b1 & 0x1f) << 16 | b2 << 8 | b3;
        
        int b4 = Page.readByte(data, offset + 3);
        if (b1 < -16) 
            return (b1 & 0xf) << 24 | b2 << 16 | b3 << 8 | b4;
        
        int b5 = Page.readByte(data, offset + 4);
        // In the five-byte form the leading byte carries no payload and the next four bytes hold
        // all 32 bits, which is how negative values are stored.
        return b2 << 24 | b3 << 16 | b4 << 8 | b5;
    }
    
    
    /**
     * Must agree with writeVarInt's thresholds; any negative n takes five bytes.
     */
    public static final int varIntSize(int n) {
    
        if (n >= 0) {
            if (n < 0x80) 
                return 1;
            if (n < 0x4000) 
                return 2;
            if (n < 0x200000) 
                return 3;
            if (n < 0x10000000) 
                return 4;
        } 
        return 5;
    }


    /**
     * Reads only the leading byte, so a field can be skipped without decoding it. The signed
     * thresholds -64, -32 and -16 correspond to leading bytes 0xC0, 0xE0 and 0xF0.
     */
    public static final int varIntLengthAt(byte[] data, int offset) {
        
        int b = data[offset];
        if (b >= 0)
            return 1;
        
        if (b < -64) 
            return 2;
        
        if (b < -32) 
            return 3;
        
        if (b < -16) 
            return 4;
        
        return 5;
    }

    
    /**
     * Writes exactly varIntSize(n) bytes, so the caller must have room for up to five; 300 is
     * written as 0x81 0x2C.
     */
    public static final void writeVarInt(byte[] data, int offset, int n) {
        
        if (n >= 0) {
            
            if (n < 0x80) {
                data[offset] = (byte) n;
                return;
            }
            if (n < 0x4000) {
                data[offset] = (byte) (0x80 | (n >>> 8));
                data[offset + 1] = (byte) n;
                return;
            }
            if (n < 0x200000) {
                data[offset] = (byte) (0xc0 | (n >>> 16));
                data[offset + 1] = (byte) (n >>> 8);
                data[offset + 2] = (byte) n;
                return;
            }
            if (n < 0x10000000) {
                data[offset] = (byte) (0xe0 | (n >>> 24));
                data[offset + 1] = (byte) (n >>> 16);
                data[offset + 2] = (byte) (n >>> 8);
                data[offset + 3] = (byte) n;
                return;
            }
        }
        
        data[offset] = (byte) 0xf0;
        data[offset + 1] = (byte) (n >>> 24);
        data[offset + 2] = (byte) (n >>> 16);
        data[offset + 3] = (byte) (n >>> 8);
        data[offset + 4] = (byte) n;
    }
    
    
    /**
     * Extends the varint prefix scheme to nine bytes: 11110xxx means five bytes, 111110xx six,
     * 1111110x seven, 0xFE eight with no payload bits in the lead, and 0xFF nine, which carries a
     * full 64-bit value.
     */
    public static final long readVarLong(byte[] data, int offset) {

        int b1 = data[offset];
        if (b1 >= 0) {
            return b1;
        }

        int b2 = Page.readByte(data, offset + 1);
        if (b1 < -64)
            return (long) (b1 & 0x3f) << 8 | b2;

        int b3 = Page.readByte(data, offset + 2);
        if (b1 < -32)
            return (long) (b1 & 0x1f) << 16 | b2 << 8 | b3;

        int b4 = Page.readByte(data, offset + 3);
        if (b1 < -16)
            return (long) (b1 & 0xf) << 24 | b2 << 16 | b3 << 8 | b4;
        
        int b5 = Page.readByte(data, offset + 4);
        // Terms that reach bit 31 or beyond are widened to long first, because an int shift by 24
        // can set the sign bit and then sign-extend into the result.
        if (b1 < -8) 
            return ((long) (b1 & 7) << 32) | (long) b2 << 24 | b3 << 16 | b4 << 8 | b5 ;
        
        int b6 = Page.readByte(data, offset + 5);
        if (b1 < -4) 
            return ((long) (b1 & 3) << 40) | (long) b2 << 32 | (long) b3 << 24 | b4 << 16 | b5 << 8 | b6 ;
        
        int b7 = Page.readByte(data, offset + 6);
        if (b1 < -2) 
            return ((long) (b1 & 1) << 48) | (long) b2 << 40 | (long) b3 << 32 | (long) b4 << 24 | b5 << 16 | b6 << 8 | b7 ;

        int b8 = Page.readByte(data, offset + 7);
        if (b1 < -1)
            return (long) b2 << 48 | (long) b3 << 40 | (long) b4 << 32 | (long) b5 << 24 | b6 << 16 | b7 << 8 | b8;

        int b9 = Page.readByte(data, offset + 8);
        return (long) b2 << 56 | (long) b3 << 48 | (long) b4 << 40 | (long) b5 << 32 | (long) b6 << 24 | b7 << 16 | b8 << 8 | b9;
   }
    
    
    /**
     * Must match writeVarLong. 154 needs two bytes, and any negative value takes nine, which is
     * why signed differences are zigzag-encoded before they are stored.
     */
    public static final int varLongSize(long n) {

        if (n >= 0) {
            if (n < 0x80) {
                return 1;
            }
            if (n < 0x4000) {
                return 2;
            }
            if (n < 0x200000) {
                return 3;
            }
            if (n < 0x10000000) {
                return 4;
            }
            if (n < 0x800000000L) {
                return 5;
            }
            if (n < 0x40000000000L) {
                return 6;
            }
            if (n < 0x2000000000000L) {
                return 7;
            }
            if (n < 0x100000000000000L) {
                return 8;
            }
        }
        return 9;
    }
   
    
    /**
     * Length from the leading byte alone, using the same prefix classes as readVarLong;
     * getChildRef and setChildRef use it to step over earlier fields.
     */
    public static final int varLongLengthAt(byte[] data, int offset) {
        
        int b = data[offset];
        if (b >= 0)
            return 1;

        if (b < -64) {
            return 2;
        }
        if (b < -32) {
            return 3;
        }
        if (b < -16) {
            return 4;
        }
        if (b < -8) {
            return 5;
        }
        if (b < -4) {
            return 6;
        }
        if (b < -2) {
            return 7;
        }
        if (b < -1) {
            return 8;
        }
        return 9;
    }
    
    
    /**
     * The leading byte is the prefix or-ed with the top payload bits, and the rest follows
     * big-endian. 0x800000000, which is bit 35, needs six bytes because the five-byte form carries
     * only 3 + 32 = 35 bits.
     */
    public static final void writeVarLong(byte[] data, int offset, long n) {
        
        if (n >= 0) {
            if (n < 0x80) {
                data[offset] = (byte) n;
                return;
            } 
            if (n < 0x4000) {
                data[offset] = (byte) (0x80 | (n >>> 8));
                data[offset + 1] = (byte) n;
                return;
            }
            if (n < 0x200000) {
                data[offset] = (byte) (0xc0 | (n >>> 16));
                data[offset + 1] = (byte) (n >>> 8);
                data[offset + 2] = (byte) n;
                return;
            }
            if (n < 0x10000000) {
                data[offset] = (byte) (0xe0 | (n >>> 24));
                data[offset + 1] = (byte) (n >>> 16);
                data[offset + 2] = (byte) (n >>> 8);
                data[offset + 3] = (byte) n;
                return;
            }
            if (n < 0x800000000L) {
                data[offset] = (byte) (0xf0 | (n >>> 32));
                data[offset + 1] = (byte) (n >>> 24);
                data[offset + 2] = (byte) (n >>> 16);
                data[offset + 3] = (byte) (n >>> 8);
                data[offset + 4] = (byte) n;
                return;
            }
            if (n < 0x40000000000L) {
                data[offset] = (byte) (0xf8 | (n >>> 40));
                data[offset + 1] = (byte) (n >>> 32);
                data[offset + 2] = (byte) (n >>> 24);
                data[offset + 3] = (byte) (n >>> 16);
                data[offset + 4] = (byte) (n >>> 8);
                data[offset + 5] = (byte) n;
                return;
            }
            if (n < 0x2000000000000L) {
                data[offset] = (byte) (0xfc | (n >>> 48));
                data[offset + 1] = (byte) (n >>> 40);
                data[offset + 2] = (byte) (n >>> 32);
                data[offset + 3] = (byte) (n >>> 24);
                data[offset + 4] = (byte) (n >>> 16);
                data[offset + 5] = (byte) (n >>> 8);
                data[offset + 6] = (byte) n;
                return;
            }
            if (n < 0x100000000000000L) {
                // The eight-byte form has a bare 0xFE prefix and 56 payload bits in the following
                // seven bytes.
                data[offset] = (byte) (0xfe);
                data[offset + 1] = (byte) (n >>> 48);
                data[offset + 2] = (byte) (n >>> 40);
                data[offset + 3] = (byte) (n >>> 32);
                data[offset + 4] = (byte) (n >>> 24);
                data[offset + 5] = (byte) (n >>> 16);
                data[offset + 6] = (byte) (n >>> 8);
                data[offset + 7] = (byte) n;
                return;
            }
        }
        data[offset] = (byte) 0xff;
        data[offset + 1] = (byte) (n >>> 56);
        data[offset + 2] = (byte) (n >>> 48);
        data[offset + 3] = (byte) (n >>> 40);
        data[offset + 4] = (byte) (n >>> 32);
        data[offset + 5] = (byte) (n >>> 24);
        data[offset + 6] = (byte) (n >>> 16);
        data[offset + 7] = (byte) (n >>> 8);
        data[offset + 8] = (byte) n;
    }  


    /**
     * Closes a gap of movelen bytes at offset inside slot's value by shifting everything up to the
     * free-space pointer down. It then lowers every directory boundary from this slot's end to the
     * free pointer by movelen. The slot's own start is unchanged, so this slot shrinks and later
     * slots shift down.
     */
    public static void removeBytes(byte[] data, int slot, int offset, int movelen) {

        // The header short at 27 is the slot count; the boundary after the last slot is where free
        // space begins.
        int nslots = Page.readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = Page.readShort(data, endoffset);

        int end = offset + movelen;
        System.arraycopy(data, end, data, offset, freespace - (end));
        
        int slotoffset = slotOffset(data, slot);
        // Offsets from endoffset up to but excluding slotoffset hold this slot's end and every
        // later boundary, ending with the free pointer.
        for (int k = endoffset; k < slotoffset; k += 2) {
            Page.writeShort(data, k, Page.readShort(data, k) - movelen);
        }
    }


    /**
     * Opens movelen bytes at offset in place and returns false when the gap between the free
     * pointer and the directory allows it. Otherwise resizeValue moves this node's whole value to
     * another page with the gap already opened, and the method returns true. In that case the
     * caller must re-resolve the value through the forward stub, because data no longer holds it.
     */
    public final boolean insertBytes(byte[] data, int slot, int offset, int movelen) {
    
        int nslots = Page.readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = Page.readShort(data, endoffset);
        
        // Free space is the span between the first free byte and the lowest directory entry.
        if ((endoffset - freespace) < movelen) {
            resizeValue(getPageSession(), getOwnerId(), getOid(), movelen, offset);
            return true;
        }
        
        int end = offset + movelen;
        // Shifts everything from offset up to the free pointer by movelen; the bytes in the new
        // gap keep their old content until the caller writes them.
        System.arraycopy(data, offset, data, end, freespace - offset);

        int slotoffset = slotOffset(data, slot);
        for (int k = endoffset; k < slotoffset; k += 2) {
            Page.writeShort(data, k, Page.readShort(data, k) + movelen);
        }    
        
        return false; 
    }   
    
    
    // Returns the tree depth or number of levels required to store
    // len elements; a single element needs no levels.
    private static int hashDepth(int len) {
        
        assert len > 0;
        
        // the depth is ceiling(log32(len))
        --len;
        // A length of 1 needs 0 levels, 32 needs 1, and 33 through 1024 need 2.
        int depth = 0;
        while (len != 0) {
            len >>>= 5;
            ++depth;
        }
        
        return depth;
    }
    
    
    /**
     * Formats page as a fresh owner root. It gets one slot of len bytes at offset 103, the owner
     * type at 33, an authority short at 34 built from the configured defaults, the creating
     * session's user at 36, creation and modification times at 44 and 52, and itself as the
     * allocation page at 60. Sequence, page-list length and object-map length all start at 1, so
     * the page list and the object map begin as single entries held in the header rather than as
     * trees.
     */
    public static final byte[] createOwnerPage(Page page, int len, int ownertype) {
        
        byte[] data = page.getWritableData();
        Page.writeShort(data, 27, 1);
        Page.writeByte(data, 33, ownertype);
        
        int userId = page.getSession().getUserIdValue();
        // Packs three 4-bit rights: owner in bits 0-3, group in 4-7 and other in 8-11, so values
        // 6, 4 and 4 would give 0x446. Shift binds tighter than &, so each value is masked to its
        // own nibble and loses any bits above 15.
        int auth = DbConfig.getInt("com.minetra.core.defaultownerauthority") << 0 & 0xf;
        auth |= DbConfig.getInt("com.minetra.core.defaultgroupauthority") << 4 & 0xf0;
        auth |= DbConfig.getInt("com.minetra.core.defaultotherauthority") << 8 & 0xf00;

        Page.writeShort(data, 34, auth);
        Page.writeInt  (data, 36, userId);
        
        long now = System.currentTimeMillis();
        Page.writeLong(data, 44, now);
        Page.writeLong(data, 52, now);
        
        Page.writeLong7(data, 60, page.getPageId());
        Page.writeInt(data, 67, 1);
        Page.writeInt(data, 75, 1);
        
        // the object map
        Page.writeInt(data, 91, 1);
        
        // create a single slot
        int start = 103;
        // Writes the directory entries for slot 0: its start, and its end, which is also the
        // free-space pointer.
        int end = start + len;
        Page.writeShort(data, data.length - 2, start);
        Page.writeShort(data, data.length - 4, end);
        
        return data;
    }
    
    
    /**
     * Returns the oid of a new zero-filled slot of len bytes on the owner's current allocation
     * page, appending a slot to that page's directory. A new page is added through addPageToList
     * and the loop retries in three cases: there is no allocation page, its 1024 slots are used,
     * or it lacks len bytes plus two for the new directory entry. The assertion checks that len
     * can fit a page at all.
     */
    public static final long allocateSpace(AbstractSession session, long ownerId, int len) {
        
        while (true) {
            // The owner page is fetched again on each pass because addPageToList rewrites its
            // allocation pointer.
            Page ownerPage = session.getPage(ownerId);
            byte[] oa = ownerPage.getData();
            
            long allocationPage = Page.readLong7(oa, 60);
            if (allocationPage != 0) {
                Page page = session.getPage(allocationPage);
                byte[] data = page.getWritableData();
                
                int slot = Page.readShort(data, 27);
                if (slot != 1024) {
                    
                    assert slot < 1024 : slot;
            
                    int endoffset = slotOffset(data, slot);
                    int freespace = Page.readShort(data, endoffset);
                    // Example: on a page fresh from addPageToList, the free pointer is 37 in the
                    // last two bytes. Allocating 24 bytes writes end 61 just below it, sets the
                    // slot count to 1 and returns slot 0.
                    if (endoffset - freespace >= len + 2) {
                        int end = freespace + len;
                        Arrays.fill(data, freespace, end, (byte) 0);
                        // The new slot's start is the old free pointer already stored at
                        // endoffset; writing its end one entry lower both closes the slot and
                        // moves the free pointer.
                        Page.writeShort(data, endoffset - 2, end);
                        Page.writeShort(data, 27, slot + 1);
                        
                        return toOid(allocationPage, slot);
                    }
                    assert len <= data.length - 41: len;
                }
            }

            addPageToList(session, ownerId);
       }
    }
    
    
    /**
     * Smallest depth whose capacity of 32^depth - depth reaches len: 1 entry needs depth 0, 2 to
     * 31 need depth 1, and 32 to 1022 need depth 2. The 1L shift keeps the comparison correct past
     * 31 bits.
     */
    private static int pageListDepth(int len) {
    
        int depth = 0;
        int lim = 0;
        while (((1L << lim) - depth) < len) {
            ++depth;
            lim += 5;
        }
        
        return depth;
    }
    
    
    /**
     * Reads entry index of the owner's page list by descending from the root at header offset 79,
     * one 5-bit digit per level; at depth 0 the header field itself is the entry. Each tree node
     * is a slot of 32 longs, so digit n sits at start + 8n.
     */
    private static long getPageListEntry(AbstractSession session, long ownerId, int index) {
    
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getData();
    
        int pllen = Page.readInt(oa, 75);
        assert index < pllen;
        
        int depth = pageListDepth(pllen);
        long r = Page.readLong(oa, 79);
        for (int lvl = depth - 1; lvl >= 0; --lvl) {
    
            Page rpage = pageOf(session, r);
            byte[] ra = rpage.getData();
            int rslot = toSlot(r);
            int start = slotStart(ra, rslot);
            
            int n = levelIndex(index, lvl);
            r = Page.readLong(ra, start + 8 * n);
        }
        
        return r;
    }
    
    
    /**
     * Mirrors getPageListEntry but writes the leaf. With a list length of 1 the entry is the
     * header field at 79; otherwise inner levels are only read, and only the page holding the
     * level-0 node is taken writable.
     */
    private static void setPageListEntry(AbstractSession session, long ownerId, int index, long pageno) {
    
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getData();
        
        int pllen = Page.readInt(oa, 75);
        assert index < pllen;
        
        if (pllen == 1) {
            oa = ownerPage.getWritableData();
            Page.writeLong(oa, 79, pageno);
        }
        else {
            int depth = pageListDepth(pllen);
            long r = Page.readLong(oa, 79);
            for (int lvl = depth - 1; lvl >= 0; --lvl) {
        
                Page rpage = pageOf(session, r);
                byte[] ra = rpage.getData();
                int rslot = toSlot(r);
                int start = slotStart(ra, rslot);
                
                int n = levelIndex(index, lvl);
                if (lvl == 0) 
                    Page.writeLong(rpage.getWritableData(), start + 8 * n, pageno);
                else 
                    r = Page.readLong(ra, start + 8 * n);
            }
        }
    }
    
    
    /**
     * Adds capacity to the page list using a 256-byte node, room for 32 longs. The node is
     * allocated first because allocateSpace may itself add pages; only after that is the owner
     * header read, so pllen, depth and root are current.
     */
    private static void growPageList(AbstractSession session, long ownerId) {
        
        long id = allocateSpace(session, ownerId, 256);
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getWritableData();

        int pllen = Page.readInt(oa, 75);
        int depth = pageListDepth(pllen);
        
        long root = Page.readLong(oa, 79);
        // When the list is at the capacity of its depth, the new node becomes the root and the old
        // root becomes its child 0. A length of 1 then becomes 31, the full capacity of depth 1.
        if (pllen == ((1L << (5 * depth)) - depth)) {
        
            Page.writeLong(oa, 79, id);
            Page page = pageOf(session, id);
            byte[] data = page.getWritableData();
            int slot = toSlot(id);
            int nodestart = slotStart(data, slot);
            Page.writeLong(data, nodestart, root);
            
            if (pllen == 1)
                pllen = 31;
            else
                ++pllen;

        } else {
            
            // Example: a length of 32 at depth 2 gives height 0 and index 32, so the new node is
            // stored as child 1 of the root and, with no full level met, the length grows by 32 to
            // 64.
            int height = (-pllen & 0x1f);
            int index = pllen + height;
            
            // walk down to the level above height and link the new node there
            int fullLevels = 1;
            for (int lvl = depth - 1; lvl > height; --lvl) {
        
                Page rootpage = pageOf(session, root);
                byte[] roota = rootpage.getData();
                int rootslot = toSlot(root);
                int start = slotStart(roota, rootslot);
                int n = levelIndex(index, lvl);
                if (lvl == height + 1) 
                    Page.writeLong(rootpage.getWritableData(), start + 8 * n, id);
                else 
                    root = Page.readLong(roota, start + 8 * n);
                
                // fullLevels counts the trailing run of levels whose digit was 31; it is
                // subtracted from the 32-entry step when height is 0.
                if (n == 31)
                    ++fullLevels;
                else
                    fullLevels = 0;
            }
        
            if (height > 0)
                ++pllen;
            else
                pllen += 32 - fullLevels;
        } 
        
        // The owner data is taken writable again before the new length is stored, after the node
        // writes above.
        oa = ownerPage.getWritableData();
        Page.writeInt(oa, 75, pllen);
    }
    
    
    /**
     * Creates a page for the owner, marks it empty with the free pointer at 37, stamps it with the
     * owner's sequence at 29 and its page-list index at 33, and makes it the allocation page. The
     * owner's sequence at 67 and page count at 71 are then bumped. If the index has reached the
     * list length, the list is grown first, and the new page is then recorded at its index.
     */
    private static void addPageToList(AbstractSession session, long ownerId) {
        
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getData();
        
        int ownerPagetype = Page.getPageType(oa);
        int sequence = Page.readInt(oa, 67);
        int index = Page.readInt(oa, 71);
        int pllen = Page.readInt(oa, 75);
        
        boolean temporary = ownerPagetype == 1;
        // A temporary owner, page type 1, gets pages of type 1 as well; other owners get type 4.
        int pagetype = temporary? 1: 4;
        Page page = session.newPage(ownerId, pagetype);
        
        long pageno = page.getPageId();
        byte[] data = page.getWritableData();
        // A slot count of 0 and a free pointer of 37 keep allocation from touching the header
        // bytes before 37.
        Page.writeShort(data, 27, 0);
        Page.writeShort(data, data.length - 2, 37);
        Page.writeInt(data, 29, sequence);
        Page.writeInt(data, 33, index);
        
        oa = ownerPage.getWritableData();
        Page.writeLong7(oa, 60, pageno);   
        Page.writeInt(oa, 67, sequence + 1);
        Page.writeInt(oa, 71, index + 1);
        
        if (index == pllen)
            growPageList(session, ownerId);
        
        setPageListEntry(session, ownerId, index, pageno);
    }
    
    
    /**
     * Linear-hashing bucket for a table of length buckets. The hash is first masked by the
     * smallest power of two, 64 or more, that is at least length; if that lands past the end, the
     * power below is used. Example: length 96 with hash 100 gives 100 & 127 = 100, which is too
     * large, so the bucket is 100 & 63 = 36.
     */
    private static int objectBucket(int hash, int length) {
    
        if (length == 1)
            return 0;
        
        int mask = 0x20;
        int nextmask;
        while ((nextmask = mask << 1) < length) 
            mask = nextmask;
        
        int code = hash & (nextmask  - 1);
        if (code >= length)
            code = hash & (mask - 1);
        
        return code;
    }
        

    /**
     * Buckets an oid by the sum of its page id and slot, so neighbouring slots fall into
     * neighbouring buckets.
     */
    private static int hashBucket(long oid, int length) {
        
        // The hash is the sum of the page number and slot.
        int hash = (int) (toPageId(oid) + toSlot(oid));
        
        return objectBucket(hash, length);
    }
    
    
    /**
     * Unlinks and frees the map entry for oid and returns its forward id, throwing error 2 if
     * there is none. Map entries are 24-byte objects holding the oid, the forward id and the next
     * entry in the bucket chain. The walk keeps mapPage and offset on the link that refers to the
     * current entry, starting with the header root at 95. Unlinking is therefore a single write,
     * whether that link is in the header, a tree node or the previous entry.
     */
    private static long removeObjectEntry(AbstractSession session, long ownerId, long oid) {
        
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getWritableData();
        Page.writeInt(oa, 87, Page.readInt(oa, 87) - 1);
        // The header keeps the entry count at 87 and the bucket count at 91.
        int length = Page.readInt(oa, 91);
        
        int bucket = hashBucket(oid, length);
        int depth = hashDepth(length);
        
        Page mapPage = ownerPage;
        byte[] mapa = mapPage.getData();
        int offset = 95;
        
        // With depth 0 the loop is skipped and the header field at 95 is the chain head of the
        // single bucket.
        for (int lvl = depth; lvl > 0; --lvl) {
        
            long entryId = Page.readLong(mapa, offset);
            mapPage = pageOf(session, entryId);
            mapa = mapPage.getData();
            int entryslot = toSlot(entryId);
            int start = slotStart(mapa, entryslot);
            
            int n = levelIndex(bucket, lvl - 1);
            offset = start + 8 * n;
        }
            
        long entryId;
        while ((entryId = Page.readLong(mapa, offset)) != 0) {
            
            Page entryPage = pageOf(session, entryId);
            byte[] ea = entryPage.getData();
            int entryslot = toSlot(entryId);
            int start = slotStart(ea, entryslot);

            if (oid == Page.readLong(ea, start)) {
                long forwardId = Page.readLong(ea, start + 8);
                long next = Page.readLong(ea, start + 16);
                Page.writeLong(mapPage.getWritableData(), offset, next);
                freeObject(session, ownerId, entryId, false);
                return forwardId;
            }
            
            mapa = ea;
            mapPage = entryPage;
            offset = start + 16;
        }
        
        throw new MinetraException(2, "Object id " + oid + " not found in owner " + ownerId);
    }

  
    /**
     * Returns the chain head for bucket by descending depth levels from root; with depth 0, root
     * is already the head.
     */
    private static long findMapLeaf(AbstractSession session, int bucket, long root, int depth) {
    
        for (int lvl = depth - 1; lvl >= 0; --lvl) {
    
            Page rootpage = pageOf(session, root);
            byte[] data = rootpage.getData();
            int rootslot = toSlot(root);
            int start = slotStart(data, rootslot);
            
            int n = levelIndex(bucket, lvl);
            root = Page.readLong(data, start + 8 * n);
        }
        
        return root;
    }
    
    
    /**
     * Finds where a map-forwarded object now lives by scanning its bucket chain; throws error 2 if
     * oid has no entry.
     */
    private static long getForwardId(AbstractSession session, long ownerId, long oid) {
        
        Page ownerPage = session.getPage(ownerId);
        byte[] data = ownerPage.getData();
    
        int length = Page.readInt(data, 91);
        int bucket = hashBucket(oid, length);
        long root = Page.readLong(data, 95);
        int depth = hashDepth(length);
        
        long entryId = findMapLeaf(session, bucket, root, depth);
        byte[] ea;
        int start;
        
        while (entryId != 0) {
        
            Page entryPage = pageOf(session, entryId);
            ea = entryPage.getData();
            int entryslot = toSlot(entryId);
            start = slotStart(ea, entryslot);
            
            if (oid == Page.readLong(ea, start))
                return Page.readLong(ea, start + 8);
            
            entryId = Page.readLong(ea, start + 16);
        }
        
        throw new MinetraException(2, "Object id " + oid + " not found in owner " + ownerId);
    }
    
    
    public final long getForwardOid() {
    
        return getForwardId(getPageSession(), getOwnerId(), getOid());
    }
    
    
    /**
     * Retargets an existing map entry in place; resizeValue calls it when a value that is already
     * map-forwarded moves again.
     */
    private static void updateObjectEntry(AbstractSession session, long ownerId, long oid, long newoid) {
        
        Page ownerPage = session.getPage(ownerId);
        byte[] data = ownerPage.getData();
    
        int length = Page.readInt(data, 91);
        int bucket = hashBucket(oid, length);
        long root = Page.readLong(data, 95);
        int depth = hashDepth(length);
        
        long entryId = findMapLeaf(session, bucket, root, depth);
        byte[] ea;
        int start;
        
        while (entryId != 0) {
        
            Page entryPage = pageOf(session, entryId);
            ea = entryPage.getData();
            int entryslot = toSlot(entryId);
            start = slotStart(ea, entryslot);
            
            if (oid == Page.readLong(ea, start)) {
                ea = entryPage.getWritableData();
                Page.writeLong(ea, start + 8, newoid);
                return;
            }
            
            entryId = Page.readLong(ea, start + 16);
        }
        
        throw new MinetraException(2, "Object id " + oid + " not found in owner " + ownerId);
    }
    
    
    /**
     * Detaches a whole bucket chain: returns its head and zeroes the leaf link, so the caller must
     * relink every entry of that chain.
     */
    private static long clearMapLeaf(AbstractSession session, int index, long root, int depth) {
       
        for (int lvl = depth - 1; lvl >= 0; --lvl) {
    
            Page page = pageOf(session, root);
            byte[] data = page.getData();
            int slot = toSlot(root);
            int start = slotStart(data, slot);
            
            int n = levelIndex(index, lvl);
            int offset = start + 8 * n;
            root = Page.readLong(data, offset);
            if (lvl == 0)
                Page.writeLong(page.getWritableData(), offset, 0L);
        }
        
        return root;
    }
    
    
    /**
     * Redistributes the buckets whose entries may belong elsewhere after length grew from
     * oldlength. From 64 to 96 the range is objectBucket(64, 64) = 0 through objectBucket(95, 64)
     * = 31, and each entry there rehashes either to its old bucket or to one of 64-95. From 1 to
     * 32, only bucket 0, the former single chain, is redistributed.
     */
    private static void rehashObjectMap(AbstractSession session, long root, int depth, int oldlength, int length) {
                
        int startbucket = objectBucket(oldlength, oldlength);
        int endbucket = objectBucket(length - 1, oldlength);
        
        for (int bucket = startbucket; bucket <= endbucket; ++bucket) {
            
            long entryId = clearMapLeaf(session, bucket, root, depth);
            while (entryId != 0) {
        
                Page entryPage = pageOf(session, entryId);
                byte[] ea = entryPage.getData();
                int entryslot = toSlot(entryId);
                int entrystart = slotStart(ea, entryslot);
                
                long oid = Page.readLong(ea, entrystart);
                long nextEntry = Page.readLong(ea, entrystart + 16);
                                
                int index = hashBucket(oid, length);
                long r = root;
                
                for (int lvl = depth - 1; lvl >= 0; --lvl) { 
        
                    Page rpage = pageOf(session, r);
                    byte[] ra = rpage.getData();
                    int rslot = toSlot(r);
                    int rstart = slotStart(ra, rslot);
        
                    int n = levelIndex(index, lvl);
                    int offset = rstart + 8 * n;
                    
                    if (lvl == 0) {
                        long next = Page.readLong(ra, offset);
                        // Each entry is pushed onto the front of its new chain; nextEntry was
                        // saved first because this write overwrites its link.
                        Page.writeLong(rpage.getWritableData(), offset, entryId);
                        Page.writeLong(entryPage.getWritableData(), entrystart + 16, next);
                    }
                    else {
                        r = Page.readLong(ra, offset); 
                    }
                }
            
                entryId = nextEntry;
            }
        }
    }
    
    
    /**
     * Adds 32 buckets, or turns the single bucket into 32, and returns the new length. When length
     * fills the current depth, a new 256-byte root takes the old root as child 0. Any inner node
     * that the path to bucket length needs is then allocated. Example: growing from 32 at depth 1
     * makes a new root; at level 1, digit 1 of 32 differs from digit 0 of 31, so a new node
     * becomes child 1 and the length becomes 64.
     */
    private static int growObjectMap(AbstractSession session, long ownerId) {
        
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getData();
        
        int length = Page.readInt(oa, 91);
        int depth = hashDepth(length);
        long root = Page.readLong(oa, 95);
        
        if (length == (1L << (5 * depth))) {
        
            long id = allocateSpace(session, ownerId, 256);
            Page page = pageOf(session, id);
            byte[] data = page.getWritableData();
            int slot = toSlot(id);
            int nodestart = slotStart(data, slot);
            Page.writeLong(data, nodestart, root);
            
            ++depth;
            root = id;
            Page.writeLong(ownerPage.getWritableData(), 95, root);
        } 
        
        long r = root;
        for (int lvl = depth - 1; lvl > 0; --lvl) { 
        
            Page page = pageOf(session, r);
            int slot = toSlot(r);
            int oldindex = levelIndex(length - 1, lvl);
            int newindex = levelIndex(length, lvl);
            
            if (oldindex != newindex) {
                int nodestart = slotStart(page.getData(), slot);
                long id = allocateSpace(session, ownerId, 256);
                Page.writeLong(page.getWritableData(), nodestart + 8 * newindex, id);
                r = id;
            }
            else {
                byte[] data = page.getData();
                int nodestart = slotStart(data, slot);
                r = Page.readLong(data, nodestart + 8 * newindex); 
            }
        }
            
        int oldlength = length;
        if (oldlength == 1)
            length = 32;
        else
            length += 32;
        
        Page.writeInt(ownerPage.getWritableData(), 91, length);
        rehashObjectMap(session, root, depth, oldlength, length);
        
        return length;    
    }
    
    
    /**
     * Records that oid now lives at newoid. The entry is allocated before the owner header is
     * read, because allocateSpace may change the header. The map grows as soon as the count would
     * exceed the bucket count, so entries never outnumber buckets. The entry is then pushed onto
     * the front of its bucket chain.
     */
    private static void addObjectEntry(AbstractSession session, long ownerId, long oid, long newoid) {
    
        // allocate the new entry
        long entryId = allocateSpace(session, ownerId, 24);
        Page entryPage = pageOf(session, entryId);
        byte[] ea = entryPage.getWritableData();
        int entryslot = toSlot(entryId);
        int entrystart = slotStart(ea, entryslot);
        Page.writeLong(ea, entrystart, oid);
        Page.writeLong(ea, entrystart + 8, newoid);

        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getWritableData();
        int size = Page.readInt(oa, 87) + 1;
        Page.writeInt(oa, 87, size);
        
        int length = Page.readInt(oa, 91);
        if (size > length) {
            length = growObjectMap(session, ownerId);
            oa = ownerPage.getData();
        }
        
        int bucket = hashBucket(oid, length);
        long root = Page.readLong(oa, 95);
        // A single bucket has no tree: the header field at 95 is the chain head.
        if (length == 1) {
        
            Page.writeLong(entryPage.getWritableData(), entrystart + 16, root);
            Page.writeLong(ownerPage.getWritableData(), 95, entryId);
        }
        else {
        
            int depth = hashDepth(length);
            for (int lvl = depth - 1; lvl >= 0; --lvl) { 
        
                Page rootpage = pageOf(session, root);
                byte[] roota = rootpage.getData();
                int rootslot = toSlot(root);
                int rstart = slotStart(roota, rootslot);
    
                int n = levelIndex(bucket, lvl);
                if (lvl == 0) {
                    long next = Page.readLong(roota, rstart + 8 * n);
                    Page.writeLong(rootpage.getWritableData(), rstart + 8 * n, entryId);
                    Page.writeLong(entryPage.getWritableData(), entrystart + 16, next);
                }
                else {
                    root = Page.readLong(roota, rstart + 8 * n); 
                }
            }
        }        
    }    
    
    
    /**
     * Moves the value at oid to a fresh slot movelen bytes larger, with the gap opened at
     * fieldoffset, and leaves a forward stub in the original slot so oid stays valid. A stub
     * starting with -128 holds a zigzag varlong of newoid - oid. A stub starting with -127 means
     * the target is looked up in the owner's object map. If oid already held a stub, the bytes are
     * taken from its current target, which is freed at the end.
     */
    private static void resizeValue(AbstractSession session, long ownerId, long oid, int movelen, int fieldoffset) {
    
        Page page = pageOf(session, oid);
        byte[] data = page.getData();
        int slot = toSlot(oid);
        int offset = slotOffset(data, slot);
        
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        int oldlen = end - start;
        
        int type = data[start];
        long refps;
        byte[] refa;
        int refstart, refend, reflen;
        // type is the signed first byte, so -128 and -127 are the bytes 0x80 and 0x81.
        if (type <= -127) {
        
            refps = (type == -128) ? oid + zigzagDecode(readVarLong(data, start + 1)) : getForwardId(session, ownerId, oid);
            Page refpage = pageOf(session, refps);
            assert refpage.getPageId() != page.getPageId();
            int refslot = toSlot(refps);
    
            refa = refpage.getData();
            int refoffset = slotOffset(refa, refslot);
            refstart = Page.readShort(refa, refoffset);
            refend = Page.readShort(refa, refoffset - 2);
            reflen = refend - refstart;
        }
        else {
        
            refps = 0L;
            refa = data;
            refstart = start;
            refend = end;
            reflen = oldlen;
        }

        int newlen = reflen + movelen;
        long newoid = allocateSpace(session, ownerId, newlen);
        Page newpage = pageOf(session, newoid);
        assert newpage.getPageId() != page.getPageId();
        byte[] newa = newpage.getWritableData();
        int newslot = toSlot(newoid);
        int newoffset = slotOffset(newa, newslot);
        int newstart = Page.readShort(newa, newoffset);
    
        // fieldoffset is an offset into refa, the page holding the real bytes. The bytes before it
        // are copied as they are, the rest land movelen further on, and the gap keeps the zeros
        // written by allocateSpace.
        int before = fieldoffset - refstart;
        System.arraycopy(refa, refstart, newa, newstart, before);
        System.arraycopy(refa, fieldoffset, newa, newstart + before + movelen, refend - (fieldoffset));
        
        // The original page's directory is read only after allocateSpace, which may itself have
        // written pages.
        data = page.getWritableData();
        int nslots = Page.readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = Page.readShort(data, endoffset);
        
        long diff = zigzagEncode(newoid - oid);
        // The stub takes 1 + varLongSize(diff) bytes, for example 2 when the diff encodes to 77.
        // It falls back to a one-byte -127 stub when the value is already map-forwarded or when
        // the page lacks room to grow the slot.
        int fwlen = 1 + varLongSize(diff);
        if ((type == -127) || (fwlen - oldlen) > endoffset - freespace)
            fwlen = 1;
            
        int fwmove = fwlen - oldlen;
        // fwmove may be negative; then the old value shrinks down to its stub and later slots
        // shift back.
        if (fwmove != 0) {
            
            System.arraycopy(data, end, data, (end) + fwmove, freespace - (end));
            for (int k = endoffset; k < offset; k += 2)
                Page.writeShort(data, k, Page.readShort(data, k) + fwmove);
        }

        if (fwlen == 1) {
            if (type == -127)
                updateObjectEntry(session, ownerId, oid, newoid);
            else {
                data[start] = (byte) -127;
                addObjectEntry(session, ownerId, oid, newoid);
            }
        }
        else {
            data[start] = (byte) -128;
            writeVarLong(data, start + 1, diff);
        }
  
        // refps is 0 unless the old slot was already a stub; its previous target is freed without
        // following any further forward.
        if (refps != 0L)
            freeObject(session, ownerId, refps, false);
    }
    
    
    /**
     * Drops page from the owner. It clears the allocation pointer if it pointed at this page and
     * decrements the page count at 71. To keep the list dense it moves the last page into the
     * freed index and updates that page's own index at 33. Finally it clears the last entry and
     * releases page through the session.
     */
    private static void releasePage(AbstractSession session, long ownerId, Page page) {
        
        byte[] data = page.getData();
        int index = Page.readInt(data, 33);
        
        Page ownerPage = session.getPage(ownerId);
        byte[] oa = ownerPage.getWritableData();
        
        long allocationPage = Page.readLong7(oa, 60);
        if (page.getPageId() == allocationPage) {
        
            // page is allocation page, clear it
            Page.writeLong7(oa, 60, 0L);
        }
        
        int plsize = Page.readInt(oa, 71) - 1;
        Page.writeInt(oa, 71, plsize);
        if (index != plsize) {
        
            // move last page to index, and clear last entry
            long pageno = getPageListEntry(session, ownerId, plsize);
            Page movepage = session.getPage(pageno);
            byte[] movea = movepage.getWritableData();
            
            Page.writeInt(movea, 33, index);
            setPageListEntry(session, ownerId, index, pageno);
        }
        setPageListEntry(session, ownerId, plsize, 0L);
        
        session.releasePage(page);
    }
    
    
    /**
     * Frees one slot and compacts its page. With checkforward set, a stub's target is freed first,
     * and its map entry is removed when the stub is -127. The slot's location is read again
     * afterwards, because those steps may compact this same page. Interior slots stay behind as
     * zero-length entries so later oids on the page keep their meaning. Only freeing the last slot
     * trims trailing empty slots, and a page left with none is released.
     */
    private static void freeObject(AbstractSession session, long ownerId, long id, boolean checkforward) {
        
        Page page = pageOf(session, id);
        byte[] data = page.getWritableData();
        int slot = toSlot(id);
        int offset = slotOffset(data, slot);
        
        int start = Page.readShort(data, offset);
        if (checkforward && (data[start] <= -127)) {
        
            long forwardId;
            if (data[start] == -128)
                forwardId = id + zigzagDecode(readVarLong(data, start + 1));
            else 
                forwardId = removeObjectEntry(session, ownerId, id);
            
            freeObject(session, ownerId, forwardId, false);
            
            data = page.getWritableData();
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
        }
        
        int end = Page.readShort(data, offset - 2);
        int movelen = end - start;
        
        assert movelen > 0;
            
        int nslots = Page.readShort(data, 27);
        int endoffset = slotOffset(data, nslots);
        int freespace = Page.readShort(data, endoffset);
        
        System.arraycopy(data, end, data, start, freespace - (end));
        for (int k = endoffset; k < offset; k += 2)
            Page.writeShort(data, k, Page.readShort(data, k) - movelen);
        
        if (slot == nslots - 1) {
            
            // After compaction the freed slot's start is the free pointer, and each earlier slot
            // whose start equals it is empty and is trimmed too. Example: with slots 0 to 3 where
            // slot 2 is already empty, freeing slot 3 leaves a count of 2.
            do {
                --nslots;
                offset += 2;
            } 
            while (nslots > 0 && Page.readShort(data, offset) == start);
            Page.writeShort(data, 27, nslots);

            if (nslots == 0)
                releasePage(session, ownerId, page);
        } 
    }
    
    
    /**
     * Hook called by deallocate before the node's storage is freed.
     */
    public void beforeFree() {} 
    
    
    /**
     * Hook called by deallocate after beforeFree, before the node's storage is freed.
     */
    public void afterFree() {} 
    
    
    /**
     * Growable array of page ids gathered before they are released together; capacity doubles from
     * 16 when full.
     */
    private static final class PageList {
        
        private int size;
        
        private long[] entries = new long[16];
        
        
        public void add(long id) {
        
            if (size == entries.length) {
                long[] newpage = new long[size * 2];
                System.arraycopy(entries, 0, newpage, 0, size);
                entries = newpage;
            }
            
            entries[size++] = id;
        }
        
        
        /**
         * Releases pages in ascending page-id order; only the first size entries are sorted, so
         * the unused trailing zeros stay out.
         */
        public void freeAll(AbstractSession session) {
        
            Arrays.sort(entries, 0, size);
            for (int i = 0; i < size; ++i) 
                session.releasePageById(entries[i]);
        }
    }
        
        
    /**
     * Walks the page-list tree: at depth 0 root is itself a page id; above that it is a node of 32
     * raw longs whose non-zero children are followed.
     */
    private void collectTree(PageList list, long root, int depth) {
        
        if (depth == 0)
            list.add(root);
        else {
          
             Page rootpage = loadPage(root);
             byte[] data = rootpage.getData();
             int rootslot = toSlot(root);
             int start = slotStart(data, rootslot);
             
             for (int i = 0; i < 32; ++i) {
                 long oid = Page.readLong(data, start + 8 * i);
                 if (oid != 0L)
                     collectTree(list, oid, depth - 1);
             }
        }
    }
        

    /**
     * Frees the owner page and all pages listed in its page list.
     * Must be called on the owner's root node.
     */
    public final void freeAllPages() {
    
        assert isRootPage();
        
        PageList list = new PageList();
        // The owner page is released along with the listed pages; the page-list nodes are slots on
        // those pages, so they are not freed one by one.
        long ownerId = getPageId();
        list.add(ownerId);
        
        byte[] data = getPageData();
        long pagelistRoot = Page.readLong(data, 79);
        // A root of 0 means no page was ever listed. With one page the root field holds that page
        // id directly, and depth 0 adds it as a leaf.
        if (pagelistRoot != 0L) {
           
            int pagelistLength = Page.readInt(data, 75);
            int pagelistDepth = pageListDepth(pagelistLength); 
            collectTree(list, pagelistRoot, pagelistDepth);
        }
        
        list.freeAll(getPageSession());
    }
        
    
    /**
     * Frees the storage of this node, including a forwarded value.
     * Must not be called on the owner's root node.
     */
    public final void deallocate() {
    
        // beforeFree and afterFree both run before freeObject touches any storage.
        assert !isRootPage();
        beforeFree();
        afterFree();
        
        freeObject(getPageSession(), getOwnerId(), getOid(), true);
    }
    
    
    /**
     * Levels of a 32-way reference tree holding capacity entries, never fewer than 1: capacity 32
     * needs 1, while 33 and 100 need 2.
     */
    private int treeDepth(int capacity) {
        
        assert capacity != 0;
        
        int c = capacity - 1;
        int depth = 0;
        do {
            c >>>= 5;
            ++depth;
        } while (c != 0);

        return depth;
    }
    
    
    /**
     * Reads child n of a reference-tree node at root. A node value is a leading byte followed by
     * 32 zigzag varlongs. A 0 field means no child; any other field is a diff relative to this
     * node's own oid, not to root. If root holds a forward stub, the real node bytes are read from
     * its target.
     */
    private long getChildRef(long root, int n) {
    
        Page rootpage = loadPage(root);
        byte[] data = rootpage.getData();
        int rootslot = toSlot(root);
        int start = slotStart(data, rootslot);
        
        // follow reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? root + zigzagDecode(readVarLong(data, start + 1)) : getForwardId(getPageSession(), getOwnerId(), root);
            Page refpage = loadPage(refps);
            int refslot = toSlot(refps);
            data = refpage.getData();
            start = slotStart(data, refslot);
        }
    
        // skip the leading byte
        start += 1;
        // Fields have variable width, so reaching child n means skipping the n fields before it.
        for (int i = 0; i < n; ++i)
            start += varLongLengthAt(data, start);
        
        if (data[start] == 0)
            return 0L;
        
        long diff = readVarLong(data, start);
        // Example: with getOid() at 5123, a stored 154 decodes to 77 and yields child 5200.
        return (diff == 0L) ? 0L : getOid() + zigzagDecode(diff);
    }
    
    
    /**
     * Descends treeDepth(capacity) levels using one 5-bit digit of index per level; the last
     * reference read is the entry itself. With capacity 100 and index 70 it follows child 2 of the
     * root, then child 6 of that node.
     */
    public final long getEntry(int capacity, long root, int index) {
        
        if (index < 0 || index >= capacity)
            throw new ArrayIndexOutOfBoundsException(index);
    
        int depth = treeDepth(capacity);
        long r = root;
        for (int lvl = depth - 1; lvl >= 0; --lvl) {
    
            int n = levelIndex(index, lvl);
            r = getChildRef(r, n);
        }
        
        return r;
    }
    
    
    /**
     * Rewrites child n of node root, resizing the field to exactly varLongSize of the new diff. A
     * shorter field removes bytes in place. A longer field opens bytes in place if the page has
     * room; otherwise resizeValue moves the node with the gap at the field, and this code follows
     * the new stub to find the field again at the same distance from the value start. An id of 0
     * is stored as a one-byte 0, meaning empty.
     */
    private void setChildRef(long root, int n, long id) {
    
        Page rootpage = loadPage(root);
        byte[] data = rootpage.getWritableData();
        int rootslot = toSlot(root);
        int start = slotStart(data, rootslot);
        
        // follow reference
        if (data[start] <= -127) {
            long refps = (data[start] == -128) ? root + zigzagDecode(readVarLong(data, start + 1)) : getForwardId(getPageSession(), getOwnerId(), root);
            Page refpage = loadPage(refps);
            data = refpage.getWritableData();
            rootslot = toSlot(refps);
            start = slotStart(data, rootslot);
        }
    
        int fo = start + 1;
        for (int i = 0; i < n; ++i)
            fo += varLongLengthAt(data, fo);
        
        int oldlen = varLongLengthAt(data, fo);
        
        // Diffs are taken against this node's oid, matching getChildRef.
        long diff = (id == 0L) ? id : zigzagEncode(id - getOid());
        int newlen = varLongSize(diff);
        if (newlen < oldlen)
            removeBytes(data, rootslot, fo, oldlen - newlen);
        else if (newlen > oldlen) {
            int movelen = newlen - oldlen;
            int nslots = Page.readShort(data, 27);
            int endoffset = slotOffset(data, nslots);
            int freespace = Page.readShort(data, endoffset);
            if ((endoffset - freespace) < movelen) {
            
                resizeValue(getPageSession(), getOwnerId(), root, movelen, fo);

                // Only the field's offset relative to the value start survives the move.
                int relative = fo - start;
                
                rootpage = loadPage(root);
                data = rootpage.getWritableData();
                rootslot = toSlot(root);
                int offset = slotOffset(data, rootslot);
                start = Page.readShort(data, offset);
                
                // After the move, the original slot must hold a forward stub.
                assert data[start] <= -127;
                
                long refps = (data[start] == -128) ? root + zigzagDecode(readVarLong(data, start + 1)) : getForwardId(getPageSession(), getOwnerId(), root);
                Page refpage = loadPage(refps);
                int refslot = toSlot(refps);
                data = refpage.getWritableData();
                offset = slotOffset(data, refslot);
                start = Page.readShort(data, offset);
                
                fo = start + relative;
            }
            else {
                System.arraycopy(data, fo, data, fo + movelen, freespace - (fo));
                int slotoffset = slotOffset(data, rootslot);
                for (int k = endoffset; k < slotoffset; k += 2)
                    Page.writeShort(data, k, Page.readShort(data, k) + movelen);
            }
        }
        
        // On every path, exactly newlen bytes are free at fo for the new field.
        writeVarLong(data, fo, diff);
    }
    
    
    /**
     * Uses the same descent as getEntry, with the final level written through setChildRef. Inner
     * nodes on the path must already exist, which growTree provides.
     */
    public final void setEntry(int capacity, long root, int index, long oid) {
    
        if (index < 0 || index >= capacity)
            throw new ArrayIndexOutOfBoundsException(index);
    
        int depth = treeDepth(capacity);
        long r = root;
        for (int lvl = depth - 1; lvl >= 0; --lvl) {
    
            int n = levelIndex(index, lvl);
            if (lvl == 0)
                setChildRef(r, n, oid);
            else
                r = getChildRef(r, n); 
        }        
    }
    
    
    /**
     * Makes room for index capacity in a tree that currently holds capacity entries, and returns
     * the root, which changes when the tree deepens. A new root is built at capacity 0, or when
     * capacity is a power of 32 that fills the tree. It holds a leading byte, the old root as
     * child 0 and 31 empty one-byte fields, hence varLongSize(diff) + 32 bytes. Missing inner
     * nodes on the path are then created as 33-byte values, a leading byte plus 32 empty fields,
     * all zeroed by allocateSpace.
     */
    public final long growTree(int capacity, long root) {

        AbstractSession session = getPageSession();
        long ownerId = getOwnerId();
        
        int depth = capacity == 0? 0: treeDepth(capacity);
        // Example: at capacity 32, depth 1 is full, so a new root takes the old one as child 0; at
        // level 1, digit 1 of 32 differs from digit 0 of 31, so a new node becomes child 1.
        if (capacity == 0 || capacity == (1L << (5 * depth))) {
    
            long diff = (capacity == 0) ? 0L : zigzagEncode(root - getOid());
            int length = varLongSize(diff) + 32;
            long id = allocateSpace(session, ownerId, length);
            Page nodepage = loadPage(id);
            byte[] data = nodepage.getWritableData();
            int nodeslot = toSlot(id);
            int nodestart = slotStart(data, nodeslot);
            writeVarLong(data, nodestart + 1, diff);
            
            ++depth;
            root = id;
        } 
        
        long r = root;
        // Leaves are never allocated here; level-0 fields hold element references written by
        // setEntry.
        for (int lvl = depth - 1; lvl > 0; --lvl) { 
        
            int oldindex = levelIndex(capacity - 1, lvl);
            int newindex = levelIndex(capacity, lvl);
            if (oldindex != newindex) {
                long id = allocateSpace(session, ownerId, 33);
                setChildRef(r, newindex, id);
                r = id;
            }
            else
                r = getChildRef(r, newindex); 
        }
            
        return root;    
    }
    
    
    /**
     * Frees in post-order. Children are visited only above level 1, so the fields of a level-1
     * node, which are elements, are left alone. Each node is freed with checkforward, so a moved
     * node's stub and its target both go.
     */
    private void freeNodes(long root, int level, long ownerId) {
        
        if (level > 1) {
        
            for (int i = 0; i < 32; ++i) {
        
                long r = getChildRef(root, i);
                if (r != 0L) 
                    freeNodes(r, level - 1, ownerId);
            }
        }
        
        freeObject(getPageSession(), ownerId, root, true);
    }
    
    
    /**
     * A capacity of 0 means no root was ever built.
     */
    public final void releaseTree(int capacity, long root) {
    
        if (capacity == 0)  {
            assert root == 0L;
            return;
        }
        
        int depth = treeDepth(capacity);
        long ownerId = getOwnerId();
        freeNodes(root, depth, ownerId);
    }
    
    
    /**
     * Returns the first byte of the slot's value, following a forward stub so that the real
     * value's type is reported; throws error 104 for an empty slot.
     */
    public static final int getSlotType(Page page, int slot) {
        
        byte[] data = page.getData();
        int offset = slotOffset(data, slot);
        
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        
        if (end <= start)
            throw new MinetraException(104, "unknown");
        
        int type = data[start];
    
        if (type <= -127) {
        
            long ps = toOid(page.getPageId(), slot);
            long refps = (data[start] == -128) ? ps + zigzagDecode(readVarLong(data, start + 1)) : getForwardId(page.getSession(), page.getOwnerId(), ps);
            Page refpage = pageOf(page.getSession(), refps);
            data = refpage.getData();
            int refslot = toSlot(refps);
            assert refslot < Page.readShort(data, 27);
            start = slotStart(data, refslot);
            assert slotStart(data, refslot + 1) > start;
            type = data[start];
        }
        
        return type;
    }
    
    
    public final int getSlotType() {
        
        return getSlotType(page, slot);
    }
    
    
    /**
     * Combines the page's sequence number at 29, read as unsigned, with the slot; returns -1 for a
     * node without a page.
     */
    public final long getSequenceOid() {
    
        if (page == null) 
            return -1L;
        
        byte[] data = getPageData();
        int sequence = Page.readInt(data, 29);
        long longseq = sequence & 0xffffffffL;
        
        return toOid(longseq, slot);
    }
            
    
    /**
     * Expects a zero marker byte followed by a 7-byte field. Negative values, as writeReferenceId
     * stores them, are negated back; non-negative ones are shifted right by 8.
     */
    public static final long readReferenceId(byte[] data, int offset) {
        
        assert data[offset] == 0 : (int) data[offset];
        
        long stringId = Page.readLong7(data, offset + 1);
        if (stringId < 0)
            return -stringId;
        else
            return stringId >>> 8;
    }
    
    
    public static final void writeReferenceId(byte[] data, int offset, long stringId) {
        
        assert stringId >= 0 : stringId;
        data[offset] = 0;
        Page.writeLong7(data, offset + 1, -stringId);
    }
    
     
    /**
     * Reads the first string of a chain, stopping at a 0xFF separator if one is present.
     */
    public static final String readString(AbstractSession session, long stringId) {
        
        return readStringFrom(session, stringId, 44);
    }
    
    
    /**
     * Decodes writeStringChunk's format across the chain, starting at offset on the first page and
     * at 44 on each following one. Each page's used length is at 27 and the next page id at 37,
     * with 0 ending the chain. A 0xFF byte ends the current string. Byte 0x42 gives 'A', and 0xA0
     * 0xAC gives 0x20AC.
     */
    private static String readStringFrom(AbstractSession session, long stringId, int offset) {
        
        StringBuilder buf = new StringBuilder();
        while (stringId != 0L) {
        
            Page page = session.getPage(stringId);
            byte[] data = page.getData();
            int length = Page.readShort(data, 27);
            int end = 44 + length;
            for (int i = offset; i < end; ) {
             
                char c;
                int b1 = data[i++];
                if (b1 >= 0)
                    c = (char) (b1 - 1);
                else {
                    if (b1 == -1) 
                        return buf.toString();

                    // b1 < -64 marks a two-byte lead from 0x80 to 0xBF; otherwise the 0xC0 lead is
                    // followed by the full 16-bit char.
                    int b2 = data[i++] & 0xff;
                    if (b1 < -64) 
                        c = (char) ((b1 & 0x3f) << 8 | b2);
                    else {
                        int b3 = data[i++] & 0xff;
                        c = (char) (b2 << 8 | b3);
                    }
                }

                buf.append(c);
            }

            stringId = Page.readLong7(data, 37);
            offset = 44;
        }
        
        return buf.toString();
    }

    
    /**
     * Makes two passes over the chain. The first collects its pages and measures the encoded size,
     * starting from 1. The second writes each page's used bytes, so the count can be written ahead
     * of the content.
     */
    public static final void writeStringChain(Serializer serializer, AbstractSession session, long stringId) throws IOException {
    
        ArrayList<Page> pagelist = new ArrayList<Page>();
        
        int n = 1;
        byte[] data;
        while (stringId != 0L) {
            
            Page page = session.getPage(stringId);
            pagelist.add(page);
            data = page.getData();
            int length = Page.readShort(data, 27);
            n += Serializer.measureEncoded(data, 44, length);
            stringId = Page.readLong7(data, 37);
        }
        
        serializer.writeInt(n);
        for (Page page : pagelist) {
            byte[] pageData = page.getData();
            int length = Page.readShort(pageData, 27);
            serializer.writeEncoded(pageData, 44, length);
        }
    }
    
                
    /**
     * Fills one page starting at char i and returns the first char not written. A char is never
     * split across pages, so each page decodes on its own. A char below 0x7f is stored as c + 1,
     * so 'A' (0x41) becomes 0x42, 0x20AC becomes 0xA0 0xAC, and 0x4000 and up becomes 0xC0 hi lo.
     * The value -2 becomes byte 0xFF, the separator. i must not exceed value.length().
     */
    private static int writeStringChunk(byte[] data, StringWrapper value, int i) {
        
        int offset = 44;
        int len = value.length();
        int pagelen = data.length;
        while (i < len) {
            int c = value.charAt(i);
            if (c < 0x7f) {
                if (offset >= pagelen)
                    break;
                data[offset++]= (byte) (c + 1);
            }
            else if (c < 0x4000) {
                if (offset + 1 >= pagelen)
                    break;
                data[offset++] = (byte) (0x80 | c >>> 8);
                data[offset++] = (byte) c;
            }
            else {
                if (offset + 2 >= pagelen)
                    break;
                data[offset++] = (byte) 0xc0;
                data[offset++] = (byte) (c >>> 8);
                data[offset++] = (byte) c;
            }
            ++i;
        }
    
        // Stores the byte count at 27, where readers take each page's used length.
        Page.writeShort(data, 27, offset - 44);
        
        return i;
    }
    
    
    /**
     * Adds a whole page for chain data, of type 7, or type 1 for a temporary owner, and records it
     * in the page list. The list is grown first when the count at 71 has reached the length at 75.
     * Unlike addPageToList it leaves the allocation page alone, so slot allocation never lands on
     * a chain page.
     */
    private static Page allocateDataPage(AbstractSession session, long ownerId) {
    
        while (true) {
            Page ownerPage = session.getPage(ownerId);
            byte [] oa = ownerPage.getData();
            
            int index = Page.readInt(oa, 71);
            if (index < Page.readInt(oa, 75)) {
            
                int ownerPagetype = Page.getPageType(oa);
                boolean temporary = ownerPagetype == 1;
                int pagetype = temporary? 1: 7;
                
                Page page = session.newPage(ownerId, pagetype);
                Page.writeInt(ownerPage.getWritableData(), 71, index + 1);
                byte[] data = page.getWritableData();
                Page.writeInt(data, 33, index);
 
                setPageListEntry(session, ownerId, index, page.getPageId());
                
                return page;
            }
            
            growPageList(session, ownerId);
        }
    }
    
    
    public static final long storeString(AbstractSession session, long ownerId, String value) {
        
        return storeChars(session, ownerId, new StringWrapperSingle(value));
    }

    
    /**
     * Writes value as a chain of whole pages and returns the first page's id, which then names the
     * string. The loop runs at least once, so an empty string still gets one page with length 0.
     * Each new page's id is linked from the previous page at 37.
     */
    static long storeChars(AbstractSession session, long ownerId, StringWrapper value) {
        
        Page page;
        int i = 0;
        Page prevpage = null;
        long stringId = 0;
          
        do {
            
            page = allocateDataPage(session, ownerId);
            
            if (prevpage == null) 
                stringId = page.getPageId();
            else
                Page.writeLong7(prevpage.getWritableData(), 37, page.getPageId());
            
            byte[] data = page.getWritableData();
            i = writeStringChunk(data, value, i);
           
            prevpage = page;

        } while (i < value.length());
        
        assert stringId != 0;
        return stringId;
    }
    
    
    /**
     * Overwrites an existing chain in place, reusing its pages in order and appending new ones
     * once the chain runs out. The last written page's link is then cut to 0 and any remaining old
     * pages are freed, so a shorter value shrinks the chain.
     */
    public static final void updateString(AbstractSession session, long ownerId, long stringId, String value) {
    	
    	int i = 0;
    	Page prevpage = null;
        do {
            Page page;
        	if (stringId == 0) {
        		page = allocateDataPage(session, ownerId);
            	Page.writeLong7(prevpage.getWritableData(), 37, page.getPageId());
        	}
        	else
        		page = session.getPage(stringId);
        	
        	byte[] data = page.getWritableData();
        	// A new wrapper is made for each page; it only reads value.
        	i = writeStringChunk(data, new StringWrapperSingle(value), i);
           
        	stringId = Page.readLong7(data, 37);
        	prevpage = page;
        } while (i < value.length());
        
        Page.writeLong7(prevpage.getWritableData(), 37, 0L);
        if (stringId != 0)
            freeStringChain(session, ownerId, stringId);       
    }
    
    
    /**
     * Char source for writeStringChunk; charAt returns an int so that a combined value can yield
     * -2 as a separator.
     */
    static interface StringWrapper {
        
        public int length();
        public int charAt(int i);
    }
    
    
    private static final class StringWrapperSingle implements StringWrapper {
    	
    	private final String string;
    	
    	private StringWrapperSingle(String string) {
    		this.string = string;
    	}

		public int length() {
			return string.length();
		}

		public int charAt(int i) {
			return string.charAt(i);
		}
    }

    /**
     * The next link is read before each page is released; stringId must not be 0.
     */
    public static final void freeStringChain(AbstractSession session, long ownerId, long stringId) {
        
        do {
            Page page = session.getPage(stringId);
            byte[] data = page.getData();
            stringId = Page.readLong7(data, 37);
            releasePage(session, ownerId, page);
        } while (stringId != 0L);
    }
   
    
    /**
     * Writes all but a tail of at most maxTailLen bytes to whole pages, reusing the chain at
     * compressedBytesId, appending pages as needed and freeing leftover old pages. It returns the
     * unwritten tail length and the chain id, which is 0 when all the data fits in the tail.
     * Example with 4052 bytes per page, 5000 bytes of data and maxTailLen 100: the first page
     * takes 4052, 948 remain, and the second page takes them all, so the tail is 0.
     */
    public static final Pair<Integer, Long> storeBytes(AbstractSession session, long ownerId, long compressedBytesId, ByteBuffer data, int maxTailLen) {
        
        Page page;
        int dataLen = data.remaining();
        int i = 0;
        Page prevpage = null;
        long mainPartId = compressedBytesId;
        while (dataLen - i > maxTailLen) {
        
            if (compressedBytesId == 0) {
                page = allocateDataPage(session, ownerId);
                
                if (prevpage != null)
                    Page.writeLong7(prevpage.getWritableData(), 37, page.getPageId());
                else
                    mainPartId = page.getPageId();
            }
            else
                page = session.getPage(compressedBytesId);
        
            byte[] pageData = page.getWritableData();
            i = writeBufferChunk(pageData, data, i);
           
            compressedBytesId = Page.readLong7(pageData, 37);
            prevpage = page;
        }
        
        // Cuts the chain after the last written page; any leftover pages of a longer old chain are
        // then freed.
        if (prevpage != null)
        	Page.writeLong7(prevpage.getWritableData(), 37, 0L);
        
        if (compressedBytesId != 0)
            freeStringChain(session, ownerId, compressedBytesId);

        if (dataLen <= maxTailLen)
            mainPartId = 0L;
        
        return new Pair<Integer, Long>(dataLen - i, mainPartId);
    }
    
    
    /**
     * Copies from absolute buffer position i, up to the page's space after its 44-byte header,
     * records the count at 27 and returns the next position.
     */
    private static int writeBufferChunk(byte[] data, ByteBuffer buffer, int i) {
        
        int copyLen = Math.min(buffer.limit() - i, data.length - 44);
        
        buffer.position(i);
        buffer.get(data, 44, copyLen);
        Page.writeShort(data, 27, copyLen);
        
        return i + copyLen;
    }
    

    /**
     * Concatenates the chain's page contents and then tailLen bytes of tail into one buffer,
     * doubling or stretching it as needed, and wraps only the filled part.
     */
    public static final ByteBuffer readBytes(AbstractSession session, long compressedBytesId, byte[] tail, int tailLen) {
    
        byte[] buf = new byte[1024];
        int pos = 0;
        while (compressedBytesId != 0L) {
            
            Page page = session.getPage(compressedBytesId);
            byte[] data = page.getData();
            int length = Page.readShort(data, 27);
            if (length > buf.length - pos) {
                
                byte[] newbuf = new byte[Math.max(2 * buf.length, buf.length + length)];
                System.arraycopy(buf, 0, newbuf, 0, pos);
                buf = newbuf;
            }

            System.arraycopy(data, 44, buf, pos, length);
            
            compressedBytesId = Page.readLong7(data, 37);
            pos += length;
        }
        
        if (tailLen > buf.length - pos) {
            byte[] newbuf = new byte[pos + tailLen];
            System.arraycopy(buf, 0, newbuf, 0, pos);
            buf = newbuf;
        }
        System.arraycopy(tail, 0, buf, pos, tailLen);
        
        pos += tailLen;
        return ByteBuffer.wrap(buf, 0, pos);
    }


    /**
     * Returns the string after the index-th 0xFF separator in a chain, or null when there are
     * fewer separators, so readStringList can loop until null. The scan skips encoded chars by
     * their lead byte without decoding them.
     */
    public static String readStringAt(AbstractSession session, long stringId, int index) {
    
        if (index == 0)
            return readString(session, stringId);
    
        int i = 0;
        
        do {
            Page page = session.getPage(stringId);
            byte[] data = page.getData();
            
            int offset = 44;
            int end = offset + Page.readShort(data, 27);
            
            while (offset < end) {
                
                byte b1 = data[offset++];
                if (b1 < 0) {
                    if (b1 == -1) {
                        if (++i == index)
                            return readStringFrom(session, stringId, offset);
                    }
                    else if (b1 < -64)
                        ++offset;
                    else {
                        assert b1 == -64 : (int) b1;
                        offset += 2;
                    }
                }
            }
            
            stringId = Page.readLong7(data, 37);
        } while (stringId != 0L);
        
        return null;
    }


    /**
     * Stores one string, or two joined by a -2 separator that writeStringChunk turns into 0xFF; a
     * null first string counts as empty. Any other count throws error 2.
     */
    public static final long storeStrings(AbstractSession session, long ownerId, final String[] values) {
        
        StringWrapper wrapper;
        if (values.length == 1)
            wrapper = new StringWrapperSingle(values[0]);
        else if (values.length == 2) {

            wrapper = new StringWrapper() {
                
                private final int firstLength = values[0] == null? 0: values[0].length();
                
                public int length() {
                    return firstLength + 1 + values[1].length();
                }
    
                public int charAt(int i) {
                    
                    // Index firstLength is the separator position; later indices are shifted back
                    // past it into the second string.
                    if (i < firstLength)
                        return values[0].charAt(i);
                    else if (i == firstLength)
                        return -2;
                    else
                        return values[1].charAt(i  - (firstLength + 1));
                }
            };
        }
        else
            throw new MinetraException(2, "Unexpected string list length");
        
        return storeChars(session, ownerId, wrapper);
    }
    
    
    /**
     * Each readStringAt call rescans from the start of the chain, so reading n strings scans the
     * chain n times.
     */
    public static void readStringList(AbstractSession session, Serializer serializer, long pageid) throws IOException {
    
        List<String> list = new LinkedList<String>();
        int index = 0;
        while (true) { 
            String s = readStringAt(session, pageid, index);
            if (s == null)
                break;
            
            list.add(s);
            ++index;
        }
            
        serializer.writeStringList(list);
    }


    /**
     * Returns the count in the header at 71 plus one; valid only on an owner root node.
     */
    public final int getCount() {
    
        assert isRootPage();
        byte[] data = getPageData();
        return Page.readInt(data, 71) + 1;
    }

    
    /**
     * Page id plus slot, the same sum hashBucket uses; a node without a page hashes by its slot
     * alone.
     */
    @Override
    public int hashCode() {
        
        return ((page == null) ? 0 : (int) page.getPageId()) + slot;
    }
    
    
    public String describe() {
        
        return getClass().getName() + "(" + page.getPageId() + ", " + slot + ")";
    }

    
    @Override
    public String toString() {
        
        return describe();
    }

    
    /**
     * A cheap hash comparison comes first, then slot and page id must match. If either node has no
     * page, two nodes are equal only when they are the same object.
     */
    @Override
    public boolean equals(Object o) {
        
        if (o == null || hashCode() != o.hashCode() || !(o instanceof PersistentNode))
            return false;
        
        PersistentNode node = (PersistentNode) o;
        if (slot != node.slot) 
            return false;
        
        if (page == null || node.page == null) 
            return this == node;
            
        return (page.getPageId() == node.page.getPageId());
    }
    
    
    /**
     * Slot 0 of the owner's own page is the owner root.
     */
    private boolean isRootPage() {
        
        return slot == 0 && getPageId() == getOwnerId();
    }
    
    
    private static int readAuthority(byte[] data) {
        
        return Page.readShort(data, 34);
    }

    
    private int readAuthority() {
        
        byte[] data = getPageData();
        return readAuthority(data);
    }

    
    /**
     * User id 0 bypasses the check; otherwise only the owner stored at 36 may proceed, and anyone
     * else gets error 102.
     */
    private void checkOwnerAccess() {
        
        assert isRootPage();
        
        int current = getPageSession().getUserIdValue();
        if (current == 0)
            return;
        
        int userId = Page.readInt(getPageData(), 36);
        if (current == userId)
            return;
        
        throw new MinetraException(102);
    }
    
    
    /**
     * Accepts 0 or 4 to 7, with anything else raising error 3801, and replaces only the masked
     * nibble: setting the group to 5 on 0x446 gives 0x456.
     */
    private void setAuthorityBits(int value, int shift, int mask) {
        
        checkOwnerAccess();
        
        if (value != 0 && (value < 0x4 || value > 0x7))
            throw new MinetraException(3801, Integer.toString(value));
        
        int authority = readAuthority();
        authority &= ~mask;
        authority |= (value << shift) & mask;
        Page.writeShort(getWritableData(), 34, authority);
    }

    
    /**
     * Rebuilds the owner root node from the type byte at 33 so its permission list can be read;
     * unknown types throw error 2.
     */
    private static PersistentNode wrapPage(Page page) {
        
        int ownertype = Page.readByte(page.getData(), 33);
        switch (ownertype) {
        
            case 1:
                return Database.fromPage(page, 0);
            case 2:
                return Library.fromPage(page, 0);
            case 3:
                return Catalog.fromPage(page, 0);
            case 4:
                return StoredDocument.fromPage(page, 0);
            case 5:
                return SchemaDocument.fromPage(page, 0);
            case 6:
                return Blob.fromPage(page, 0);
            case 7:
                return NameBase.load(page, 0);
            case 8:
                return StringIndex.fromPage(page, 0);
            case 9:
                return CompressedBtreeIndex.fromPage(page, 0);
            default: 
                throw new MinetraException(2, "Unkown owner type " + ownertype);
        }
    }
    
    
    /**
     * Grants access when every bit of actionMask (4 read, 2 write, 1 execute) is present in one
     * matching source. The sources are checked in order: user 0 always; the other rights; the
     * owner rights for the stored owner; the group rights for a member of the stored group; and
     * last the extra permission list when bit 0x1000 is set. Example: authority 0x446 lets anyone
     * read but lets only the owner write.
     */
    private static boolean hasAccess(Page page, int actionMask) {
        
        AbstractSession session = page.getSession();
        int userId = session.getUserIdValue();
        if (userId == 0)
            return true;
        
        byte[] data = page.getData();
        int auth = readAuthority(data);
        if ((extractOtherBits(auth) & actionMask) == actionMask)
            return true;
        
        if ((extractOwnerBits(auth) & actionMask) == actionMask && userId == Page.readInt(data, 36))
            return true;
        
        if ((extractGroupBits(auth) & actionMask) == actionMask) {
            int groupId = Page.readInt(data, 40);
            if (groupId != 0 && session.isMemberOfGroup(groupId))
                return true;
        }
        
        if ((auth & 0x1000) != 0) {
        
            PersistentNode owner = wrapPage(page);
            SlotEntry entry = owner.getPermissionList();
            int access;
            
            while (entry != null) {
            
                int id = entry.getEntityId();
                if (entry.isUser() ? id == userId : session.isMemberOfGroup(id)) {
                    access = entry.getEntryValue();
                    if ((access & actionMask) == actionMask)
                        return true;
                }
                
                entry = entry.next();
            }
        }
        
        return false;
    }
    
    
    public static boolean canRead(Page page) {
        
        return hasAccess(page, 0x4);
    }
    
    
    public static boolean canWrite(Page page) {
        
        return hasAccess(page, 0x2);
    }
    
    
    private boolean checkAccess(int actionMask) {
        
        assert isRootPage();
        return hasAccess(page, actionMask);
    }    
    

    /**
     * Subclasses that keep an extra permission list override this and applyPermissions; the base
     * versions throw error 2.
     */
    public SlotEntry getPermissionList() {
        
        throw new MinetraException(2, getClass().getName() + " has no additional permissions");
    }


    /**
     * Returns null without calling the subclass when bit 0x1000 is clear.
     */
    public final SlotEntry findPermissionList() {
        
        int auth = readAuthority();
        if ((auth & 0x1000) == 0)
            return null;
        
        return getPermissionList();
    }
    
    
    public void applyPermissions(SlotEntry entry) {
        
        throw new MinetraException(2, getClass().getName() + " has no additional permissions");
    }
    
    
    /**
     * Sets bit 0x1000 for a non-null list and clears it for null, then lets the subclass store the
     * list. When the bit is already clear and entry is null, nothing is done.
     */
    public final void setPermissions(SlotEntry entry) {
    
        int auth = readAuthority();
        int newauth = (entry == null) ? auth & ~0x1000 : auth | 0x1000;
        if (newauth == auth) {
            if (entry == null)
                return;
        }
        else {
            byte[] data = getWritableData();
            Page.writeShort(data, 34, newauth);
        }
        
        applyPermissions(entry);
    }


    public void setOwnerAuthority(int authority) {
    
        setAuthorityBits(authority, 0, 0xf);
    }
    
    
    public void setGroupAuthority(int authority) {
    
        setAuthorityBits(authority, 4, 0xf0);
    }
    
    
    public void setOtherAuthority(int authority) {
    
        setAuthorityBits(authority, 8, 0xf00);
    }
    
    
    private static int extractOwnerBits(int authority) {
        
        return (authority & 0xf) >>> 0;
    }    
    

    public int getOwnerAuthority() {
        
        int authority = readAuthority();
        return extractOwnerBits(authority);
    }    
    

    private static int extractGroupBits(int authority) {
        
        return (authority & 0xf0) >>> 4;
    }    
    
    
    public int getGroupAuthority() {
        
        int authority = readAuthority();
        return extractGroupBits(authority);
    }    
    
    
    private static int extractOtherBits(int authority) {
        
        return (authority & 0xf00) >>> 8;
    }    
    
    
    public int getOtherAuthority() {
        
        int authority = readAuthority();
        return extractOtherBits(authority);
    }    
    
    
    /**
     * Only the owner or user 0 may change the group; null stores 0, which getGroup reports as no
     * group.
     */
    public void setGroup(MinetraGroupIf group) {
        
        checkOwnerAccess();
    
        int id = (group == null) ? 0 : ((UserGroup) group).getId();
        Page.writeInt(getWritableData(), 40, id);
    }
    

    public void setOwner(MinetraUserIf owner) {
     
        assert isRootPage();
        checkOwnerAccess();
    
        int id = ((AbstractUser) owner).getId();
        Page.writeInt(getWritableData(), 36, id);
    }
    

    public int getOwnerUserId() {
        
        assert isRootPage();
        return Page.readInt(getPageData(), 36);
    }
    
    
    public MinetraUserIf getOwner() {
        
        int id = getOwnerUserId();
        return getPageSession().getRootDatabase().getUserManager().getUser(id);
    }
    
    
    /**
     * A stored id of 0 means no group, so the group manager is not consulted.
     */
    public MinetraGroupIf getGroup() {
        
        assert isRootPage();
        int id = Page.readInt(getPageData(), 40);
        if (id == 0)
            return null;
        
        return getPageSession().getRootDatabase().getGroupManager().getGroup(id);
    }
    
    
    public boolean isExecutable() {
        
        return checkAccess(1);
    }
   

    public boolean isWritable() {
        
        return checkAccess(2);
    }


    public boolean isReadable() {
        
        return checkAccess(4);
    }
    
    
    /**
     * User 0 and the owner get the live map; everyone else gets a read-only view.
     */
    public Map<Object, Short> getAdditionalPermissions() {
        
        assert isRootPage();
        Map<Object, Short> perms = new PermissionsMap(this);
        
        int current = getPageSession().getUserIdValue();
        if (current == 0 || current == Page.readInt(getPageData(), 36))
            return perms;
        
        return Collections.unmodifiableMap(perms);
    }


    public Date getCreated() {
    
        assert isRootPage();
        return new Date(Page.readLong(getPageData(), 44));
    }
    
    
    public Date getLastModified() {
    
        assert isRootPage();
        return new Date(Page.readLong(getPageData(), 52));
    }
    
    
    /**
     * Stamps the modification time at 52; the assertion requires the stored checksum to still
     * match before the write.
     */
    public static final void touchModified(byte[] data) {
    
        assert Page.storedChecksum(data) == Page.checksumOf(data);
        long now = System.currentTimeMillis();
        Page.writeLong(data, 52, now);
    }


    /**
     * Passes the lock mode to the session for the owner page.
     */
    public void setLockMode(int mode) {
        
        getPageSession().hasPage(getOwnerId(), mode);
    }


    public Segment getSegmentNode() {
        
        return (page == null) ? null : page.getSegment();
    }
    
    
    public MinetraSegmentIf getSegment() {
        
        return getSegmentNode();
    }
    
    
    public abstract PersistentNode cloneFor(AbstractSession session);
    
    public abstract ChainedStage serializeValue(Serializer ser, ChainedStage stage) throws IOException;

    /**
     * Writes authority, owner name, group name, creation time and modification time;
     * deserializeMetadata reads them in this same order.
     */
    public final void serializeMetadata(Serializer serializer) throws IOException {
    
        assert isRootPage();
        
        byte[] data = getPageData();
        int authority = readAuthority(data);
        serializer.writeInt(authority);
    
        MinetraUserIf user = getOwner();
        String username = (user == null)? null: user.getName();
        serializer.writeString(username);
        
        MinetraGroupIf group = getGroup();
        String groupname = (group == null)? null: group.getName();
        serializer.writeString(groupname);
        
        long creation = Page.readLong(data, 44);
        serializer.writeLong(creation);
        
        long modification = Page.readLong(data, 52);
        serializer.writeLong(modification);
    }
    
    
    public void serializeExtra(Serializer ser) throws IOException {}
    
    
    public abstract DeserializeStack deserializeValue(Deserializer der, DeserializeStack stack) throws IOException;

    /**
     * Names are resolved against the local user and group managers: an unknown owner becomes the
     * current session's user, and an unknown group becomes 0. All fields are read first and then
     * written to the page together.
     */
    public final void deserializeMetadata(Deserializer deser) throws IOException {
    
        assert isRootPage(); 
        
        int authority = deser.readInt();
        
        String username = deser.readString();
        AbstractUser user = getPageSession().getRootDatabase().getUserManager().findUser(username);
        int userid = (user == null) ? getPageSession().getUserIdValue() : user.getId();
        
        String groupname = deser.readString();
        UserGroup group = getPageSession().getRootDatabase().getGroupManager().findGroup(groupname);
        int groupid = (group == null) ? 0 : group.getId();
        
        long creation = deser.readLong();
        long modification = deser.readLong();
        
        byte[] data = getWritableData();
        Page.writeShort(data, 34, authority);
        Page.writeInt  (data, 36, userid);
        Page.writeInt  (data, 40, groupid);
        Page.writeLong (data, 44, creation);
        Page.writeLong (data, 52, modification);
    }
    
    
    public void deserializeExtra(Deserializer deser) throws IOException {}
    
    
    /**
     * Prints a one-line label for an owner page by its type byte at 33; pages whose data type is
     * not 3, or whose type is unknown, print as not initialized.
     */
    public static void dumpPage(PrintWriter pw, Page page) {
    
        int datatype = page.getDataType();
        if (datatype != 3) {
            pw.print("<page not yet initialized>");
            return;
        }
        
        byte[] data = page.getData();
        int type = Page.readByte(data, 33);
        switch (type) {
        
            case 1: {
            
                Database db = Database.fromPage(page, 0);
                pw.print("Database ");
                pw.print(db.getName());
                break;
            }
            
            case 2: {
             
                Library lib = Library.fromPage(page, 0);
                pw.print("Library ");
                pw.print(lib.getFullPath());
                break;
            }
            
            case 3:
                Catalog catalog = Catalog.fromPage(page, 0);
                Library ownerLib = catalog.getOwnerLibrary();
                pw.print("Catalog of ");
                pw.print(ownerLib.getFullPath());
                break;
            
            case 4: {
                StoredDocument doc = StoredDocument.fromPage(page, 0);
                pw.print("Document ");
                pw.print(doc.getFullPath());
                break;
            }
            
            case 5: {
                SchemaDocument schemaDoc = SchemaDocument.fromPage(page, 0);
                pw.print(schemaDoc.isDtd()? "DTD ": "XML Schema ");
                pw.print(schemaDoc.getPublicId());
                break;
            }
            
            case 6: {
                Blob blob = Blob.fromPage(page, 0);
                pw.print("Blob ");
                pw.print(blob.getFullPath());
                break;
            }
            
            case 7: {
               
                NameBase namebase = NameBase.load(page, 0);
                AbstractNode parent = namebase.getContext();
                pw.print("Namebase of ");
                pw.print((parent == null)? "<null>": parent.getFullPath());
                break;
            }
    
            case 8: {
            
                StringIndex bti = StringIndex.fromPage(page, 0);
                dumpIndex(pw, bti.getContainingIndex());
                break;
            }
            
            case 9: {
            
                CompressedBtreeIndex cbti = CompressedBtreeIndex.fromPage(page, 0);
                dumpIndex(pw, cbti.getIndex());
                break;
            }
            
            case 10: {
            
                ExternalIndex elementInfo = ExternalIndex.wrap(page, 0);
                dumpIndex(pw, elementInfo.getContainingIndex());
                break;
            }
    
            default:
                pw.print("<page not yet initialized>");
                break;
        }
    }
    
    
    private static void dumpIndex(PrintWriter pw, PersistentIndex index) {
    
        AbstractNode context = index.getContext();
        pw.print("Index ");
        pw.print(index.getName());
        pw.print(" on ");
        pw.print((context == null)? "<null>": context.getFullPath());
    }
    
    
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {}
    
    
    /**
     * Marks node's oid in seen and queues the node the first time it is seen; an owner root also
     * marks its page-list nodes. The forward target of node's slot is marked on every call,
     * whether or not the oid was new.
     */
    public static final void collectObject(Set<Long> seen, Collection<PersistentNode> todo, PersistentNode node) {
    
        if (node != null) {
            long oid = node.getOid();
            if (seen.add(oid)) {
                todo.add(node);
                // the page list of an owner is reached from its root node
                if (node.isRootPage()) {
                    byte[] oa = node.getPage().getData();
                    int pllen = Page.readInt(oa, 75);
                    // A length of 1 means the list is the header entry alone, with no nodes to
                    // mark.
                    if (pllen > 1)
                        node.collectTree(seen, Page.readLong(oa, 79), pageListDepth(pllen), false);
                }
            }
            collectRefPage(seen, node.getPage(), node.getSlot());
        }
    }
    
    
    /**
     * Marks the target of a forward stub so that the moved value counts as reachable along with
     * its stub.
     */
    private static void collectRefPage(Set<Long> seen, Page page, int slot) {
    
        byte[] data = page.getData();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        
        int type = data[start];
        if (type <= -127) {
        
            long ps = toOid(page.getPageId(), slot);
            long refps = (data[start] == -128) ? ps + zigzagDecode(readVarLong(data, start + 1)) : getForwardId(page.getSession(), page.getOwnerId(), ps);
            seen.add(refps);
        }
    }
    
    
    /**
     * Marks a reference tree's node ids and their forward targets. At depth 1 the children are
     * elements, and the depth-0 calls do nothing with them.
     */
    private void collectChain(Set<Long> seen, long root, int depth) {
        
        if (depth > 0) {
        
            seen.add(root);
            collectRefPage(seen, loadPage(root), toSlot(root));
            
            for (int i = 0; i < 32; ++i) {
                long child = getChildRef(root, i);
                if (child != 0L)
                    collectChain(seen, child, depth - 1);
            }
        }
    }
    
        
    public final void collectTreeCapacity(Set<Long> seen, int capacity, long root) {
        
        if (capacity > 0) {
            int depth = treeDepth(capacity);
            collectChain(seen, root, depth);
        }
    }
    
    
    /**
     * Marks the owner's bookkeeping objects: the page-list nodes and, for the object map, its tree
     * nodes and every entry of every chain. At depth 0 the map's single chain is marked directly.
     */
    public final void collectUsedPages(Set<Long> seen) {
        
        assert isRootPage();
        
        byte[] data = getPageData();
        long pagelistRoot = Page.readLong(data, 79);
        if (pagelistRoot != 0L) {
            int pagelistLength = Page.readInt(data, 75);
            int pagelistDepth = pageListDepth(pagelistLength);         
            if (pagelistDepth > 0)
                collectTree(seen, pagelistRoot, pagelistDepth, false);
        }
        
        long objectMapRoot = Page.readLong(data, 95);
        if (objectMapRoot != 0L) {
            int objectMapLength = Page.readInt(data, 91);
            int objectMapDepth = hashDepth(objectMapLength);
            if (objectMapDepth > 0)
                collectTree(seen, objectMapRoot, objectMapDepth, true);
            else
                collectMapChain(seen, objectMapRoot);
        }
    }


    /**
     * A page-list node at depth 1 has page ids as children, not objects, so the walk stops after
     * marking it. Object-map nodes at depth 1 have chain heads as children, and those chains are
     * marked too.
     */
    private void collectTree(Set<Long> seen, long root, int depth, boolean isObjectMap) {
        
        seen.add(root);
        
        if (!isObjectMap && depth <= 1)
            return;
    
        Page rootpage = loadPage(root);
        byte[] data = rootpage.getData();
        int rootslot = toSlot(root);
        int start = slotStart(data, rootslot);
        
        for (int i = 0; i < 32; ++i) {
            long oid = Page.readLong(data, start + 8 * i);
            if (oid != 0L) {
                if (depth > 1)
                    collectTree(seen, oid, depth - 1, isObjectMap);
                else {
                    assert isObjectMap;
                    collectMapChain(seen, oid);
                }
            }
        }
    }
    
    
    /**
     * Follows next links at entry offset 16, marking every entry until a 0 link.
     */
    private void collectMapChain(Set<Long> seen, long entryId) {
        
        do {
            seen.add(entryId);
            Page entryPage = loadPage(entryId);
            byte[] ea = entryPage.getData();
            int entryslot = toSlot(entryId);
            int start = slotStart(ea, entryslot);
            entryId = Page.readLong(ea, start + 16);
        } while (entryId != 0L);
    }
    
    
    public void collectTodo(Set<Long> seen, Collection<PersistentNode> todo) {}
        
    
    /**
     * Returns the first non-empty slot whose oid is not in objects, or -1; zero-length slots are
     * skipped.
     */
    public static final int findUnseenSlot(Page page, Set<Long> objects) {
    
        long pageid = page.getPageId();
        byte[] data = page.getData();
        int nslots = Page.readShort(data, 27);
        
        for (int i = 0; i < nslots; ++i) {
            int start = slotStart(data, i);
            int end = slotStart(data, i + 1);
            if (end != start) {
                long oid = toOid(pageid, i);
                if (!objects.contains(oid)) 
                    return i;
            }
        }
        
        return -1;
    }

        
    /**
     * Hex dump of one slot's bytes, padding single-digit values with a leading 0.
     */
    public static final String toHex(byte[] data, int slot) {
            
        int start = slotStart(data, slot);
        int end = slotStart(data, slot + 1);
        StringBuilder buf = new StringBuilder();
        for (int i = start; i < end; ++i) {
            String s = Integer.toHexString(Page.readByte(data, i));
            if (s.length() == 1)
                buf.append('0');
            buf.append(s);
        }
        
        return buf.toString();
    }
}
