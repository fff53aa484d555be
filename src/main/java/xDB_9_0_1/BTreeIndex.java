package xDB_9_0_1;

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

    @Override
    public KeySlot createNode(int keytype) {
        return KeyTypeNode.create(this.getAuthorityNode(), keytype);
    }

    @Override
    public void attachRoot(KeySlot node) {
        addKeyType((KeyTypeNode) node);
    }

    /**
     * Number of index entries that will fit in one index page.
     */
    @Override
    public int getMaxKeySize(int pagesize) {
        // For example, a page size of 8192 gives (8192 - 128) / 2 = 4032 keys.
        return (pagesize - 128) / 2;
    }


    private BTree2 getIndex() {
        return getSession().getBTree(getRootPage());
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
        return new ConcurrentIndexKeyIterator(iterator);
    }

    @Override
    public IndexEntry2 createCursor(Object key, int lockType) {
        byte[] startValue = this.toSearchKey(key);
        return this.getIndex().lookup(startValue, lockType);
    }

    @Override
    public IndexResult lookupRange(Query query, List<?> fixedKeys, int ftiIndex) {
        List<Integer> keyTypes = getKeyTypes();
        IndexResult result = this.getIndex().query(keyTypes, query, fixedKeys, ftiIndex, getIndexFlags());
        return result;
    }

    @Override
    public long getPageOfKey(int lockType, long timeout) {
        return this.getIndex().getPageId(lockType, timeout);
    }

    @Override
    public CacheClient openCursor(PageCache cache, boolean unique) {
        return new ConcurrentIndexCreator(cache, unique);
    }

    private final class ConcurrentIndexKeyIterator implements ResultCursor {

        private final BTreeIterator iterator;

        public ConcurrentIndexKeyIterator(BTreeIterator iterator) {
            this.iterator = iterator;
        }

        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        public Object next() {
            byte[] nextKey = this.iterator.nextKey();
            return BTreeIndex.this.decodeKeyValue(nextKey, 0, nextKey.length);
        }

        public IndexEntry2 getCursor() {
            return this.iterator.getCursor();
        }
    }

    public static BTree2 indexOf(BTreeIndex index) {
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


        public ConcurrentIndexCreator(PageCache cache, boolean unique) {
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
            BTree2 index = indexOf(BTreeIndex.this);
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
        KeyTypeNode child = getFirstKeyType();
        while (child != null) {
            // The next link is read before deallocate, so the walk does not depend on a
            // deallocated node.
            KeyTypeNode nextChild = child.getNext();
            child.deallocate();
            child = nextChild;
        }

        // The index itself is deallocated last and must not be used afterwards.
        deallocate();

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
    public long getFirstPage() {
        return this.getIndex().getDepth();
    }

    @Override
    public long getLastPage() {
        return this.getIndex().getLeafCount();
    }

    @Override
    public void setId(long id) {
        this.getIndex().setRoot(id);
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
