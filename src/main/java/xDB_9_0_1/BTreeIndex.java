package xDB_9_0_1;

import java.io.IOException;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraUserIf;

import java.util.Date;
import java.util.List;

/**
 * B-tree based index. Contains logic to handle user level API to BTree pages.
 */
public final class BTreeIndex extends KeyCodec {

    /**
     * Instantiate an existing index instance.
     */
    public BTreeIndex(Page page, int slot) {
        super(page, slot);
    }

    public static BTreeIndex create(AbstractNode owner, Segment segment, int keytype, boolean hasPosition, boolean hasTextLength, int options) {
        AbstractSession session = owner.getSession();

        // The value size is 8 bytes, plus 2 when positions are stored and 1 when text lengths are
        // stored, so both options give 11. The same size is passed to buildKey on every insert and
        // remove.
        int valueSize = 8;
        if (hasPosition) {
            valueSize += 2;
        }

        if (hasTextLength) {
            valueSize += 1;
        }

        long rootpage = session.createBTree(segment, valueSize, options);

        return newIndex(owner, 1, rootpage, keytype, valueSize);
    }

    /*
     * The record of the index in its slot: the type byte (1), the oid of the node that owns the
     * index (8 bytes), the root page of the B-tree (8), the key type (4), the value size (4), the
     * oid of the first key slot of the key path (8, 0 for none) and the three statistics of the
     * tree's pages (8 each): data pages, free pages and overflow pages.
     */
    private static final int OWNER = 1;
    private static final int ROOT_PAGE = 9;
    private static final int KEY_TYPE = 17;
    private static final int VALUE_SIZE = 21;
    private static final int KEY_PATH = 25;
    private static final int DATA_PAGES = 33;
    private static final int FREE_PAGES = 41;
    private static final int OVERFLOW_PAGES = 49;
    private static final int LENGTH = 57;

    /** Writes a new index record of the given slot type into the storage of the owner. */
    private static BTreeIndex newIndex(AbstractNode owner, int type, long rootpage, int keytype, int valueSize) {
        AbstractSession session = owner.getPageSession();
        long ps = allocateSpace(session, owner.getOwnerId(), LENGTH);
        Page page = pageOf(session, ps);
        int slot = toSlot(ps);
        byte[] data = page.getWritableData();
        int start = slotStart(data, slot);
        data[start] = (byte) type;
        Page.writeLong(data, start + OWNER, owner.getOid());
        Page.writeLong(data, start + ROOT_PAGE, rootpage);
        Page.writeInt(data, start + KEY_TYPE, keytype);
        Page.writeInt(data, start + VALUE_SIZE, valueSize);
        return new BTreeIndex(page, slot);
    }

    /** The start of the record in its page's bytes, after a forward. */
    private int recordStart(byte[][] data, boolean writable) {
        Page page = getPage();
        byte[] bytes = writable ? page.getWritableData() : page.getData();
        int start = slotStart(bytes, getSlot());
        if (bytes[start] <= -127) {
            long refps = (bytes[start] == -128) ? getOid() + zigzagDecode(readVarLong(bytes, start + 1)) : getForwardOid();
            Page refpage = loadPage(refps);
            bytes = writable ? refpage.getWritableData() : refpage.getData();
            start = slotStart(bytes, toSlot(refps));
        }
        data[0] = bytes;
        return start;
    }

    private long readLongField(int field) {
        byte[][] data = new byte[1][];
        int start = recordStart(data, false);
        return Page.readLong(data[0], start + field);
    }

    private void writeLongField(int field, long value) {
        byte[][] data = new byte[1][];
        int start = recordStart(data, true);
        Page.writeLong(data[0], start + field, value);
    }

    private int readIntField(int field) {
        byte[][] data = new byte[1][];
        int start = recordStart(data, false);
        return Page.readInt(data[0], start + field);
    }

    /** The node that owns the index: its rights, dates and lock stand for the index's. */
    private LibraryNode getAuthorityNode() {
        return (LibraryNode) StoredNode.nodeById(getSession(), readLongField(OWNER));
    }

    private long getRootPage() {
        return readLongField(ROOT_PAGE);
    }

    @Override
    public int getKeyType() {
        return readIntField(KEY_TYPE);
    }

    /** The bytes after the key: 8 for the node id, plus 2 for a position and 1 for a text length. */
    private int getValueSize() {
        return readIntField(VALUE_SIZE);
    }

    /** The value layout as flags for queries: 1 when positions are stored, 2 for text lengths. */
    private int getIndexFlags() {
        return indexFlagsOf(getValueSize());
    }

    /** The query flags of a value size: 1 when positions are stored, 2 for text lengths. */
    static int indexFlagsOf(int valueSize) {
        int flags = 0;
        if (valueSize == 10 || valueSize == 11) {
            flags |= 1;
        }
        if (valueSize == 9 || valueSize == 11) {
            flags |= 2;
        }
        return flags;
    }

