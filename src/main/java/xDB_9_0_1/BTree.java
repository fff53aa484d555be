package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

/**
 * A B-tree of byte array keys in the pages of a segment, kept by the local federation. The root
 * page identifies the tree and never moves; the other pages have the owner of the root (the root
 * itself, or the owner page of the index that keeps the tree), so that a lock on that owner
 * covers the whole tree. Pages are changed through the session, which logs each
 * change as a page difference; the redo and undo members serve the B-tree log records.
 * <p>Page layout after the page header: level (1 byte at 27, 0 for a leaf), number of entries (2
 * bytes at 28), next leaf (7 bytes at 30). The root also holds the value size (1 byte at 37), the
 * options (4 bytes at 38), the number of keys of the tree (8 bytes at 42) and the next id (8 bytes
 * at 50). The entries follow from 58 in key order: a 2-byte key length and the key bytes, and in
 * an inner page the 7-byte id of the child whose keys are not less than the key. The key of the
 * first entry of an inner page is not compared.</p>
 * <p>An index key is the encoded search key, a zero byte and the value (value size bytes); a
 * tree of value size 0 keeps plain keys.</p>
 */
public final class BTree extends AbstractBTree {

    /** Page type of the pages of a permanent tree; a temporary tree has temporary pages (1). */
    static final int PAGE_TYPE = 5;
    static final int TEMPORARY_PAGE_TYPE = 1;
    static final int LEVEL_OFFSET = 27;
    static final int COUNT_OFFSET = 28;
    static final int NEXT_OFFSET = 30;
    static final int VALUE_SIZE_OFFSET = 37;
    static final int OPTIONS_OFFSET = 38;
    static final int ENTRY_COUNT_OFFSET = 42;
    static final int NEXT_ID_OFFSET = 50;
    static final int ENTRIES_OFFSET = 58;

    private static final int READ_LOCK = 0;
    private static final int WRITE_LOCK = 1;

    private final ServerSession session;
    private final long rootPage;

    public BTree(ServerSession session, long rootPage) {
        this.session = session;
        this.rootPage = rootPage;
    }

    public AbstractSession getContext() {
        return session;
    }

    // ------------------------------------------------------------------ page images

    /** One page of the tree, read from or written to a page image. */
    static final class Node {
        int level;
        long next;
        final List<byte[]> keys = new ArrayList<byte[]>();
        final List<Long> children = new ArrayList<Long>();

        static Node read(byte[] data) {
            Node node = new Node();
            node.level = Page.readByte(data, LEVEL_OFFSET);
            node.next = Page.readLong7(data, NEXT_OFFSET);
            int count = Page.readShort(data, COUNT_OFFSET);
            int pos = ENTRIES_OFFSET;
            for (int i = 0; i < count; i++) {
                int len = Page.readShort(data, pos);
                byte[] key = new byte[len];
                System.arraycopy(data, pos + 2, key, 0, len);
                node.keys.add(key);
                pos += 2 + len;
                if (node.level > 0) {
                    node.children.add(Page.readLong7(data, pos));
                    pos += 7;
                }
            }
            return node;
        }

        int size() {
            int size = ENTRIES_OFFSET;
            for (byte[] key : keys) {
                size += 2 + key.length + (level > 0 ? 7 : 0);
            }
            return size;
        }

        void write(byte[] data) {
            Page.writeByte(data, LEVEL_OFFSET, level);
            Page.writeShort(data, COUNT_OFFSET, keys.size());
            Page.writeLong7(data, NEXT_OFFSET, next);
            int pos = ENTRIES_OFFSET;
            for (int i = 0; i < keys.size(); i++) {
                byte[] key = keys.get(i);
                Page.writeShort(data, pos, key.length);
                System.arraycopy(key, 0, data, pos + 2, key.length);
                pos += 2 + key.length;
                if (level > 0) {
                    Page.writeLong7(data, pos, children.get(i));
                    pos += 7;
                }
            }
            java.util.Arrays.fill(data, pos, data.length, (byte) 0);
        }

        /** The index of the first key not less than key, or the number of keys. */
        int find(byte[] key) {
            int lo = 0, hi = keys.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (KeyCodec.compareKeys(keys.get(mid), key) < 0) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            return lo;
        }

