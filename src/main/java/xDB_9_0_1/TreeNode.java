package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * TreeNode contains first child, next sibling and previous sibling
 */
public abstract class TreeNode extends StoredNode {

    public TreeNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * Allocates a new record near the owner document's page and writes its two flag bytes. len
     * starts at 2 for the flags, and the two len++ steps make it 4. That leaves one byte for the
     * previous-sibling varlong, which is stored because bit 3 stays clear, and one byte for the
     * ordinal varlong that every field walk expects after the links.
     */
    public static NodeHandle create(StoredDocument owner, int type, int nodeType) {
        final AbstractSession session = owner.getPageSession();
        int len=2;
        @SuppressWarnings("unused")
        int offsetParentRef = len++;
        @SuppressWarnings("unused")
        int offsetNextSiblingRef = len;
        @SuppressWarnings("unused")
        int offsetPreviousSiblingRef = len;
        @SuppressWarnings("unused")
		int offsetCompressedContentMainPart = len++;
        @SuppressWarnings("unused")
		int offsetCompressedContentTail = len;

        // allocateSpace returns one value that pageOf and toSlot split into the page and the slot.
        // The slot directory entry at slotOffset then gives the record's start offset in that
        // page.
        long ps=allocateSpace(session,owner.getPageId(),len);
        
        Page page=pageOf(session,ps);
        int slot=toSlot(ps);
        
        byte data[]=page.getWritableData();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data, offset);
        // The byte is zeroed first because the next two lines OR bits into it rather than
        // assigning them.
        data[start]=0;
        // flags1: type in the top two bits, node type in the low six bits
        data[start]|=((type&3)<<6);
        // Both inputs are masked before shifting, so only 2 bits of type and 6 bits of nodeType
        // survive. Example: type 1 and nodeType 5 give (1<<6)|5 = 0x45.
        data[start]|=((nodeType&63)<<0);
        // flags2: no next sibling (bit 6), no first child (bit 4)
        data[start+1]=(1<<0)
            +(1<<1)
            +(1<<2)
            +(1<<6)
            +(1<<4)
                ;
        // The second flag byte is 87 (0x57). Bits 6 and 4 mark no next sibling and no first child.
        // Bits 3 and 5 stay clear, so the previous-sibling field is a stored varlong and neither
        // sibling uses the short form. Bit 7, the read-only flag, is clear.
        return new NodeHandle(page,slot);
    }

    /**
     * Looks up the page holding the owner id in this node's session and reads the document from
     * slot 0 of that page. The node's own record is not consulted.
     */
    public @Override
    StoredDocument getDocument() {
        final long id=getOwnerId();
        final Page page=getPageSession().getPage(id);
        return StoredDocument.fromPage(page, 0);
    }
    
    /**
     * Read-only is bit 7 (0x80) of the second flag byte, taken from the forwarded target when the
     * record has moved. Unlike the link readers, this method does not call flushSession first.
     */
    @Override
    public boolean getReadOnly() {
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        // The slot directory holds the record's start at offset and its end two bytes below it.
        // end is exclusive, as the content length end-fs in getContentLength shows.
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        // An empty or inverted byte range is rejected with error 104, whose message names the
        // class, page id and slot. Every accessor below repeats this check before reading any
        // field.
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        // The comparison is on signed bytes: (byte)0x81 is -127, so only the first-byte values
        // 0x80 and 0x81 take this branch. Every other first byte is read in place as flag byte 1.
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                // After the 0x80 marker comes a varlong that zigzagDecode turns into a signed
                // difference added to this node's oid. For example, oid 1000 with a decoded value
                // of 25 forwards to 1025.
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            // From here on, data, slot, start and end describe the target record, so all later
            // offsets are positions in the target's bytes. Relative link values are still based on
            // getOid() of this node.
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            // Byte 27 of a page holds its slot count, as getFreeSpace notes, so the forwarded slot
            // must index an existing directory entry.
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
        // Flag byte 2 sits right after flag byte 1 in the resolved record.
        int fs = start + 1; // flags 2
        return (data[fs]&128) != 0;
	}

    /**
     * Uses the same resolution as getReadOnly but goes through getWritableData, so the bit is
     * changed on the page that really holds the record.
     */
    @Override
    public void setReadOnly(boolean v) {
		Page slotpage=getPage();
		byte data[]=slotpage.getWritableData();

        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
        int fs = start + 1; // flags 2
        // Only bit 7 changes. The link and short-form bits that share this byte are kept as they
        // are.
        if(v) data[fs]|=(byte) 128;
        else data[fs]&=~(byte) 128;
	}
	
    // previous sibling: flag 8 means the directly preceding oid
    private StoredNode readPreviousSibling() {
        // flushSession is called before the record is located. The sibling, child and ordinal
        // readers all follow this order, but the content and read-only accessors do not.
        flushSession();
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
        long diff;
        // Bit 3 set means the previous sibling is the oid directly before this one, and no varlong
        // is stored for it.
        if((data[start+1]&8)!=0) { // shortform
            diff=-1;
        } else {
            int fs = start + 2; // after the two flag bytes
            assert fs < end;
            // The varlong directly after the two flag bytes is the previous-sibling field, because
            // it is the first optional field in the layout.
            long d = readVarLong(data, fs);
            // A stored 0 means there is no previous sibling. A real sibling never has difference 0
            // from its own node, which writePreviousSibling asserts.
            if(d==0) return null;
            diff=zigzagDecode(d);
        }
        // Example: for oid 1000, the short form gives 999, and a stored value decoding to -7 gives
        // 993. The base is this node's oid even when the bytes came from a forwarded slot.
        final long id=getOid()+diff; // relative offset
		Page idpage=loadPage(id);
        int idslot=toSlot(id);
        return StoredNode.load(idpage,idslot);
    }

    /**
     * Calls lockPage and then reads. peekPreviousSibling does the same read without that call and
     * is used by collectReachable.
     */
    @Override
    public StoredNode getPreviousSibling() {
        lockPage();
        return readPreviousSibling();
    }

    private StoredNode peekPreviousSibling() {
        return readPreviousSibling();
    }

    /**
     * Rewrites the previous-sibling field, switching between short form, a stored 0 for none, and
     * a zigzag varlong. The record grows or shrinks so later fields and content stay directly
     * behind it.
     */
    private void writePreviousSibling(StoredNode value) {
        Page slotpage=getPage();
		byte data[]=slotpage.getWritableData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        // oldlen is the byte length of the currently stored varlong and fo is its offset. Both
        // stay 0 when the field was in short form, meaning there are no old bytes to replace.
        int oldlen = 0;
        int fo = 0;
        if((data[start+1]&8)!=0) { // shortform
            // Clearing bit 3 makes the field a stored varlong. The code below either sets the bit
            // again or writes bytes at start+2.
            data[start+1]&=~8;
        } else {
            int fs = start + 2; // after the two flag bytes
            fo = fs;
            assert fo < end;
            oldlen = varLongLengthAt(data, fo);
        }
        long d;
        // null is stored as the value 0, which readPreviousSibling returns as no sibling.
        if(value==null) {
            d = 0;
        } else {
            final long diff=value.getOid()-getOid();
            assert diff!=0 : diff;
            // A difference of -1 needs no bytes: the flag is set again and any old varlong is cut
            // out, shrinking the record. If the field was already in short form, oldlen is 0 and
            // nothing is removed.
            if(diff==-1l) {
                data[start+1]|=8;
                if(oldlen!=0) removeBytes(data,slot, fo, oldlen);
                return;
            } // short form
            d=zigzagEncode(diff);
        }
        // When the field came from short form, fo is still 0. The varlong then goes at start+2
        // with oldlen 0, so its whole length is inserted.
        if(fo==0) { int fs = start + 2; // after the two flag bytes
            fo = fs;
        }
        // The field is resized in place. For example, replacing a 1-byte varlong with a 3-byte one
        // inserts 2 bytes at fo, while a shorter value removes the surplus; the next-sibling,
        // child, ordinal and content bytes shift along with it.
        int len = varLongSize(d);
        if(len<oldlen) removeBytes(data,slot, fo, oldlen-len);
        else if(len>oldlen) {
            // When insertBytes returns true, the record is found again from this node's page and
            // slot, following any forward, because the earlier start and data may no longer
            // describe it. fo is carried across as its distance from start.
            if(insertBytes(data,slot, fo, len-oldlen)) {
                int relative=fo-start;
                slotpage=getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset=slotOffset(data, slot);
                start=Page.readShort(data,offset);
                end=Page.readShort(data,offset-2);
                if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
                if(data[start]<=(byte) 0x81) { // forwarded record
                    final long refps;
                    if(data[start]==(byte) 0x80) { // forward as relative oid offset
                        long oidOffsetInPages=readVarLong(data,start+1);
                        refps=getOid()+zigzagDecode(oidOffsetInPages);
                    } else { // forward record
                        refps = getForwardOid();
                    }
                    slotpage=loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset=slotOffset(data, slot);
                    start=Page.readShort(data,offset);
                    end=Page.readShort(data,offset-2);
                    assert end>start;
                }
                // For example, a field 2 bytes past the old start ends up 2 bytes past the new
                // start.
                fo=start+relative;
            }
        }
        // The varlong is written only after the field has exactly varLongSize(d) bytes, so it
        // never overwrites the next field.
        writeVarLong(data,fo,d);
    }

    /**
     * Calls unlockPage before writing. The next-sibling, first-child and ordinal setters use the
     * same pairing.
     */
    @Override
    public void setPreviousSibling(StoredNode value) {
        unlockPage();
        writePreviousSibling(value);
    }

    // next sibling: flag 0x40 means none, flag 0x20 means the directly following oid
    private StoredNode readNextSibling() {
        flushSession();
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
        // Bit 6 means no next sibling. It is checked before the short-form bit 5, so it takes
        // priority when both are set.
        if((data[start+1]&(1<<6))!=0) return null;
        long diff;
        // Bit 5 means the next sibling is the oid right after this one; for example, 1000 gives
        // 1001.
        if((data[start+1]&(1<<5))!=0) { // shortform
            diff=+1;
        } else {
            int fs = start + 2; // after the two flag bytes
            // The next-sibling varlong follows the previous-sibling varlong when that one is
            // stored (bit 3 clear), so its length is skipped first.
            if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
            assert fs < end;
            // Unlike the previous-sibling field, no stored value here means none; absence is
            // expressed only by bit 6.
            long d=readVarLong(data,fs);
            diff=zigzagDecode(d);
        }
        final long id=getOid()+diff; // relative offset
		Page idpage=loadPage(id);
        int idslot=toSlot(id);
        return StoredNode.load(idpage,idslot);
    }

    @Override
    public StoredNode getNextSibling() {
        lockPage();
        return readNextSibling();
    }

    private StoredNode peekNextSibling() {
        return readNextSibling();
    }
    
    /**
     * Mirrors writePreviousSibling, but it marks no sibling with bit 6 and the adjacent oid (+1)
     * with bit 5, so no varlong is stored in either case.
     */
    private void writeNextSibling(StoredNode value) {
        Page slotpage=getPage();
		byte data[]=slotpage.getWritableData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int oldlen = 0;
        int fo = 0;
        // Leaving the end state or the short form just clears that flag, with oldlen and fo left
        // at 0 so that any needed varlong is inserted fresh.
        if((data[start+1]&(1<<6))!=0) { // end flag
            data[start+1]&=~(1<<6);
        } else if((data[start+1]&(1<<5))!=0) { // shortform flag
            data[start+1]&=~(1<<5);
        } else {
            int fs = start + 2; // after the two flag bytes
            if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = varLongLengthAt(data, fo);
        }
        if(value==null) {
            // null sets the end flag and removes the old varlong, if any. No 0 value is ever
            // stored for the next sibling.
            data[(1+start)]|=(1<<6); // end flag
            if(oldlen!=0) removeBytes(data,slot, fo, oldlen);
            return;
        }
        final long diff=value.getOid()-getOid();
        assert diff!=0 : diff;
        // A difference of +1 is stored as the short form, which takes no bytes.
        if(diff==1l) {
            data[(1+start)]|=(1<<5); // short form flag next sibling
            if(oldlen!=0) removeBytes(data,slot, fo, oldlen);
            return;
        } // short form
        final long d=zigzagEncode(diff);
        // The insert position skips the previous-sibling varlong when one is stored, keeping the
        // order prev, next, child, ordinal.
        if(fo==0) { int fs = start + 2; // after the two flag bytes
            if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
            fo = fs;
        }
        // The resize and relocation steps match writePreviousSibling.
        int len = varLongSize(d);
        if(len<oldlen) removeBytes(data,slot, fo, oldlen-len);
        else if(len>oldlen) {
            if(insertBytes(data,slot, fo, len-oldlen)) {
                int relative=fo-start;
                slotpage=getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset=slotOffset(data, slot);
                start=Page.readShort(data,offset);
                end=Page.readShort(data,offset-2);
                if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
                if(data[start]<=(byte) 0x81) { // forwarded record
                    final long refps;
                    if(data[start]==(byte) 0x80) { // forward as relative oid offset
                        long oidOffsetInPages=readVarLong(data,start+1);
                        refps=getOid()+zigzagDecode(oidOffsetInPages);
                    } else { // forward record
                        refps = getForwardOid();
                    }
                    slotpage=loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset=slotOffset(data, slot);
                    start=Page.readShort(data,offset);
                    end=Page.readShort(data,offset-2);
                    assert end>start;
                }
                fo=start+relative;
            }
        }
        writeVarLong(data,fo,d);
    }

    @Override
    public void setNextSibling(StoredNode value) {
        unlockPage();
        writeNextSibling(value);
    }

    // first child: flag 0x10 means none
    private StoredNode readFirstChild() {
        flushSession();
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
        // Bit 4 means no first child.
        if((data[start+1]&(1<<4))!=0) return null;
        int fs = start + 2; // after the two flag bytes
        if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
        // The next-sibling varlong is present only when neither the end flag nor the short-form
        // flag is set.
        if ((data[start+1]&(1<<6))==0&&(data[start+1]&(1<<5))==0) fs += varLongLengthAt(data, fs);
        assert fs < end;
        // Example: with flag byte 2 equal to 0x00, the stored fields are prev, next, first child
        // and ordinal in that order, so the first child is the third varlong after the flags.
        long d=readVarLong(data,fs);
        final long diff=zigzagDecode(d);
        final long id=getOid()+diff; // relative offset
		Page idpage=loadPage(id);
        int idslot=toSlot(id);
        return StoredNode.load(idpage,idslot);
    }

    @Override
    public StoredNode getFirstChild() {
        lockPage();
        return readFirstChild();
    }

    private StoredNode peekFirstChild() {
        return readFirstChild();
    }
    
    /**
     * Writes the first-child link. null sets bit 4, and any other value is stored as a zigzag
     * varlong after the stored sibling fields.
     */
    private void writeFirstChild(StoredNode value) {
        Page slotpage=getPage();
		byte data[]=slotpage.getWritableData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int oldlen = 0;
        int fo = 0;
        // Leaving the no-child state clears bit 4 with oldlen and fo at 0, so the varlong is
        // inserted fresh.
        if((data[start+1]&(1<<4))!=0) { // no first child flag
            data[start+1]&=~(1<<4);
        } else {
            int fs = start + 2; // after the two flag bytes
            if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
            if ((data[start + 1] & (1 << 6)) == 0 && (data[start + 1] & (1 << 5)) == 0) fs += varLongLengthAt(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = varLongLengthAt(data, fo);
        }
        // null sets bit 4 again and removes any stored varlong.
        if(value==null) {
            data[(1+start)]|=(1<<4); // no first child flag
            if(oldlen!=0) removeBytes(data,slot, fo, oldlen);
            return;
        }
        // There is no short form for the first child, so every non-null value is stored as a
        // zigzag varlong, even the adjacent oid.
        final long diff=value.getOid()-getOid();
        assert diff!=0 : diff;
        final long d=zigzagEncode(diff);
        // The insert position is the one readFirstChild reads from: after prev if stored, then
        // after next if stored.
        if(fo==0) { int fs = start + 2; // after the two flag bytes
            if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
            if ((data[start + 1] & (1 << 6)) == 0 && (data[start + 1] & (1 << 5)) == 0) fs += varLongLengthAt(data, fs);
            fo = fs;
        }
        int len = varLongSize(d);
        if(len<oldlen) removeBytes(data,slot, fo, oldlen-len);
        else if(len>oldlen) {
            if(insertBytes(data,slot, fo, len-oldlen)) {
                int relative=fo-start;
                slotpage=getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset=slotOffset(data, slot);
                start=Page.readShort(data,offset);
                end=Page.readShort(data,offset-2);
                if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
                if(data[start]<=(byte) 0x81) { // forwarded record
                    final long refps;
                    if(data[start]==(byte) 0x80) { // forward as relative oid offset
                        long oidOffsetInPages=readVarLong(data,start+1);
                        refps=getOid()+zigzagDecode(oidOffsetInPages);
                    } else { // forward record
                        refps = getForwardOid();
                    }
                    slotpage=loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset=slotOffset(data, slot);
                    start=Page.readShort(data,offset);
                    end=Page.readShort(data,offset-2);
                    assert end>start;
                }
                fo=start+relative;
            }
        }
        writeVarLong(data,fo,d);
    }

    @Override
    public void setFirstChild(StoredNode value) {
        unlockPage();
        writeFirstChild(value);
    }

    // ordinal: varlong after the sibling and child references
    private long readOrdinal() {
        // The ordinal follows whichever links are stored and is always present.
        flushSession();
		Page slotpage=getPage();
		byte data[]=slotpage.getData();

        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int fs = start + 2; // after the two flag bytes
        if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<6))==0&&(data[start+1]&(1<<5))==0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<4))==0) fs += varLongLengthAt(data, fs);
        assert fs < end;
        // The ordinal is a plain varlong: there is no zigzag step and no oid base, unlike the link
        // fields.
        return readVarLong(data, fs);
    }

    /**
     * Calls lockPage before reading, like the link getters.
     */
    public long getOrdinal() {
        lockPage();
        return readOrdinal();
    }

    /**
     * The ordinal's position depends only on the flags, which this method never changes. The field
     * is therefore always replaced where it lies, with no flag update.
     */
    private void writeOrdinal(long value) {
        Page slotpage=getPage();
		byte data[]=slotpage.getWritableData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int oldlen = 0;
        int fo = 0;
        int fs = start + 2; // after the two flag bytes
        if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
        if ((data[start + 1] & (1 << 6)) == 0 && (data[start + 1] & (1 << 5)) == 0) fs += varLongLengthAt(data, fs);
        if ((data[start + 1] & (1 << 4)) == 0) fs += varLongLengthAt(data, fs);
        fo = fs;
        assert fo < end;
        oldlen = varLongLengthAt(data, fo);
        // Example: replacing a 1-byte ordinal with a 2-byte one inserts one byte before the
        // content, which moves right by one.
        int len = varLongSize(value);
        if(len<oldlen) removeBytes(data,slot, fo, oldlen-len);
        else if(len>oldlen) {
            if(insertBytes(data,slot, fo, len-oldlen)) {
                int relative=fo-start;
                slotpage=getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset=slotOffset(data, slot);
                start=Page.readShort(data,offset);
                end=Page.readShort(data,offset-2);
                if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
                if(data[start]<=(byte) 0x81) { // forwarded record
                    final long refps;
                    if(data[start]==(byte) 0x80) { // forward as relative oid offset
                        long oidOffsetInPages=readVarLong(data,start+1);
                        refps=getOid()+zigzagDecode(oidOffsetInPages);
                    } else { // forward record
                        refps = getForwardOid();
                    }
                    slotpage=loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset=slotOffset(data, slot);
                    start=Page.readShort(data,offset);
                    end=Page.readShort(data,offset-2);
                    assert end>start;
                }
                fo=start+relative;
            }
        }
        writeVarLong(data,fo,value);
    }

    /**
     * Calls unlockPage before writing, like the link setters.
     */
    public void setOrdinal(long value) {
        unlockPage();
        writeOrdinal(value);
    }

    /**
     * Returns the number of content bytes without calling lockPage or flushSession.
     */
    public int getContentLength() {
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int fs = start + 2; // after the two flag bytes
        if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<6))==0&&(data[start+1]&(1<<5))==0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<4))==0) fs += varLongLengthAt(data, fs);
        fs += varLongLengthAt(data, fs);
        // Content is everything between the ordinal and the record end. Example: start 100 and
        // flags 0x57 with one-byte prev and ordinal varlongs put the content at 104, so end 110
        // gives 6.
        return end-fs;
    }

    /**
     * Measures the page that really holds the record, which is the forward target when the record
     * has moved.
     */
    public int getFreeSpace() {
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int nslots=Page.readShort(data, 27); // slot count of the page
        int endoffset=slotOffset(data, nslots);
        int freespace=Page.readShort(data,endoffset);
        // The short stored at the directory position just past the last slot is subtracted from
        // that position. For example, endoffset 4000 and a stored value of 3600 give 400.
        return endoffset-freespace;
    }
    
    /**
     * Copies up to length content bytes, starting srcPos bytes into the content, and returns how
     * many were copied.
     */
    public int readContent(int srcPos,byte[] dest,int destPos,int length) {
        final int copylen;
		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
        int fs = start + 2; // after the two flag bytes
        if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<6))==0&&(data[start+1]&(1<<5))==0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<4))==0) fs += varLongLengthAt(data, fs);
        fs += varLongLengthAt(data, fs);
        assert fs <= end;
        int copystart=fs+srcPos;
        // copylen is the smaller of the bytes left from srcPos to the record end and the requested
        // length. For example, 10 content bytes, srcPos 4 and length 100 copy 6.
        copylen=Math.min(end-copystart,length);
        // If srcPos is past the content end, copylen is negative and System.arraycopy throws
        // IndexOutOfBoundsException.
        System.arraycopy(data, (fs + srcPos), dest, destPos, copylen);
        return copylen;
    }
    
    /**
     * Replaces the whole content with len bytes from src, starting at srcPos.
     */
    public void writeContent(byte[] src, int srcPos,int len) {
        Page slotpage=getPage();
		byte data[]=slotpage.getWritableData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert end>start;
        }
        int fs = start + 2; // after the two flag bytes
        if ((data[start + 1] & 8) == 0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<6))==0&&(data[start+1]&(1<<5))==0) fs += varLongLengthAt(data, fs);
        if ((data[start+1]&(1<<4))==0) fs += varLongLengthAt(data, fs);
        fs += varLongLengthAt(data, fs);
        int oldlen=end-fs;
        // Because content runs to the record end, resizing it changes the record length. For
        // example, 6 old bytes and len 9 insert 3 bytes, and len 0 removes all content.
        if(len<oldlen) removeBytes(data,slot, fs, oldlen-len);
        else if(len>oldlen) {
            if(insertBytes(data,slot, fs, len-oldlen)) {
                int relative=fs-start;
                slotpage=getPage();
                data = slotpage.getWritableData();
                slot = getSlot();
                offset=slotOffset(data, slot);
                start=Page.readShort(data,offset);
                end=Page.readShort(data,offset-2);
                if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
                if(data[start]<=(byte) 0x81) { // forwarded record
                    final long refps;
                    if(data[start]==(byte) 0x80) { // forward as relative oid offset
                        long oidOffsetInPages=readVarLong(data,start+1);
                        refps=getOid()+zigzagDecode(oidOffsetInPages);
                    } else { // forward record
                        refps = getForwardOid();
                    }
                    slotpage=loadPage(refps);
                    data = slotpage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset=slotOffset(data, slot);
                    start=Page.readShort(data,offset);
                    end=Page.readShort(data,offset-2);
                    assert end>start;
                }
                fs=start+relative;
            }
        }
        // The copy happens after the resize, so exactly len bytes fill the content area.
        System.arraycopy(src, srcPos, data, fs, len);
    }
    
    @Override
    public NodeHandle cloneFor(AbstractSession session) {
        final Page origPage = getPage();
        // prepareClone is called on the original page before the other session fetches the same
        // page id. The new handle points at that session's page and the same slot.
        origPage.prepareClone();
        final Page clonePage =session.getPage(origPage.getPageId());
        return new NodeHandle(clonePage, getSlot());
    }

 	/**
 	 * Writes the two flag bytes with next-sibling and first-child links marked absent and the
 	 * previous sibling marked as a stored field, then hands off to serializeExtra. The link and
 	 * ordinal bytes themselves are not written.
 	 */
 	public @Override ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
 		Page slotpage=getPage();
		byte data[]=slotpage.getData();
        int slot=getSlot();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        int end=Page.readShort(data,offset-2);
        if(end<=start) throw new MinetraException(104,getClass().getName()+"("+getPageId()+", "+getSlot()+")");
        if(data[start]<=(byte) 0x81) { // forwarded record
            final long refps;
            if(data[start]==(byte) 0x80) { // forward as relative oid offset
                long oidOffsetInPages=readVarLong(data,start+1);
                refps=getOid()+zigzagDecode(oidOffsetInPages);
            } else { // forward record
                refps = getForwardOid();
            }
            slotpage=loadPage(refps);
            data = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset=slotOffset(data, slot);
            start=Page.readShort(data,offset);
            end=Page.readShort(data,offset-2);
            assert (end>start);
        }
		// the written flags drop next sibling and first child
		int fs = start;
		// Flag byte 1, holding the type and node type, is written unchanged.
		int value = data[fs];
		
		serializer.writeByte((byte) value);
        fs++;
        value = data[fs];
		
		
        value |= (1 << 6); /* no next sibling */
        value &= ~(1 << 5); /* no next sibling short form */
        
        value |= (1 << 4); /* no first child */
        value &= ~(1 << 3); /* no previous sibling short form */
        
        // Example: a stored flag byte 0x28 (short-form next and previous) is written as 0x50. Bits
        // 6 and 4 are set and bits 5 and 3 cleared, so the reader expects one previous-sibling
        // varlong and no next or child field.
        serializer.writeByte((byte) value);
        fs++;
		
        // This walk tests the original flags at start+1, not the rewritten value, because it must
        // step over what is actually stored.
        if ((data[start + 1] & 8) == 0) { // PRV included
			long d = readVarLong(data,fs);
			fs += varLongSize(d);
        }
        if ((data[start+1]&(1<<6))==0&&(data[start+1]&(1<<5))==0) {  // NXT included
			long d = readVarLong(data,fs);
			fs += varLongSize(d);
        }
        if ((data[start+1]&(1<<4))==0) { // first child included
        	long d = readVarLong(data,fs);
			fs += varLongSize(d);
        }
        // After the three optional links, fs must still be inside the record at the ordinal.
        assert fs < end;
		int len = varLongLengthAt(data, fs);
		fs += len;
 		// serializeExtra writes whatever a subclass adds after the flags.
 		serializeExtra(serializer);
        return stack;
	}
 	
 	/**
 	 * Rebuilds a record from the two flag bytes written by serializeValue and sizes it from those
 	 * flags.
 	 */
 	public @Override DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
 		final int numflags = 2;
 		byte[] flags = new byte[numflags];
 		for (int i = 0; i < numflags; i++) {
			flags[i] = deserializer.readByte();
		}
 		final AbstractSession session = deserializer.getSession();
 		int len=2;
 		if ((flags[1] & (1<<3)) == 0) len++;
 		if ((flags[1] & (1<<6))==0&&(flags[1] & (1<<5))==0) len++;
 		if ((flags[1] & (1<<4)) == 0) len++;
 		// The size is two flag bytes plus one byte for each stored link and one for the ordinal.
 		// Flags as written by serializeValue give 2+1+1 = 4, the same size create allocates.
 		len++;
 		final PersistentNode owner=deserializer.getOwner();
 		// Space is allocated relative to the deserializer owner's page, and only the two flag
 		// bytes are written here.
 		long ps=allocateSpace(session,owner.getPageId(),len);
 		Page page=pageOf(session,ps);
 		int slot=toSlot(ps);
 		byte data[]=page.getWritableData();
        int offset=slotOffset(data, slot);
        int start=Page.readShort(data,offset);
        for (int i = 0; i < numflags; i++) {
			data[start+i] = flags[i];
		}
    	// The new page and slot are passed to reposition before deserializeExtra is called.
    	reposition(page, slot);
        deserializeExtra(deserializer);
 		return stack;
 	}
 	
 	/**
 	 * Adds this node's previous sibling, next sibling and first child to the reachability walk.
 	 */
 	@Override
 	public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
 		StoredNode object;
		// The peek readers are used so that the walk does not call lockPage. Each may return null
		// when the link is absent.
		object = peekPreviousSibling();
		collectObject(seen, todo, object);
		object = peekNextSibling();
		collectObject(seen, todo, object);
		object = peekFirstChild();
		collectObject(seen, todo, object);
		// collectTodo runs once, after all three neighbours have been offered to collectObject.
		collectTodo(seen, todo);
 	}

}