    /** The page that identifies the B-tree of the index: its root. */
    private long getIndexId() {
        return getRootPage();
    }

    private LeafEntry getFirstKeyType() {
        long id = readLongField(KEY_PATH);
        return id == 0L ? null : new LeafEntry(loadPage(id), toSlot(id));
    }

    /** Makes the slot the first step of the key path; a path already there follows it. */
    private void addKeyType(LeafEntry node) {
        LeafEntry old = getFirstKeyType();
        if (old != null && node.getNext() == null) {
            node.setNext(old);
        }
        writeLongField(KEY_PATH, node.getOid());
    }

    @Override
    public KeySlot getHeadNode() {
        return getFirstKeyType();
    }

    private void setFirstStatistic(long value) {
        writeLongField(DATA_PAGES, value);
    }

    private void setSecondStatistic(long value) {
        writeLongField(FREE_PAGES, value);
    }

    private void setThirdStatistic(long value) {
        writeLongField(OVERFLOW_PAGES, value);
    }

    @Override
    public long getDataPageCount() {
        return readLongField(DATA_PAGES);
    }

    @Override
    public long getFreePageCount() {
        return readLongField(FREE_PAGES);
    }

    @Override
    public long getOverflowCount() {
        return readLongField(OVERFLOW_PAGES);
    }

    @Override
    public BTreeIndex cloneFor(AbstractSession session) {
        Page orig = getPage();
        orig.prepareClone();
        return new BTreeIndex(session.getPage(orig.getPageId()), getSlot());
    }

    /**
     * Writes the key type and value size; the key path follows as a reference. The keys are
     * derived from the documents and are not written: the copy starts with an empty tree.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        serializer.writeInt(getKeyType());
        serializer.writeInt(getValueSize());
        return new RefSerializeContinuation(getFirstKeyType(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        int keytype = deserializer.readInt();
        int valueSize = deserializer.readInt();
        AbstractNode owner = (AbstractNode) deserializer.getOwner();
        long rootpage = deserializer.getSession().createBTree(owner.getSegmentNode(), valueSize, 0);
        BTreeIndex index = newIndex(owner, 1, rootpage, keytype, valueSize);
        reposition(index.getPage(), index.getSlot());
        // the key path is linked once it has been read and placed
        return SlotRecord.readNext(deserializer, stack, type -> new LeafEntry(null, 0), head -> writeLongField(KEY_PATH, head.getOid()));
    }

    @Override
    public KeySlot createNode(int keytype) {
        return LeafEntry.create(this.getAuthorityNode(), keytype);
    }

    @Override
    public void attachRoot(KeySlot node) {
        addKeyType((LeafEntry) node);
    }

    /**
     * Number of index entries that will fit in one index page.
     */
    @Override
    public int getMaxKeySize(int pagesize) {
        // For example, a page size of 8192 gives (8192 - 128) / 2 = 4032 keys.
        return (pagesize - 128) / 2;
    }


    private AbstractBTree getIndex() {
        return getSession().openBTree(getRootPage());
    }

    @Override
    public void insertEntry(Object key, long nodeId, int length, int position, boolean unique) {
        byte[] finalKey = buildSearchKey(key, nodeId, position, length, this.getValueSize(), true);
        this.getIndex().insert(finalKey);
    }

    @Override
    public void removeEntry(Object key, long nodeId, int length, int position) {
        byte[] finalKey = buildSearchKey(key, nodeId, position, length, this.getValueSize(), false);
        this.getIndex().remove(finalKey);
    }

    @Override
    public long getNumberOfKeys() {
        return this.getIndex().getEntryCount();
    }

    @Override
    public ResultCursor search(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean exclusiveStart, boolean exclusiveEnd, boolean descending) {
        byte[] startValue = this.toSearchKey(start);
        // If both bounds are the same object, the key is encoded once and reused. Equal but
        // distinct objects are encoded twice.
        byte[] endValue = (start == end) ? startValue : this.toSearchKey(end);

        BTreeIterator iterator = this.getIndex().iterate(startValue, endValue, startPrefix, endPrefix, exclusiveStart, exclusiveEnd, descending);

        // This wraps the raw iterator so that callers receive decoded keys instead of byte arrays.
        return new ConcurrentIndexKeyIterator(this, iterator);
    }

    @Override
    public IdIterator createCursor(Object key, int lockType) {
        byte[] startValue = this.toSearchKey(key);
        return this.getIndex().lookup(startValue, lockType);
    }

    @Override
    public IndexResult lookupRange(Query query, List<?> fixedKeys, int ftiIndex) {
        List<Integer> keyTypes = getKeyTypes();
        return this.getIndex().query(keyTypes, query, fixedKeys, ftiIndex, getIndexFlags());
    }

