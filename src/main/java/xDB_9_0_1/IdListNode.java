/*
 * Keeps a growable list of object ids for a persistent node. Its slot holds a flag byte, a varInt
 * capacity and a varLong root, where the root is a zigzag-encoded difference from the node's own
 * oid, or 0 while no root block exists. Each accessor first finds the slot's start and end and
 * follows a forwarding header when the first byte is -127 or -128. It then decodes capacity and
 * root and passes them to the index-based tree helpers. grow adds 32 entries per call and rewrites
 * the header, ensureCapacity repeats grow, and deserializeValue relies on that to rebuild a list
 * before filling its entries.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Represents an Id list stored in a slot of a page.
 * If the slot holds a forwarding header, the data is read from the slot it refers to.
 * <p/>
 * Header : byte(flags), varInt(capacity), varLong(root)
 * root: 0 if the root block has not been allocated yet.
 */
public abstract class IdListNode extends PersistentNode {
    public IdListNode(Page slotpage, int slot) {
        super(slotpage, slot);
    }

    public static IdListNodeImpl ofSlot(Page page, int slot) {
        return new IdListNodeImpl(page, slot);
    }

    public static IdListNodeImpl ofSlotTyped(Page slotpage, int slot, int persistenttype) {
        return new IdListNodeImpl(slotpage, slot);
    }


    /* Allocates space for a new node and writes its flag byte */
    public static IdListNodeImpl allocate(StoredDocument owner) {
        // Reserves three bytes in a slot placed by way of the owner's page id and writes 127 as
        // the flag byte at the slot start; this method writes only that flag byte.
        AbstractSession ses = owner.getDocumentSession();

        /* allocate space */
        int len = 1;
        len += 2; // start, end
        long ps = allocateSpace(ses, owner.getPageId(), len);
        Page page = pageOf(ses, ps);
        int slot = toSlot(ps);
        byte[] a = page.getWritableData();
        int offset = slotOffset(a, slot);
        // A slot's start offset is read at its directory position and its end two bytes before it,
        // the layout every method below reads again.
        int start = Page.readShort(a, offset);

        /* persistent representation */
        a[start] = 127;

        return new IdListNodeImpl(page, slot);
    }


    /* ------------------------------------------------------------------ */
    public int getCapacity() {
        /* get data */
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        // An end that is not past the start means the slot holds no bytes, which is raised as
        // error 104 naming the class, page and slot.
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        // a forwarding header: continue at the slot it refers to
        if (a[start] <= -127) {
            // Flag -128 stores the target as a varLong difference from this node's oid, e.g. oid
            // 1000 with a decoded difference of -3 gives 997; flag -127 takes the target from
            // getForwardOid instead.
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        int fs = start;

        /* persistent representation */
        fs++;           // serializer component.
        // Past the single flag byte comes the varInt capacity, which is all this method reads.
        int capacity = readVarInt(a, fs);

        return capacity;
    }

    /* Grows the id tree by one block and stores the new capacity and root */
    private void grow() {
        /* get data */
        Page slotpage = getPage();
        // Writable data is requested from the start because the header is rewritten in place at
        // the end of this method.
        byte[] a = slotpage.getWritableData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        int fs = start;

        /* persistent representation */
        fs++;           // serializer component.
        int capacity = readVarInt(a, fs);
        // The old capacity length is kept so the size of the old capacity-plus-root fields can be
        // compared with the size of the new ones.
        int capacitylen = varIntLengthAt(a, fs);
        long rootdiff = readVarLong(a, fs+capacitylen);
        // A stored difference of 0 leaves root at 0, meaning no root block yet, so the first
        // growTree call receives root 0.
        long root = (rootdiff == 0) ? 0 : getOid() + zigzagDecode(rootdiff);

        // add 32 entries
        int newcapacity = capacity + 32;
        // The field position is saved relative to the slot start because growTree may move this
        // slot, after which only start + rel points at the capacity again.
        int rel = fs - start;
        long newroot = growTree(capacity, root);
        /* growTree may reorganise the datapages, get page,a and slot after that */
        slotpage = getPage();
        // Page, array, slot and offsets are all fetched again, including the forwarding step,
        // because the values read before growTree may no longer match the slot.
        a = slotpage.getWritableData();
        slot = getSlot();
        offset = slotOffset(a, slot);
        start = Page.readShort(a, offset);
        end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getWritableData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }
        fs = start + rel;
        // newroot is absolute, rootdiff is not
        long newrootdiff = zigzagEncode(newroot - getOid());

        /* persistent representation */
        int oldlen = capacitylen + varLongSize(rootdiff);
        int newcapacitylen = varLongSize(newcapacity);
        int len = newcapacitylen + varLongSize(newrootdiff);
        // When the encoded fields change size, the slot is shrunk or widened at fs by the
        // difference, e.g. a capacity that moves into a longer encoding needs extra bytes.
        if (len < oldlen)
            removeBytes(a, slot, fs, oldlen - len);
        else if (len > oldlen && insertBytes(a, slot, fs, len - oldlen)) {
            // When insertBytes returns true, the slot is located again and fs is rebuilt from its
            // position inside the slot, measured against the start from before the insert.
            int relative = fs - start;      // new relative pos, based on previous start and fs
            slotpage = getPage();
            a = slotpage.getWritableData();
            slot = getSlot();
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            if (end <= start)
                throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
            if (a[start] <= -127) {
                long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
                slotpage = loadPage(refps);
                a = slotpage.getWritableData();
                slot = toSlot(refps);
                assert slot < Page.readShort(a, 27) : slot;
                offset = slotOffset(a, slot);
                start = Page.readShort(a, offset);
                end = Page.readShort(a, offset - 2);
                assert (end > start);
            }
            fs = start + relative;
        }
        // Capacity and root are written back to back, with the root placed right after the
        // capacity's computed length.
        writeVarInt(a, fs, newcapacity);
        writeVarLong(a, fs + newcapacitylen, newrootdiff);
    }

