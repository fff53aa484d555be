package xDB_9_0_1;

import java.io.IOException;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.error.MinetraException;

import java.util.List;

/**
 * Non-concurrent B-tree index. Its record sits in slot 0 of an owner page of its own (owner type
 * 8), so the index is its own authority: rights, dates and lock are those of that page. The keys
 * are kept in a page B-tree of the segment, whose root the record names and whose pages the
 * record's page owns.
 */
public class StringIndex extends KeyCodec {

    /**
     * Instantiate an existing index instance.
     */
    public StringIndex(Page page, int slot) {
        super(page, slot);
    }

    public static StringIndex fromPage(Page page, int slot) {
        return new StringIndex(page, slot);
    }

    /** A new index of plain keys: each key carries the node id alone. */
    public static StringIndex create(Segment segment, int keytype) {
        return create(segment, keytype, false, false);
    }

    public static StringIndex create(Segment segment, int keytype, boolean hasPosition, boolean hasTextLength) {
        Page page = newRecord(segment, 0, OWNER_TYPE, keytype, valueSizeOf(hasPosition, hasTextLength), 0);
        return new StringIndex(page, 0);
    }

    /** The slot type of the record, as KeyCodec.createIndex reads it. */
    int recordType() {
        return 0;
    }

    /** The owner type of the record's page, as PersistentNode reads it. */
    int pageOwnerType() {
        return OWNER_TYPE;
    }

    /*
     * The record of the index in slot 0 of its page: the slot type byte (0 here, 2 for a compressed
     * index), the oid of the index record that contains this one (8 bytes, 0 for none), the root
     * page of the B-tree (8), the key type (4), the value size (4), the oid of the first key slot of
     * the key path (8, 0 for none), the three statistics of the tree's pages (8 each): data pages,
     * free pages and overflow pages, and the options the tree was made with (4).
     */
    static final int OWNER_TYPE = 8;
    private static final int CONTAINING_INDEX = 1;
    private static final int ROOT_PAGE = 9;
    private static final int KEY_TYPE = 17;
    private static final int VALUE_SIZE = 21;
    private static final int KEY_PATH = 25;
    private static final int DATA_PAGES = 33;
    private static final int FREE_PAGES = 41;
    private static final int OVERFLOW_PAGES = 49;
    private static final int OPTIONS = 57;
    private static final int LENGTH = 61;

    /**
     * The value size is 8 bytes for the node id, plus 2 when positions are stored and 1 when text
     * lengths are stored.
     */
    static int valueSizeOf(boolean hasPosition, boolean hasTextLength) {
        int valueSize = 8;
        if (hasPosition) {
            valueSize += 2;
        }
        if (hasTextLength) {
            valueSize += 1;
        }
        return valueSize;
    }

    /** Makes a new owner page in the segment with the index record in slot 0 and an empty tree. */
    static Page newRecord(Segment segment, int type, int ownertype, int keytype, int valueSize, int options) {
        AbstractSession session = segment.getSession();
        Page page = session.newSegmentPage(segment, 3);
        byte[] data = createOwnerPage(page, LENGTH, ownertype);
        int start = slotStart(data, 0);
        data[start] = (byte) type;
        Page.writeInt(data, start + KEY_TYPE, keytype);
        Page.writeInt(data, start + VALUE_SIZE, valueSize);
        Page.writeInt(data, start + OPTIONS, options);
        long rootpage = session.createBTree(segment, valueSize, options);
        session.getPage(rootpage).setOwnerId(page.getPageId());
        data = page.getWritableData();
        Page.writeLong(data, start + ROOT_PAGE, rootpage);
        return page;
    }

    private long readLongField(int field) {
        return SlotRecord.readLongInSlot(this, field);
    }

    private void writeLongField(int field, long value) {
        SlotRecord.writeLongInSlot(this, field, value);
    }

    private int readIntField(int field) {
        byte[] data = getPage().getData();
        return Page.readInt(data, slotStart(data, getSlot()) + field);
    }

    private void writeIntField(int field, int value) {
        byte[] data = getPage().getWritableData();
        Page.writeInt(data, slotStart(data, getSlot()) + field, value);
    }

    /** The index record this index keeps the keys of. */
    public PersistentIndex getContainingIndex() {
        long id = readLongField(CONTAINING_INDEX);
        return id == 0L ? null : PersistentIndex.load(loadPage(id), toSlot(id));
    }

    private void setContainingIndex(PersistentIndex index) {
        writeLongField(CONTAINING_INDEX, index == null ? 0L : index.getOid());
    }

    /** Ties the index to the index record that uses it for its keys. */
    public void attachRoot(AbstractIndex index) {
        setContainingIndex(index);
    }

    /** Ties the index to the document index that keeps one of its maps in it. */
    public void setOwner(DocumentIndex index) {
        setContainingIndex(index);
    }