        /** The index of the child of an inner page whose keys may hold key. */
        int childIndex(byte[] key) {
            int i = keys.size() - 1;
            while (i > 0 && KeyCodec.compareKeys(keys.get(i), key) > 0) {
                i--;
            }
            return Math.max(i, 0);
        }

        boolean contains(byte[] key) {
            int i = find(key);
            return i < keys.size() && KeyCodec.compareKeys(keys.get(i), key) == 0;
        }
    }

    /** Adds a key to the leaf entries of a page image; a key already present stays once. */
    static void insertIntoImage(byte[] data, byte[] key) {
        Node node = Node.read(data);
        int i = node.find(key);
        if (i < node.keys.size() && KeyCodec.compareKeys(node.keys.get(i), key) == 0) {
            return;
        }
        node.keys.add(i, key);
        if (node.level > 0) {
            throw new MinetraException(2, "Key entry for inner B-tree page");
        }
        node.write(data);
    }

    /** Takes a key from the leaf entries of a page image. */
    static void removeFromImage(byte[] data, byte[] key) {
        Node node = Node.read(data);
        int i = node.find(key);
        if (i < node.keys.size() && KeyCodec.compareKeys(node.keys.get(i), key) == 0) {
            node.keys.remove(i);
            if (node.level > 0) {
                node.children.remove(i);
            }
            node.write(data);
        }
    }

    public static long getPageLsn(byte[] data) {
        return Page.getPageLsn(data);
    }