    /**
     * Grows 32 entries at a time until the stored capacity reaches the request, e.g. capacity 0
     * with a request of 40 takes two grow calls and ends at 64; a request at or below the current
     * capacity does nothing.
     */
    public void ensureCapacity(int capacity) {
        while (getCapacity() < capacity)
            grow();
    }

    /**
     * Resolves the id stored at index through the id tree and loads the node it names.
     */
    public StoredNode getEntry(int index) {
        /* get data */
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        int fs = start;

        /* persistent representation */
        fs++; 			// serializer component

        int capacity = readVarInt(a, fs);
        // fs is moved past the capacity's own length so the root is read from the bytes that
        // follow it.
        fs += varIntLengthAt(a, fs);
        assert fs < end;
        long root = readVarLong(a, fs);
        if (root != 0)
            root = getOid() + zigzagDecode(root);

        // An id of 0 marks an unset entry, so null is returned without loading any page.
        long id = getEntry(capacity, root, index);
        if (id == 0)
            return null;
        // Both the page and the slot of the referenced node are derived from the single id.
        Page idpage = loadPage(id);
        int idslot = toSlot(id);
        return StoredNode.load(idpage, idslot);
    }

    /**
     * Stores the oid of the given node at index through the tree helper; null is stored as 0,
     * which getEntry later reports as null.
     */
    public void setEntry(int index, StoredNode value) {
        /* get data */
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        int fs = start;

        /* persistent representation */
        fs++; 			// serializer component

        int capacity = readVarInt(a, fs);
        fs += varIntLengthAt(a, fs);
        assert fs < end;
        long root = readVarLong(a, fs);
        if (root != 0)
            root = getOid() + zigzagDecode(root);

        long id = (value == null) ? 0 : value.getOid();
        setEntry(capacity, root, index, id);
    }

    /**
     * Decodes the header and passes capacity and root to releaseTree, so the blocks of this list's
     * id tree are released.
     */
    private void freeEntries() {
        /* get data */
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        int fs = start;

        /* persistent representation */
        fs++;           // serializer component.

        int capacity = readVarInt(a, fs);
        fs += varIntLengthAt(a, fs);
        assert fs < end;
        long root = readVarLong(a, fs);
        if (root != 0)
            root = getOid() + zigzagDecode(root);

        releaseTree(capacity, root);
    }

    /** Frees the nodes in the tree of this objects */
    @Override
    public void afterFree() {
        // Freeing the node also releases its id tree through freeEntries.
        freeEntries();
    }


    /* ------------------------------------------------------------------ */
    @Override
    public IdListNodeImpl cloneFor(AbstractSession ses) {
        // prepareClone is called on the original page before the target session fetches the page
        // with the same id, and the clone keeps the same slot number.
        Page orig = getPage();
        orig.prepareClone();
        Page page = ses.getPage(orig.getPageId());
        return new IdListNodeImpl(page, getSlot());
    }