    private long getRootPage() {
        return readLongField(ROOT_PAGE);
    }

    @Override
    public int getKeyType() {
        return readIntField(KEY_TYPE);
    }

    private int getValueSize() {
        return readIntField(VALUE_SIZE);
    }

    public int getOptions() {
        return readIntField(OPTIONS);
    }

    /** The options the tree is made with when the index is rebuilt. */
    public void setOptions(int options) {
        writeIntField(OPTIONS, options);
    }

    /** The value layout as flags for queries: 1 when positions are stored, 2 for text lengths. */
    private int getIndexFlags() {
        return BTreeIndex.indexFlagsOf(getValueSize());
    }

    private LeafEntry getFirstKeyType() {
        long id = readLongField(KEY_PATH);
        return id == 0L ? null : new LeafEntry(loadPage(id), toSlot(id));
    }

    @Override
    public KeySlot getHeadNode() {
        return getFirstKeyType();
    }

    @Override
    public KeySlot createNode(int keytype) {
        return LeafEntry.create(this, keytype);
    }

    /** Makes the slot the first step of the key path; a path already there follows it. */
    @Override
    public void attachRoot(KeySlot node) {
        LeafEntry entry = (LeafEntry) node;
        LeafEntry old = getFirstKeyType();
        if (old != null && entry.getNext() == null) {
            entry.setNext(old);
        }
        writeLongField(KEY_PATH, entry.getOid());
    }

    private AbstractBTree getTree() {
        return getSession().openBTree(getRootPage());
    }

    @Override
    public int getMaxKeySize(int pagesize) {
        // at least two keys fit in one page of the tree
        return (pagesize - 128) / 2;
    }

    // ------------------------------------------------------------------ entries

    @Override
    public void insertEntry(Object key, long nodeId, int textLength, int position, boolean unique) {
        int valueSize = getValueSize();
        if (unique) {
            IdIterator values = createCursor(key, 0);
            while (values.hasNext()) {
                if (values.nextId() != nodeId) {
                    throw new MinetraException(MinetraException.DUPLICATE_KEY, new Object[]{key});
                }
            }
        }
        getTree().insert(buildSearchKey(key, nodeId, position, textLength, valueSize, true));
    }

    @Override
    public void removeEntry(Object key, long nodeId, int textLength, int position) {
        getTree().remove(buildSearchKey(key, nodeId, position, textLength, getValueSize(), false));
    }

    /** Adds the key with the node id as its value; a unique key may have no other value. */
    public void insert(Object key, long nodeId, int position, boolean unique) {
        insertEntry(key, nodeId, 1, position, unique);
    }

    /** Removes the one entry of the key with the node id. */
    public void removeEntry(Object key, long nodeId, int position) {
        removeEntry(key, nodeId, 1, position);
    }

    /** Removes the key with all its values. */
    public void removeKey(Object key) {
        removeKeys(key, false);
    }

    /**
     * Removes every key that starts with the given one, with their values: given a document and
     * the empty string, all the keys of the document.
     */
    public void removeKeysFrom(Object key) {
        removeKeys(key, true);
    }

    /**
     * Collects the entries first and removes them after the scan. An entry is rebuilt from its key
     * and node id, which is all of it in the maps of plain keys (value size 8).
     */
    private void removeKeys(Object key, boolean prefix) {
        byte[] start = toSearchKey(key);
        BTreeIterator iterator = getTree().iterate(start, start, prefix, prefix, false, false, false);
        List<byte[]> entries = new java.util.ArrayList<byte[]>();
        int valueSize = getValueSize();
        while (iterator.hasNext()) {
            byte[] nextKey = iterator.nextKey();
            IdIterator values = iterator.getCursor();
            while (values.hasNext()) {
                long nodeId = values.nextId();
                byte[] entry = new byte[nextKey.length + 1 + valueSize];
                System.arraycopy(nextKey, 0, entry, 0, nextKey.length);
                Page.writeLong(entry, nextKey.length + 1, nodeId);
                entries.add(entry);
            }
        }
        getTree().close(iterator);
        for (byte[] entry : entries) {
            getTree().remove(entry);
        }
    }

    /** The values of the key. */
    public IdIterator lookup(Object key, int lockType) {
        return createCursor(key, lockType);
    }

    /** The keys in the range, each with its values. */
    public ResultCursor cursor(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean exclusiveStart, boolean exclusiveEnd, boolean descending) {
        return search(start, end, startPrefix, endPrefix, exclusiveStart, exclusiveEnd, descending);
    }

    @Override
    public ResultCursor search(Object start, Object end, boolean startPrefix, boolean endPrefix, boolean exclusiveStart, boolean exclusiveEnd, boolean descending) {
        byte[] startValue = toSearchKey(start);
        byte[] endValue = (start == end) ? startValue : toSearchKey(end);
        BTreeIterator iterator = getTree().iterate(startValue, endValue, startPrefix, endPrefix, exclusiveStart, exclusiveEnd, descending);
        return new BTreeIndex.ConcurrentIndexKeyIterator(this, iterator);
    }