    @Override
    public long getPageOfKey(int lockType, long timeout) {
        return this.getIndex().getPageId(lockType, timeout);
    }

    @Override
    public CacheClient openCursor(IndexBuildBudget cache, boolean unique) {
        return new ConcurrentIndexCreator(cache, unique);
    }

    static final class ConcurrentIndexKeyIterator implements ResultCursor {

        private final KeyCodec codec;

        private final BTreeIterator iterator;

        public ConcurrentIndexKeyIterator(KeyCodec codec, BTreeIterator iterator) {
            this.codec = codec;
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        public Object next() {
            byte[] nextKey = this.iterator.nextKey();
            return this.codec.decodeKeyValue(nextKey, 0, nextKey.length);
        }

        public IdIterator getCursor() {
            return this.iterator.getCursor();
        }
    }

    public static AbstractBTree indexOf(BTreeIndex index) {
        return index.getIndex();
    }

    /**
     * Bulk loads the sorted keys from the heap into the B-tree.
     */
    private final class ConcurrentIndexCreator extends KeyIndexBuilder {
        /**
         * The value size is read once when the creator is built, so bulk-loaded keys use the same
         * layout as insert.
         */
        private final int valueSize = BTreeIndex.this.getValueSize();


        public ConcurrentIndexCreator(IndexBuildBudget cache, boolean unique) {
            super(cache, BTreeIndex.this);
        }


        @Override
        public byte[] makeKey(Object key, long value, int position, int textLength) {
            return getIndex().buildSearchKey(key, value, position, textLength, this.valueSize, true);
        }

        @Override
        public long allocateFirstChunkPage() {
            return BTreeIndex.this.getIndexId();
        }

        @Override
        public void writeKeysToTree(byte[][] dataheap, int[] offsetheap) {
            AbstractBTree index = indexOf(BTreeIndex.this);
            byte[] currKey;
            int currLen;
            // Each heap entry is a 2-byte length followed by that many key bytes. Because this is
            // a do-while loop, slot 0 must hold an entry on entry, and the loop ends when
            // advanceHeap leaves slot 0 null.
            do {
                currLen = Page.readShort(dataheap[0], offsetheap[0]);
                currKey = new byte[currLen];
                System.arraycopy(dataheap[0], offsetheap[0] + 2, currKey, 0, currLen);
                index.insert(currKey);
                advanceHeap(dataheap, offsetheap, 0);
            }
            while (dataheap[0] != null);

            // Statistics are refreshed only once, after the whole heap has been loaded.
            BTreeIndex.this.updateStatistics();
        }
    }

    @Override
    public void setDepth(int options) {
        // make sure no one scans or inserts into the index meanwhile
        getAuthorityNode().lock(1);

        // The old pages are dropped only after the lock is held.
        getIndex().compact();

        AbstractSession session = getSession();
        Segment segment = getSegmentNode();
        int valuesize = getValueSize();

        // The new root uses the same value size, so existing key layouts remain valid.
        long rootpage = session.createBTree(segment, valuesize, options);
        setRootPage(rootpage);
    }

    @Override
    public void updateStatistics() {
        long[] statistics = getIndex().getFreePages();

        setFirstStatistic(statistics[0]);
        setSecondStatistic(statistics[1]);
        setThirdStatistic(statistics[2]);
    }

    @Override
    public long getStoragePages() {
        return getIndex().getStoragePages();
    }

    /**
     * Remove all pages from this index and all cached nodes.
     */
    @Override
    public void releaseLocks() {
        this.getIndex().compact();

        // Remove all loaded instances
        freeKeyPath(getFirstKeyType());

        // The index itself is deallocated last and must not be used afterwards.
        deallocate();

    }

    /** Frees the slots of a key path, from the given first slot on. */
    static void freeKeyPath(LeafEntry child) {
        while (child != null) {
            // The next link is read before deallocate, so the walk does not depend on a
            // deallocated node.
            LeafEntry nextChild = child.getNext();
            child.deallocate();
            child = nextChild;
        }
    }

    @Override
    public MinetraAuthorityIf getAuthority() {
        return getAuthorityNode();
    }

    @Override
    public Date getCreated() {
        return getAuthorityNode().getCreated();
    }

    @Override
    public Date getLastModified() {
        return getAuthorityNode().getLastModified();
    }

    @Override
    public MinetraUserIf getOwner() {
        return getAuthorityNode().getOwner();
    }

    @Override
    public long getNodeCount() {
        return this.getIndex().getStoragePages();
    }

    @Override
    public long getLeafCount() {
        return this.getIndex().getLeafCount();
    }

    @Override
    public void setRootPage(long id) {
        this.getIndex().setRoot(id);
        writeLongField(ROOT_PAGE, id);
    }

    @Override
    public long getLockingContextId() {
        return 0L;
    }

    @Override
    public void onInsertSuccess() {

    }

    @Override
    public void onDeleteSuccess() {

    }

}