    @Override
    public ChainedStage serializeValue(Serializer ser, ChainedStage stack) throws IOException {
        /* get data */
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        /* restore data */
        int fs = start;

        /* persistent representation */
        int value = a[fs];
        // The flag byte goes out first, matching the single flag byte that deserializeValue reads
        // back.
        ser.writeByte((byte)value);
        fs++;

        int capacity = readVarInt(a, fs);
        fs += varIntSize(capacity);
        long rootdiff = readVarLong(a, fs);
        fs += varLongSize(rootdiff);
        long root = (rootdiff == 0) ? 0 : getOid() + zigzagDecode(rootdiff);

        /* now write children count and children, other data is written by serializeExtra */
        ser.writeInt(capacity);
        for (int i = 0; i < capacity; ++i) {
            long id = getEntry(capacity, root, i);
            StoredNode object;
            if (id == 0)
                object = null;
            else {
                Page idpage = loadPage(id);
                int idslot = toSlot(id);
                object = StoredNode.load(idpage, idslot);
            }
            ser.writeReference(object);
        }
        // Anything beyond the list itself is written by serializeExtra after the references.
        serializeExtra(ser);
        return stack;   /* no changes made to stack */
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer des, DeserializeStack stack) throws IOException {
        /* get data */
        final int numflags = 1;
        // One flag byte is read, matching the one that serializeValue writes.
        byte[] flags = new byte[numflags];
        for (int i = 0; i < numflags; ++i)
            flags[i] = des.readByte();

        AbstractSession ses = des.getSession();

        /* allocate data */
        int len = 1;
        // Three bytes are reserved, as in allocate, near the deserializer owner's page, and the
        // flag is copied into the first of them.
        len += 2; // start, end
        PersistentNode owner = des.getOwner();
        long ps = allocateSpace(ses, owner.getPageId(), len);
        Page page = pageOf(ses, ps);
        int slot = toSlot(ps);
        byte[] a = page.getWritableData();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int fs = start;

        /* persistent representation */
        for (int i = 0; i < numflags; ++i)
            a[fs++] = flags[i];

        IdListNode p = this;
        // The node is pointed at the new slot before ensureCapacity, because grow and setEntry
        // locate their data through getPage and getSlot.
        p.reposition(page, slot);

        /* persistent representation */
        int capacity = des.readInt();

        // The tree is grown to at least the serialized capacity before any entry is set, e.g. a
        // stream capacity of 40 gives a stored capacity of 64.
        p.ensureCapacity(capacity);

        for (int i = 0; i < capacity; ++i) {
            int type = des.readByte();
            // A type byte of -128 leaves the entry at its unset id 0; any other value yields a
            // placeholder of that type stored at index i.
            if (type != -128) {
                // create child place holder
                StoredNode object = StoredNode.newInstance(null, 0, type);
                // stored id will be replaced with actual object later
                des.registerPlaceholder(object);
                p.setEntry(i, object);
            }
        }

        // Extra data is read last, in the same order serializeValue wrote it.
        p.deserializeExtra(des);

        return stack;
    }

    /*----------------------------------------------------------------------*/
    /**
     * Collects the blocks of the id tree and the objects referenced by its entries.
     */
    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        /* get data */
        Page slotpage = getPage();
        byte[] a = slotpage.getData();
        int slot = getSlot();
        int offset = slotOffset(a, slot);
        int start = Page.readShort(a, offset);
        int end = Page.readShort(a, offset - 2);
        if (end <= start)
            throw new MinetraException(104, getClass().getName() + "(" + getPageId() + ", " + getSlot() + ")");
        if (a[start] <= -127) {
            long refps = (a[start] == -128) ? getOid() + zigzagDecode(readVarLong(a, start + 1)) : getForwardOid();
            slotpage = loadPage(refps);
            a = slotpage.getData();
            slot = toSlot(refps);
            assert slot < Page.readShort(a, 27) : slot;
            offset = slotOffset(a, slot);
            start = Page.readShort(a, offset);
            end = Page.readShort(a, offset - 2);
            assert (end > start);
        }

        /* restore data */
        int fs = start;

        /* persistent representation */
        fs++; 			// serializer component

        int capacity = readVarInt(a, fs);
        fs += varIntLengthAt(a, fs);
        assert fs < end;
        long root = readVarLong(a, fs);
        if (root != 0)
            root = getOid() + zigzagDecode(root);

        collectTreeCapacity(seen, capacity, root);

        for (int i = 0; i < capacity; ++i) {
            // getEntry(i) decodes the header again for every index and returns null for unset
            // entries, which collectObject receives as well.
            StoredNode object = getEntry(i);
            collectObject(seen, todo, object);
        }

        collectTodo(seen, todo);
    }
}