    @Override
    public IdIterator createCursor(Object key, int lockType) {
        return getTree().lookup(toSearchKey(key), lockType);
    }

    @Override
    public IndexResult lookupRange(Query query, List<?> fixedKeys, int ftiIndex) {
        return getTree().query(getKeyTypes(), query, fixedKeys, ftiIndex, getIndexFlags());
    }

    @Override
    public long getPageOfKey(int lockType, long timeout) {
        return getTree().getPageId(lockType, timeout);
    }

    @Override
    public CacheClient openCursor(IndexBuildBudget cache, boolean unique) {
        return new IndexCreator(cache);
    }

    /**
     * Bulk loads the sorted keys from the heap into the B-tree.
     */
    private final class IndexCreator extends KeyIndexBuilder {

        private final int valueSize = StringIndex.this.getValueSize();

        IndexCreator(IndexBuildBudget cache) {
            super(cache, StringIndex.this);
        }

        @Override
        public byte[] makeKey(Object key, long value, int position, int textLength) {
            return buildSearchKey(key, value, position, textLength, this.valueSize, true);
        }

        @Override
        public long allocateFirstChunkPage() {
            return StringIndex.this.getRootPage();
        }

        @Override
        public void writeKeysToTree(byte[][] dataheap, int[] offsetheap) {
            AbstractBTree tree = getTree();
            // each heap entry is a 2-byte length and the key bytes; slot 0 empties last
            while (dataheap[0] != null) {
                int currLen = Page.readShort(dataheap[0], offsetheap[0]);
                byte[] currKey = new byte[currLen];
                System.arraycopy(dataheap[0], offsetheap[0] + 2, currKey, 0, currLen);
                tree.insert(currKey);
                advanceHeap(dataheap, offsetheap, 0);
            }
            StringIndex.this.updateStatistics();
        }
    }

    // ------------------------------------------------------------------ storage

    /** Drops the keys and starts a new tree made with the given options. */
    @Override
    public void setDepth(int options) {
        lock(1);
        getTree().compact();
        long rootpage = getSession().createBTree(getSegmentNode(), getValueSize(), options);
        getSession().getPage(rootpage).setOwnerId(getPageId());
        setOptions(options);
        setRootPage(rootpage);
    }

    @Override
    public void setRootPage(long id) {
        writeLongField(ROOT_PAGE, id);
        getTree().setRoot(id);
    }

    @Override
    public void updateStatistics() {
        long[] statistics = getTree().getFreePages();
        writeLongField(DATA_PAGES, statistics[0]);
        writeLongField(FREE_PAGES, statistics[1]);
        writeLongField(OVERFLOW_PAGES, statistics[2]);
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
    public long getStoragePages() {
        return getTree().getStoragePages();
    }

    @Override
    public long getNumberOfKeys() {
        return getTree().getEntryCount();
    }

    @Override
    public long getNodeCount() {
        return getTree().getStoragePages();
    }

    @Override
    public long getLeafCount() {
        return getTree().getLeafCount();
    }

    /**
     * Removes the pages of the tree, the key path and the index itself.
     */
    @Override
    public void releaseLocks() {
        getTree().compact();
        BTreeIndex.freeKeyPath(getFirstKeyType());
        // the record is the root of its own owner page
        freeAllPages();
    }

    @Override
    public long getLockingContextId() {
        return getPageId();
    }

    @Override
    public MinetraAuthorityIf getAuthority() {
        return this;
    }

    @Override
    public void onInsertSuccess() {
    }

    @Override
    public void onDeleteSuccess() {
    }

    @Override
    public StringIndex cloneFor(AbstractSession session) {
        Page orig = getPage();
        orig.prepareClone();
        return new StringIndex(session.getPage(orig.getPageId()), getSlot());
    }

    /**
     * Writes the key type, value size and options; the key path follows as a reference. The keys
     * are derived from the documents and are not written: the copy starts with an empty tree.
     */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws IOException {
        serializer.writeInt(getKeyType());
        serializer.writeInt(getValueSize());
        serializer.writeInt(getOptions());
        return new RefSerializeContinuation(getFirstKeyType(), stack);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws IOException {
        int keytype = deserializer.readInt();
        int valueSize = deserializer.readInt();
        int options = deserializer.readInt();
        AbstractNode owner = (AbstractNode) deserializer.getOwner();
        Page page = newRecord(owner.getSegmentNode(), recordType(), pageOwnerType(), keytype, valueSize, options);
        reposition(page, 0);
        // the key path is linked once it has been read and placed
        return SlotRecord.readNext(deserializer, stack, type -> new LeafEntry(null, 0), head -> writeLongField(KEY_PATH, head.getOid()));
    }
}
