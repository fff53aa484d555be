/*
 * Keeps a two-link record in a page slot: a flag byte, then a varlong link to a PageRef that is
 * left out when flag bit 0x40 is set, then a varlong link to a StoredNode where 0 means no node.
 * Links are stored as encoded differences from this slot's own oid. Every reader and writer first
 * finds the slot through the page's offset table and follows a forwarding stub when the flag byte
 * is -128 or -127. The getters lock the page and the setters unlock it before delegating.
 * serializeValue and deserializeValue stream the same fields through chained continuation stages.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public abstract class PageLinkSlot extends TreeElement<StoredNode>
{
    public PageLinkSlot(Page page, int slot)
    {
        super(page, slot);
    }

    public static PageRef of(Page page, int slot)
    {
        return new PageRef(page, slot);
    }
    
    public static PageRef ofTyped(Page page, int slot, int type)
    {
        return new PageRef(page, slot);
    }

    /**
     * Reserves a two-byte record through allocateSpace, placed using the owner's page id, and
     * returns a PageRef to its slot.
     */
    public static PageRef allocate(LibraryNode owner)
    {
        AbstractSession session = owner.getPageSession();
        int len = 1;
        int offsetNext = len;
        int offsetBranch = len;
        len += 1;
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        // The flag byte ends as 0x7f. Because bit 0x40 is set, loadForward returns null for a
        // fresh slot.
        data[start] = (byte)0x3f;
        data[start] |= 0x40;
        return new PageRef(page, slot);
    }
    
    /**
     * Flushes the session first, then decodes the next link. Returns null when flag bit 0x40 is
     * set.
     */
    private PageRef loadForward()
    {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        // The slot's end comes from the offset-table entry two bytes before its start entry, so a
        // slot with no bytes raises error 104.
        int end = Page.readShort(data, offset - 2);
        if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // A flag byte of -128 or -127 marks a forwarding stub. With -128 a varlong difference from
        // this oid follows; with -127 getForwardOid is used. The real record is then read from the
        // page and slot of that oid.
        if(data[start] <= -127)
        {
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refps);
            data = slotPage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        if((data[start] & 0x40) != 0)
            return null;
        // The next link begins right after the flag byte.
        int fs = start; ++fs;
        assert fs < end;
        long delta = readVarLong(data, fs);
        long diff = zigzagDecode(delta);
        // For example, with getOid 1000 and a decoded difference of -2 the link resolves to oid
        // 998, which loadPage and toSlot split into a page and a slot.
        long id = getOid() + diff;
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return PageRef.of(idpage, idslot);
    }

    /**
     * Calls lockPage before decoding. readNext below skips that call, and collectReachable uses
     * it.
     */
    public PageRef getNext()
    {
        lockPage();
        return loadForward();
    }

    private PageRef readNext()
    {
        return loadForward();
    }
    
    /**
     * Rewrites the next link in place and resizes its varlong to the new encoded length. A null
     * value sets bit 0x40 and removes the old bytes.
     */
    private void writeRef(PageRef value)
    {
        Page slotPage = getPage();
        // Resolves the slot and forwarding exactly as loadForward does, but on writable data.
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refps);
            data = slotPage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        // A set bit 0x40 means no link bytes exist yet, so oldlen stays 0 and the bit is cleared.
        // The null branch below sets it again.
        if((data[start] & 0x40) != 0)
        {
            data[start] &= ~0x40;
        }
        else
        {
            int fs = start; ++fs;
            fo = fs;
            assert fo < end;
            oldlen = varLongLengthAt(data, fo);
        }
        
        if(value == null)
        {
            int fs = start;
            data[fs] |= 0x40;
            if(oldlen != 0) removeBytes(data, slot, fo, oldlen); 
            return;
        }
        
        long diff = value.getOid() - getOid();
        // The assertion rules out a link from the slot to its own oid.
        assert diff != 0L : diff;
        long encoded = zigzagEncode(diff);
        if(fo == 0)
        {
            int fs = start; ++fs;
            fo = fs;
        }
        // Only the change in length is moved. A one-byte old value replaced by a three-byte one
        // inserts two bytes at fo, and the reverse removes two.
        int len = varLongSize(encoded);
        if(len < oldlen)
        {
            removeBytes(data, slot, fo, oldlen - len);
        }
        else if(len > oldlen)
        {
            // A true result from insertBytes is treated as the record having moved. The slot is
            // resolved again from scratch, and fo is restored at the same distance from the new
            // start.
            if(insertBytes(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if(data[start] <= -127)
                {
                    long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotPage = loadPage(refps);
                    data = slotPage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }
    
    /**
     * Calls unlockPage, then writes. The cast means value must be a PageRef or null.
     */
    public void setNext(TreeElement<StoredNode> value)
    {
        unlockPage();
        writeRef((PageRef) value);
    }
    
    private void storeRef(PageRef value)
    {
        writeRef(value);
    }

    /**
     * Decodes the node link. It follows the flag byte and, when bit 0x40 is clear, also the next
     * link's varlong.
     */
    private StoredNode loadTarget()
    {
        flushSession();
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refps);
            data = slotPage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start; ++fs;
        if((data[start] & 0x40) == 0) fs += varLongLengthAt(data, fs);
        assert fs < end;
        long delta = readVarLong(data, fs);
        // A stored 0 is the null marker, so nothing is loaded.
        if(delta == 0L) return null;
        long diff = zigzagDecode(delta);
        long id = getOid() + diff;
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return StoredNode.load(idpage, idslot);
    }
    
    public StoredNode getValue()
    {
        lockPage();
        return loadTarget();
    }
    
    private StoredNode readTarget()
    {
        return loadTarget();
    }
    
    /**
     * Finds the node link the same way loadTarget does and resizes it in place. Unlike the next
     * link, this field is always present, so oldlen is its current length and null is written as 0
     * rather than removed.
     */
    private void writeTarget(StoredNode value)
    {
        Page slotPage = getPage();
        byte[] data = slotPage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refps);
            data = slotPage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int oldlen = 0;
        int fo = 0;
        {
            int fs = start; ++fs;
            if((data[start] & 0x40) == 0) fs += varLongLengthAt(data, fs);
            fo = fs;
            assert fo < end;
            oldlen = varLongLengthAt(data, fo);
        }
        
        long encoded;
        if(value == null)
        {
            encoded = 0L;
        }
        else
        {
            long diff = value.getOid() - getOid();
            // Rejects a link from the slot to its own oid.
            assert diff != 0L : diff;
            encoded = zigzagEncode(diff);
        }
        int len = varLongSize(encoded);
        if(len < oldlen)
        {
            removeBytes(data, slot, fo, oldlen - len);
        }
        else if(len > oldlen)
        {
            // Handles relocation the same way as writeRef.
            if(insertBytes(data, slot, fo, len - oldlen))
            {
                int relative = fo - start;
                slotPage = getPage();
                data = slotPage.getWritableData();
                slot = getSlot();
                offset = slotOffset(data, slot);
                start = Page.readShort(data, offset);
                end = Page.readShort(data, offset - 2);
                if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
                if(data[start] <= -127)
                {
                    long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
                    slotPage = loadPage(refps);
                    data = slotPage.getWritableData();
                    slot = toSlot(refps);
                    assert slot < Page.readShort(data, 27) : slot;
                    offset = slotOffset(data, slot);
                    start = Page.readShort(data, offset);
                    end = Page.readShort(data, offset - 2);
                    assert end > start;
                }
                fo = start + relative;
            }
        }
        writeVarLong(data, fo, encoded);
    }
    
    public void setTarget(StoredNode value)
    {
        unlockPage();
        writeTarget(value);
    }
    
    private void storeTarget(StoredNode value)
    {
        writeTarget(value);
    }
    
    /**
     * Prepares the original page for cloning, then fetches the page with the same id from the
     * given session. The slot number is reused unchanged.
     */
    @Override
    public PageRef cloneFor(AbstractSession session)
    {
        Page origPage = getPage();
        origPage.prepareClone();
        Page clonePage = session.getPage(origPage.getPageId());
        return new PageRef(clonePage, getSlot());
    }

    /**
     * Reads the node link at freeSpace and moves past it. It then pushes a stage for that node
     * with the branch stage beneath it.
     */
    private class SerializerContinuationNext extends SlotSerializeContinuation
    {
        public SerializerContinuationNext(Page page, int start, int end, int fs, ChainedStage next)
        {
            super(page, start, end, fs, next);
        }

        @Override
        public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException
        {
            byte[] data = page.getData();
            long delta = readCompressedLong(data, freeSpace);
            freeSpace += lengthOf(delta);
            StoredNode value;
            // A 0 decodes to no node, matching loadTarget.
            if(delta == 0L)
            {
                value = null;
            }
            else
            {
                long diff = decodeDelta(delta);
                long id = PageLinkSlot.this.getOid() + diff;
                Page idpage = slotPageOf(PageLinkSlot.this, id);
                int idslot = PersistentNode.toSlot(id);
                value = StoredNode.load(idpage, idslot);
            }
            stack = new SerializerContinuationBranch(page, start, end, freeSpace, stack);
            // The RefSerializeContinuation wraps the branch stage, so it sits above it in the
            // chain.
            stack = new RefSerializeContinuation(value, stack);
            return stack;
        }
    }

    /**
     * Final serialize stage for this slot: it hands off to serializeExtra.
     */
    private class SerializerContinuationBranch extends SlotSerializeContinuation
    {
        public SerializerContinuationBranch(Page page, int start, int end, int fs, ChainedStage next)
        {
            super(page, start, end, fs, next);
        }

        @Override
        public ChainedStage process(Serializer serializer, ChainedStage stack) throws IOException
        {
            page.getData();
            PageLinkSlot.this.serializeExtra(serializer);
            return stack;
        }
    }

    /**
     * Static forwarders to readVarLong, varLongSize, zigzagDecode and loadPage, used by
     * SerializerContinuationNext.
     */
    public static long readCompressedLong(byte[] data, int offset)
    {
        return readVarLong(data, offset);
    }

    public static int lengthOf(long encoded)
    {
        return varLongSize(encoded);
    }
    
    public static long decodeDelta(long encoded)
    {
        return zigzagDecode(encoded);
    }
    
    public static Page slotPageOf(PageLinkSlot node, long id)
    {
        return node.loadPage(id);
    }
    
    /**
     * Forward to the private storeRef and storeTarget. The deserialize continuations write links
     * through these.
     */
    public static void writeRefTo(PageLinkSlot node, PageRef ref)
    {
        node.storeRef(ref);
    }
    
    public static void writeTargetTo(PageLinkSlot node, StoredNode target)
    {
        node.storeTarget(target);
    }

    /**
     * Copies the flag byte to the serializer. When bit 0x40 is clear, it decodes the next link
     * into a PageRef and chains a RefSerializeContinuation for it over SerializerContinuationNext,
     * whose fs points just past that link at the node link.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException
    {
        Page slotPage = getPage();
        byte[] data = slotPage.getData();
        int slot = getSlot();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        int end = Page.readShort(data, offset - 2);
        if(end <= start) throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if(data[start] <= -127)
        {
            long refps = (data[start] == -128) ? getOid() + zigzagDecode(readVarLong(data, start + 1)) : getForwardOid();
            slotPage = loadPage(refps);
            data = slotPage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(data, 27) : slot;
            offset = slotOffset(data, slot);
            start = Page.readShort(data, offset);
            end = Page.readShort(data, offset - 2);
            assert end > start;
        }
        int fs = start;
        {
            int flags = data[fs];
            serializer.writeByte((byte)flags);
            ++fs;
        }
        if((data[start] & 0x40) == 0)
        {
            long delta = readVarLong(data, fs);
            fs += varLongSize(delta);
            long diff = zigzagDecode(delta);
            long id = getOid() + diff;
            Page idpage = loadPage(id);
            int idslot = toSlot(id);
            PageRef child = PageRef.of(idpage, idslot);
            stack = new SerializerContinuationNext(slotPage, start, end, fs, stack);
            stack = new RefSerializeContinuation(child, stack);
        }
        else
        {
            // With no next link, fs is right after the flag byte, where the node link begins.
            stack = new SerializerContinuationNext(slotPage, start, end, fs, stack);
        }
        return stack;
    }
    
    /**
     * Last deserialize stage. It stores the node link if one was read, then hands off to
     * deserializeExtra.
     */
    private class DeserializerContinuationBranch extends DeserializeStack
    {
        private final StoredNode value;
        private final byte[] flags;

        public DeserializerContinuationBranch(StoredNode value, byte[] flags, DeserializeStack stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }
        
        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException
        {
            // value is the node that the RefDeserializeContinuation above this stage fills in.
            if(value != null) writeTargetTo(PageLinkSlot.this, value);
            PageLinkSlot.this.deserializeExtra(deserializer);
            return stack;
        }
    }
    
    /**
     * Stores the next link, then reads the type byte for the node link. For -128 no node follows;
     * otherwise a placeholder StoredNode of that type is made and a RefDeserializeContinuation is
     * chained above the branch stage to fill it.
     */
    private class DeserializerContinuationNext extends DeserializeStack
    {
        private final PageRef value;
        private final byte[] flags;

        public DeserializerContinuationNext(PageRef value, byte[] flags, DeserializeStack stack)
        {
            super(stack);
            this.value = value;
            this.flags = flags;
        }
        
        @Override
        public DeserializeStack resume(Deserializer deserializer, DeserializeStack stack) throws IOException
        {
            if(value != null) writeRefTo(PageLinkSlot.this, value);
            int type = deserializer.readByte();
            if(type == -128)
            {
                stack = new DeserializerContinuationBranch(null, flags, stack);
            }
            else
            {                
                StoredNode value = StoredNode.newInstance((Page) null, 0, type);
                stack = new DeserializerContinuationBranch(value, flags, stack);
                stack = new RefDeserializeContinuation(value, stack);
            }
            return stack;
        }
    }

    /**
     * Reads the single flag byte and allocates a fresh record sized for it plus one byte per link.
     * It copies the flags in, then moves this object onto the new slot.
     */
    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException
    {
        int numflags = 1;
        byte[] flags = new byte[numflags];
        for(int i = 0; i < numflags; ++i) flags[i] = deserializer.readByte();
        AbstractSession session = deserializer.getSession();
        int len = 1;
        if((flags[0] & 0x40) == 0) ++len;
        // For example, flags with bit 0x40 clear give len 3 (flag byte, next link, node link);
        // with the bit set, len is 2.
        ++len;
        PersistentNode owner = deserializer.getOwner();
        long ps = allocateSpace(session, owner.getPageId(), len);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int offset = slotOffset(data, slot);
        int start = Page.readShort(data, offset);
        for(int i = 0; i < numflags; ++i) data[start + i] = flags[i];
        // Must come before any chained stage runs, since writeRefTo and writeTargetTo find the
        // record through this object's page and slot.
        reposition(page, slot);
        if((flags[0] & 0x40) == 0)
        {
            // A type byte of -128 gives no next link. Any other value yields a placeholder PageRef
            // that a RefDeserializeContinuation fills.
            int type = deserializer.readByte();
            if(type == -128)
            {
                stack = new DeserializerContinuationNext(null, flags, stack);
            }
            else
            {
                PageRef value = PageRef.ofTyped(null, 0, type);
                stack = new DeserializerContinuationNext(value, flags, stack);
                stack = new RefDeserializeContinuation(value, stack);
            }
        }
        else
            stack = new DeserializerContinuationNext(null, flags, stack);
        return stack;
    }
    
    /**
     * Reads both links without locking and passes each, possibly null, to collectObject before
     * calling collectTodo.
     */
    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo)
    {
        PageRef object = readNext();
        collectObject(seen, todo, object);
        StoredNode object1 = readTarget();
        collectObject(seen, todo, object1);
        collectTodo(seen, todo);
    }
}