    /**
     * Checks that a page read for a snapshot is whole: a B-tree page must hold its entries within
     * the page.
     */
    public static void validatePage(ServerSession session, byte[] data, long pageid) {
        if (data == null || data.length < ENTRIES_OFFSET) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) + " has a wrong size");
        }
        if (Page.getPageType(data) != PAGE_TYPE || Page.getPageLsn(data) == 0) {
            return;
        }
        int count = Page.readShort(data, COUNT_OFFSET);
        if (ENTRIES_OFFSET + 2L * count > data.length) {
            throw new MinetraException(2, "Page " + Long.toHexString(pageid) + " is corrupt");
        }
    }

    // ------------------------------------------------------------------ creation and removal

    /** Creates a tree in the segment and returns its root page. */
    public static long create(ServerSession session, AbstractSegment segment, int valueSize, int options) {
        int type = segment.isTemporary() ? TEMPORARY_PAGE_TYPE : PAGE_TYPE;
        Page root = session.newSegmentPage(new DetachableSegment(segment, session), type);
        byte[] data = root.getWritableData();
        initRoot(data, valueSize, options);
        root.flush();
        return root.getPageId();
    }

    private static void initRoot(byte[] data, int valueSize, int options) {
        Node node = new Node();
        node.write(data);
        Page.writeByte(data, VALUE_SIZE_OFFSET, valueSize);
        Page.writeInt(data, OPTIONS_OFFSET, options);
        Page.writeLong(data, ENTRY_COUNT_OFFSET, 0L);
        Page.writeLong(data, NEXT_ID_OFFSET, 0L);
    }

    /** Redoes the creation of a tree with the given root page, logged at lsn. */
    public static void create(ServerSession session, long lsn, long pageid, final int valueSize, final int options) {
        redoOnPage(session, pageid, lsn, new PageChange() {
            public void apply(byte[] data) {
                initRoot(data, valueSize, options);
                Page.writeByte(data, Page.TYPE_OFFSET, PAGE_TYPE);
            }
        });
    }

    /** Frees the page and, for an inner page, the pages below it. */
    public static void freePage(ServerSession session, long pageid) {
        Page page = session.getPage(pageid);
        Node node = Node.read(page.getData(WRITE_LOCK));
        if (node.level > 0) {
            for (long child : node.children) {
                freePage(session, child);
            }
        }
        session.releasePageById(pageid);
    }

    /** Drops the whole tree, as the rollback of its creation. */
    public void drop(long prevLSN) {
        freePage(session, rootPage);
    }

    /** Drops all pages of the tree. */
    @Override
    public void compact() {
        freePage(session, rootPage);
    }

    // ------------------------------------------------------------------ reading

    private Node readNode(long pageId, int lockType) {
        return Node.read(session.getPage(pageId).getData(lockType));
    }

    private int getValueSize() {
        return Page.readByte(session.getPage(rootPage).getData(), VALUE_SIZE_OFFSET);
    }

    /** The leaf page that may hold key. */
    private long findLeaf(byte[] key, int lockType) {
        long pageId = rootPage;
        Node node = readNode(pageId, lockType);
        while (node.level > 0) {
            pageId = node.children.get(key == null ? 0 : node.childIndex(key));
            node = readNode(pageId, lockType);
        }
        return pageId;
    }

    private long firstLeaf() {
        return findLeaf(null, READ_LOCK);
    }

    /** All keys of the tree in order. */
    private List<byte[]> allKeys() {
        List<byte[]> result = new ArrayList<byte[]>();
        long pageId = firstLeaf();
        while (pageId != 0) {
            Node node = readNode(pageId, READ_LOCK);
            result.addAll(node.keys);
            pageId = node.next;
        }
        return result;
    }

    /** The first key of the tree not less than key, or null. */
    public byte[] ceiling(byte[] key) {
        long pageId = findLeaf(key, READ_LOCK);
        while (pageId != 0) {
            Node node = readNode(pageId, READ_LOCK);
            int i = node.find(key);
            if (i < node.keys.size()) {
                return node.keys.get(i);
            }
            pageId = node.next;
        }
        return null;
    }

    /** The number of keys on each leaf page, in key order. */
    List<Integer> leafSizes() {
        List<Integer> sizes = new ArrayList<Integer>();
        long pageId = firstLeaf();
        while (pageId != 0) {
            Node node = readNode(pageId, READ_LOCK);
            sizes.add(node.keys.size());
            pageId = node.next;
        }
        return sizes;
    }

    @Override
    public long getEntryCount() {
        return Page.readLong(session.getPage(rootPage).getData(), ENTRY_COUNT_OFFSET);
    }

    /** The number of levels of the tree. */
    @Override
    public long getDepth() {
        return readNode(rootPage, READ_LOCK).level + 1;
    }

    /** The number of leaf pages of the tree. */
    @Override
    public long getLeafCount() {
        long count = 0;
        long pageId = firstLeaf();
        while (pageId != 0) {
            count++;
            pageId = readNode(pageId, READ_LOCK).next;
        }
        return count;
    }

    private long countPages(long pageId) {
        Node node = readNode(pageId, READ_LOCK);
        long count = 1;
        if (node.level > 0) {
            for (long child : node.children) {
                count += countPages(child);
            }
        }
        return count;
    }

    @Override
    public long getStoragePages() {
        return countPages(rootPage);
    }

    /** The number of keys, of leaf pages and of levels. */
    @Override
    public long[] getFreePages() {
        return new long[] { getEntryCount(), getLeafCount(), getDepth() };
    }

    /** Locks the tree with the given lock type and returns its root page. */
    @Override
    public long getPageId(int lockType, long timeout) {
        session.hasPage(owner(), lockType);
        return rootPage;
    }

    // ------------------------------------------------------------------ changing

    @Override
    public void insert(byte[] key) {
        List<Long> path = new ArrayList<Long>();
        long pageId = rootPage;
        Node node = readNode(pageId, WRITE_LOCK);
        while (node.level > 0) {
            path.add(pageId);
            pageId = node.children.get(node.childIndex(key));
            node = readNode(pageId, WRITE_LOCK);
        }
        int i = node.find(key);
        if (i < node.keys.size() && KeyCodec.compareKeys(node.keys.get(i), key) == 0) {
            return;
        }
        node.keys.add(i, key);
        store(path, pageId, node);
        changeEntryCount(1);
    }

    @Override
    public void remove(byte[] key) {
        long pageId = findLeaf(key, WRITE_LOCK);
        Node node = readNode(pageId, WRITE_LOCK);
        int i = node.find(key);
        if (i < node.keys.size() && KeyCodec.compareKeys(node.keys.get(i), key) == 0) {
            node.keys.remove(i);
            byte[] data = session.getPage(pageId).getWritableData();
            writeKeepingRoot(pageId, node, data);
            changeEntryCount(-1);
        }
    }

    private void changeEntryCount(long delta) {
        byte[] data = session.getPage(rootPage).getWritableData();
        Page.writeLong(data, ENTRY_COUNT_OFFSET, Page.readLong(data, ENTRY_COUNT_OFFSET) + delta);
    }

    /** Writes a node; the root fields (37 to 57) are left as they are. */
    private void writeKeepingRoot(long pageId, Node node, byte[] data) {
        node.write(data);
    }

    /**
     * Stores a changed node, splitting it when it no longer fits its page; path holds the inner
     * pages above it, the root first.
     */
    private void store(List<Long> path, long pageId, Node node) {
        int pageSize = session.getPageSize();
        if (node.size() <= pageSize) {
            writeKeepingRoot(pageId, node, session.getPage(pageId).getWritableData());
            return;
        }
        // split where the entries reach half of their bytes, keeping an entry on each side
        int total = node.size() - ENTRIES_OFFSET;
        int half = 0;
        int bytes = 0;
        while (half < node.keys.size() - 1 && (half == 0 || bytes < total / 2)) {
            bytes += 2 + node.keys.get(half).length + (node.level > 0 ? 7 : 0);
            half++;
        }
        Node right = new Node();
        right.level = node.level;
        right.keys.addAll(node.keys.subList(half, node.keys.size()));
        node.keys.subList(half, node.keys.size()).clear();
        if (node.level > 0) {
            right.children.addAll(node.children.subList(half, node.children.size()));
            node.children.subList(half, node.children.size()).clear();
        }
        byte[] splitKey = right.keys.get(0);
        if (pageId == rootPage) {
            // the root keeps its page: its halves move to two new pages below it
            Page leftPage = session.newPage(owner(), pageType());
            Page rightPage = session.newPage(owner(), pageType());
            right.next = node.next;
            node.next = node.level == 0 ? rightPage.getPageId() : 0;
            right.write(rightPage.getWritableData());
            node.write(leftPage.getWritableData());
            Node root = new Node();
            root.level = node.level + 1;
            root.keys.add(new byte[0]);
            root.children.add(leftPage.getPageId());
            root.keys.add(splitKey);
            root.children.add(rightPage.getPageId());
            writeKeepingRoot(rootPage, root, session.getPage(rootPage).getWritableData());
            return;
        }
        Page rightPage = session.newPage(owner(), pageType());
        if (node.level == 0) {
            right.next = node.next;
            node.next = rightPage.getPageId();
        }
        right.write(rightPage.getWritableData());
        node.write(session.getPage(pageId).getWritableData());
        long parentId = path.remove(path.size() - 1);
        Node parent = readNode(parentId, WRITE_LOCK);
        int at = parent.childIndex(splitKey) + 1;
        parent.keys.add(at, splitKey);
        parent.children.add(at, rightPage.getPageId());
        store(path, parentId, parent);
    }

    /** The owner of the pages of this tree: that of its root. */
    private long owner() {
        return Page.getOwnerId(session.getPage(rootPage).getData());
    }

    /** The page type of the pages of this tree: that of its root. */
    private int pageType() {
        return Page.getPageType(session.getPage(rootPage).getData());
    }

    /** The next id kept in the root. */
    public long getNextId() {
        return Page.readLong(session.getPage(rootPage).getData(), NEXT_ID_OFFSET);
    }

    /** Sets the next id kept in the root. */
    @Override
    public void setRoot(long id) {
        Page.writeLong(session.getPage(rootPage).getWritableData(), NEXT_ID_OFFSET, id);
    }

    // ------------------------------------------------------------------ scans and lookups

    @Override
    public BTreeIterator iterate(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending) {
        return new TreeIterator(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
    }

    public BTreeIterator createIterator(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending) {
        return iterate(start, end, startPrefix, endPrefix, startExclusive, endExclusive, descending);
    }

    @Override
    public void close(BTreeIterator iterator) {
        iterator.reset();
    }

    /** Compares key to a bound; a key that starts with a prefix bound counts as equal. */
    private static int compareToBound(byte[] key, byte[] bound, boolean prefix) {
        if (prefix && key.length >= bound.length
                && KeyCodec.compareBytes(key, 0, bound.length, bound, 0, bound.length) == 0) {
            return 0;
        }
        return KeyCodec.compareKeys(key, bound);
    }

    /** A scan of this tree; the keys of the range are read in one pass. */
    private final class TreeIterator extends BTreeIterator {
        private final byte[] start;
        private final byte[] end;
        private final boolean startPrefix;
        private final boolean endPrefix;
        private final boolean startExclusive;
        private final boolean endExclusive;

        TreeIterator(byte[] start, byte[] end, boolean startPrefix, boolean endPrefix,
                boolean startExclusive, boolean endExclusive, boolean descending) {
            super(BTree.this, rootPage, descending);
            this.start = start;
            this.end = end;
            this.startPrefix = startPrefix;
            this.endPrefix = endPrefix;
            this.startExclusive = startExclusive;
            this.endExclusive = endExclusive;
        }

        private boolean inRange(byte[] key) {
            int sign = isDescending() ? -1 : 1;
            if (start != null) {
                int c = sign * compareToBound(key, start, startPrefix);
                if (c < 0 || (c == 0 && startExclusive)) {
                    return false;
                }
            }
            if (end != null) {
                int c = sign * compareToBound(key, end, endPrefix);
                if (c > 0 || (c == 0 && endExclusive)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Reads the search keys of the range: with a value size, the zero byte and the value are
         * cut from each entry and each search key is handed over once.
         */
        @Override
        protected void fetchBatch() {
            int valueSize = getValueSize();
            List<byte[]> keys = new ArrayList<byte[]>();
            byte[] previous = null;
            for (byte[] entry : allKeys()) {
                byte[] key = entry;
                if (valueSize > 0 && entry.length > valueSize) {
                    key = java.util.Arrays.copyOf(entry, entry.length - valueSize - 1);
                }
                if (previous == null || !java.util.Arrays.equals(previous, key)) {
                    keys.add(key);
                    previous = key;
                }
            }
            if (isDescending()) {
                java.util.Collections.reverse(keys);
            }
            for (byte[] key : keys) {
                if (inRange(key)) {
                    addKey(key);
                }
            }
            setExhausted();
        }
    }

    @Override
    public SizedText lookup(byte[] key, int lockType) {
        return new IndexKeyIterator(this, key, lockType, 0L, 0L, 0, 0);
    }

    /**
     * Moves the iterator to the value after the one it returned last (its previous value) and
     * hands it over in currentValue, which stays null when the key has no further value.
     */
    public void fetchNext(IndexKeyIterator iterator, int lockType) {
        int valueSize = getValueSize();
        byte[] key = iterator.key;
        int keyLength = key == null ? 0 : key.length + 1;
        byte[] last = iterator.previousValue;
        byte[] from = new byte[keyLength + (last == null ? 0 : last.length)];
        if (key != null) {
            System.arraycopy(key, 0, from, 0, key.length);
        }
        if (last != null) {
            System.arraycopy(last, 0, from, keyLength, last.length);
        }
        int mode = lockType > WRITE_LOCK ? WRITE_LOCK : Math.max(lockType, READ_LOCK);
        long pageId = findLeaf(from, mode);
        iterator.currentValue = null;
        while (pageId != 0) {
            Node node = readNode(pageId, mode);
            for (int i = node.find(from); i < node.keys.size(); i++) {
                byte[] entry = node.keys.get(i);
                if (last != null && KeyCodec.compareKeys(entry, from) == 0) {
                    continue;
                }
                if (key != null) {
                    if (entry.length < keyLength
                            || KeyCodec.compareBytes(entry, 0, key.length, key, 0, key.length) != 0
                            || entry[key.length] != 0) {
                        return;
                    }
                    if (entry.length != keyLength + valueSize) {
                        continue;
                    }
                }
                byte[] value = new byte[valueSize];
                System.arraycopy(entry, entry.length - valueSize, value, 0, valueSize);
                iterator.currentValue = value;
                iterator.pageId = pageId;
                iterator.keyNum = i;
                iterator.pageLSN = Page.getPageLsn(session.getPage(pageId).getData());
                return;
            }
            pageId = node.next;
        }
    }

    @Override
    public IndexResult query(List<Integer> keyTypes, Query query, List<?> fixedKeys, int ftiIndex, long numberOfIndexedValues) {
        return FullTextSearch.searchKeys(new KeyRangeIndex(this, keyTypes, numberOfIndexedValues), query, fixedKeys, ftiIndex);
    }

    // ------------------------------------------------------------------ redo and undo

    /** A change of a page image made by redo. */
    interface PageChange {
        void apply(byte[] data);
    }

    /** Applies a change logged at lsn to a page that does not hold it yet. */
    static void redoOnPage(ServerSession session, long pageId, long lsn, PageChange change) {
        DatabaseServer server = session.getStorage();
        if (server.getDataFile(pageId) == null) {
            return;
        }
        BufferPool pool = session.getBufferPool();
        BufferFrame current = pool.getPage(server, pageId);
        if (lsn <= current.getPageLsn()) {
            return;
        }
        Page page = new Page(session, pageId);
        BufferFrame frame = pool.makeWritable(pageId, current, page);
        page.setBuffer(frame);
        change.apply(frame.getData());
        pool.markDirty(session, frame, lsn);
        frame.setPageLsn(lsn);
        pool.releasePage(session, pageId, frame, true);
        page.invalidate();
    }

    private void redoOnPage(long pageId, long lsn, PageChange change) {
        redoOnPage(session, pageId, lsn, change);
    }

    public void redoInsert(long pageId, final byte[] key, long lsn) {
        redoOnPage(pageId, lsn, new PageChange() {
            public void apply(byte[] data) {
                insertIntoImage(data, key);
            }
        });
    }

    /** Rolls back an insert: the key is taken out of the tree again. */
    public void undoInsert(long pageId, byte[] key, long prevLSN) {
        remove(key);
    }

    /**
     * Redoes the change of a root entry: the logged key is a separator followed by the 7-byte id
     * of its child, added to the inner page.
     */
    public void redoRootChange(long pageId, final byte[] key, long lsn) {
        redoOnPage(pageId, lsn, new PageChange() {
            public void apply(byte[] data) {
                addInnerEntry(data, key);
            }
        });
    }

    /** Rolls back the change of a root entry: the separator is taken out of the inner page. */
    public void undoRootChange(long pageId, byte[] key, long prevLSN) {
        Page page = session.getPage(pageId);
        byte[] data = page.getWritableData();
        Node node = Node.read(data);
        byte[] separator = new byte[key.length - 7];
        System.arraycopy(key, 0, separator, 0, separator.length);
        int i = node.find(separator);
        if (i < node.keys.size() && KeyCodec.compareKeys(node.keys.get(i), separator) == 0) {
            node.keys.remove(i);
            node.children.remove(i);
            writeKeepingRoot(pageId, node, data);
        }
    }

    private static void addInnerEntry(byte[] data, byte[] key) {
        byte[] separator = new byte[key.length - 7];
        System.arraycopy(key, 0, separator, 0, separator.length);
        long child = Page.readLong7(key, separator.length);
        Node node = Node.read(data);
        if (node.contains(separator)) {
            return;
        }
        int at = node.keys.isEmpty() ? 0 : node.childIndex(separator) + 1;
        node.keys.add(at, separator);
        node.children.add(at, child);
        node.write(data);
    }

    /**
     * Redoes a split: the new child gets the logged contents (page bytes from 19 on), the old
     * child keeps the keys below the split key and links to the new child, and the parent gets the
     * split key for the new child at parentkeynum.
     */
    public void redoSplit(long parent, long oldchild, final long newchild, final long nextchild,
            final int parentkeynum, final byte[] splitKey, final byte[] newchildData, long lsn) {
        redoOnPage(newchild, lsn, new PageChange() {
            public void apply(byte[] data) {
                System.arraycopy(newchildData, 0, data, 19, Math.min(newchildData.length, data.length - 19));
            }
        });
        redoOnPage(oldchild, lsn, new PageChange() {
            public void apply(byte[] data) {
                Node node = Node.read(data);
                int at = node.find(splitKey);
                node.keys.subList(at, node.keys.size()).clear();
                if (node.level > 0) {
                    node.children.subList(at, node.children.size()).clear();
                } else {
                    node.next = newchild;
                }
                node.write(data);
            }
        });
        redoOnPage(parent, lsn, new PageChange() {
            public void apply(byte[] data) {
                Node node = Node.read(data);
                int at = Math.min(parentkeynum, node.keys.size());
                node.keys.add(at, splitKey);
                node.children.add(at, newchild);
                node.write(data);
            }
        });
    }

    /** Redoes the setting of the next id kept in the root. */
    public void setNextId(final long nextId, long lsn) {
        redoOnPage(rootPage, lsn, new PageChange() {
            public void apply(byte[] data) {
                Page.writeLong(data, NEXT_ID_OFFSET, nextId);
            }
        });
    }
}
