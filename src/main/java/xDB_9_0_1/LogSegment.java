package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A segment (version 1) that keeps its free space as a list of free extents in its super page,
 * the header page of its first data file. The list is changed like any page of a transaction: the
 * change is logged as a page difference, so it is rolled back with the transaction and redone
 * after a crash; the transaction holds a write lock on the super page until it ends. Pages that
 * the list cannot take (when the super page is full) are left out of it.
 * <p>Super page layout after the page and data file headers: number of extents (4 bytes at 40),
 * then the extents in page id order, each the first page id (7 bytes) and the page count (4
 * bytes). A temporary segment keeps its list in memory only.</p>
 * <p>This version keeps no free space trees; the log records of such trees (tree leaves, splits,
 * new roots, child links, head and tail pages) are never written by it, and redoing or rolling
 * back one fails with an error that names the record.</p>
 */
public class LogSegment extends AbstractSegment {

    /** Offset of the number of free extents in the super page. */
    static final int COUNT_OFFSET = 40;

    /** Offset of the first free extent in the super page. */
    static final int LIST_OFFSET = 44;

    /** The size of one extent entry. */
    static final int ENTRY_SIZE = 11;

    /** Lock type for changing the free list. */
    private static final int WRITE_LOCK = 1;

    /** The free extents of a temporary segment. */
    private final TreeMap<Long, Integer> temporaryFree = new TreeMap<Long, Integer>();

    /** A change of the free list, giving a result. */
    private interface ListChange<R> {
        R apply(TreeMap<Long, Integer> free);
    }

    public LogSegment(ServerDatabase database, String segId, boolean temp, int segmentVersion,
            SegmentState segmentState, SegmentUsage usage) {
        super(database, segId, temp, segmentVersion, segmentState, usage);
    }

    // ---------------------------------------------------------------- the list on the page

    private int capacity() {
        return (getServer().getPageSize() - LIST_OFFSET) / ENTRY_SIZE;
    }

    static TreeMap<Long, Integer> readList(byte[] data) {
        TreeMap<Long, Integer> free = new TreeMap<Long, Integer>();
        int count = Page.readInt(data, COUNT_OFFSET);
        int pos = LIST_OFFSET;
        for (int i = 0; i < count; i++) {
            free.put(Page.readLong7(data, pos), Page.readInt(data, pos + 7));
            pos += ENTRY_SIZE;
        }
        return free;
    }

    private void writeList(byte[] data, TreeMap<Long, Integer> free) {
        // When the list does not fit, the smallest extents are left out.
        int capacity = capacity();
        while (free.size() > capacity) {
            Long smallest = null;
            for (Map.Entry<Long, Integer> e : free.entrySet()) {
                if (smallest == null || e.getValue() < free.get(smallest)) {
                    smallest = e.getKey();
                }
            }
            free.remove(smallest);
        }
        Page.writeInt(data, COUNT_OFFSET, free.size());
        int pos = LIST_OFFSET;
        for (Map.Entry<Long, Integer> e : free.entrySet()) {
            Page.writeLong7(data, pos, e.getKey());
            Page.writeInt(data, pos + 7, e.getValue());
            pos += ENTRY_SIZE;
        }
    }

    /** Reads the free list without changing it. */
    private TreeMap<Long, Integer> currentList() {
        if (isTemporary()) {
            synchronized (this) {
                return new TreeMap<Long, Integer>(temporaryFree);
            }
        }
        DatabaseServer server = getServer();
        BufferFrame superPage = server.getBufferPool().getPage(server, getSuperPageId());
        return readList(superPage.getData());
    }

    /**
     * Changes the free list in the session's transaction: the super page is locked, changed on a
     * copy and written back through the session, which logs the difference.
     */
    private <R> R change(ServerSession session, ListChange<R> change) {
        if (isTemporary()) {
            synchronized (this) {
                return change.apply(temporaryFree);
            }
        }
        long superId = getSuperPageId();
        session.hasPage(superId, WRITE_LOCK);
        DatabaseServer server = getServer();
        BufferPool pool = server.getBufferPool();
        synchronized (this) {
            BufferFrame current = pool.getPage(server, superId);
            BufferFrame copy = pool.copyPage(superId, current, null);
            TreeMap<Long, Integer> free = readList(copy.getData());
            R result = change.apply(free);
            writeList(copy.getData(), free);
            session.writePage(copy, true);
            return result;
        }
    }

    /** Adds the range to the free extents, joining it with its neighbours. */
    static void addRange(TreeMap<Long, Integer> free, long first, int numPages) {
        if (numPages <= 0) {
            return;
        }
        long end = first + numPages;
        Map.Entry<Long, Integer> before = free.floorEntry(first);
        if (before != null && before.getKey() + before.getValue() >= first) {
            // overlaps or touches the extent before
            first = before.getKey();
            end = Math.max(end, before.getKey() + before.getValue());
            free.remove(before.getKey());
        }
        Map.Entry<Long, Integer> after = free.ceilingEntry(first);
        while (after != null && after.getKey() <= end
                && AbstractFederation.getFileNumber(after.getKey()) == AbstractFederation.getFileNumber(first)) {
            end = Math.max(end, after.getKey() + after.getValue());
            free.remove(after.getKey());
            after = free.ceilingEntry(first);
        }
        free.put(first, (int) (end - first));
    }

    /** Takes the range out of the free extents, where it is free. */
    static void removeRange(TreeMap<Long, Integer> free, long first, int numPages) {
        long end = first + numPages;
        Long start = free.floorKey(first);
        if (start == null) {
            start = first;
        }
        for (Map.Entry<Long, Integer> e : new ArrayList<Map.Entry<Long, Integer>>(
                free.subMap(start, true, end, false).entrySet())) {
            long eFirst = e.getKey();
            long eEnd = eFirst + e.getValue();
            if (eEnd <= first) {
                continue;
            }
            free.remove(eFirst);
            if (eFirst < first) {
                free.put(eFirst, (int) (first - eFirst));
            }
            if (eEnd > end) {
                free.put(end, (int) (eEnd - end));
            }
        }
    }

    // ---------------------------------------------------------------- AbstractSegment

    @Override
    public void writePage(long pageId, byte[] data) {
        getServer().writePage(pageId, data);
    }

    /** Takes one free page, or returns 0 when no page is free. */
    @Override
    public long getFreePage(ServerSession session) {
        return change(session, new ListChange<Long>() {
            public Long apply(TreeMap<Long, Integer> free) {
                Map.Entry<Long, Integer> e = free.firstEntry();
                if (e == null) {
                    return 0L;
                }
                free.remove(e.getKey());
                if (e.getValue() > 1) {
                    free.put(e.getKey() + 1, e.getValue() - 1);
                }
                return e.getKey();
            }
        });
    }

    /**
     * Takes free pages: desiredSize pages from the first extent that has as many, else the whole
     * largest extent (at most maxSize pages). Returns null when no page is free.
     */
    @Override
    public Extent findFreeExtent(ServerSession session, final int desiredSize, final int maxSize) {
        return change(session, new ListChange<Extent>() {
            public Extent apply(TreeMap<Long, Integer> free) {
                Map.Entry<Long, Integer> chosen = null;
                for (Map.Entry<Long, Integer> e : free.entrySet()) {
                    if (e.getValue() >= desiredSize) {
                        chosen = e;
                        break;
                    }
                    if (chosen == null || e.getValue() > chosen.getValue()) {
                        chosen = e;
                    }
                }
                if (chosen == null) {
                    return null;
                }
                int take = Math.min(chosen.getValue(), Math.min(desiredSize, maxSize));
                if (take <= 0) {
                    return null;
                }
                long first = chosen.getKey();
                removeRange(free, first, take);
                return new Extent(first, take);
            }
        });
    }

    /** Gives pages back to the free space, at the end of the transaction that held them. */
    @Override
    public void releaseExtent(ServerSession session, final long firstPage, final int numPages, long lsn) {
        change(session, new ListChange<Void>() {
            public Void apply(TreeMap<Long, Integer> free) {
                addRange(free, firstPage, numPages);
                return null;
            }
        });
    }

    @Override
    public void freeRange(ServerSession session, final long firstPage, final int numPages) {
        change(session, new ListChange<Void>() {
            public Void apply(TreeMap<Long, Integer> free) {
                addRange(free, firstPage, numPages);
                return null;
            }
        });
    }

    /** Takes the given range out of the free space, e.g. when its pages were put to use. */
    @Override
    public void moveExtent(ServerSession session, final long firstPage, final int numPages, long lsn) {
        change(session, new ListChange<Void>() {
            public Void apply(TreeMap<Long, Integer> free) {
                removeRange(free, firstPage, numPages);
                return null;
            }
        });
    }

    /** Reads the sizes of the data files of the segment again; their handles open at the next access. */
    @Override
    public void onAttach(boolean redo) {
        for (DataFile file : getDatafiles()) {
            file.reopen();
        }
    }

    /** Writes the changed pages and drops the segment's pages from the buffer pool. */
    @Override
    public void onDetach(boolean isDetachPoint, boolean redo) {
        DatabaseServer server = getServer();
        BufferPool pool = server.getBufferPool();
        pool.flushAll();
        server.syncDataFiles(false);
        for (DataFile file : getDatafiles()) {
            pool.removeFile(file.getFileId());
        }
    }

    /** The pages of the segment: those of its data files without their header pages. */
    @Override
    public long getPageCount() {
        long total = 0;
        for (DataFile file : getDatafiles()) {
            total += file.getPageCount() - 1;
        }
        return total;
    }

    @Override
    public long getFreePageCount() {
        long total = 0;
        for (int num : currentList().values()) {
            total += num;
        }
        return total;
    }

    /** Clears the bits of the free pages of the given file. */
    @Override
    public void markPages(BitSet bits, int fileId) {
        Iterator<Map.Entry<Long, Integer>> it = currentList().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Integer> e = it.next();
            if (AbstractFederation.getFileNumber(e.getKey()) == fileId) {
                int local = (int) AbstractFederation.getLocalPageId(e.getKey());
                bits.clear(local, local + e.getValue());
            }
        }
    }

    /** Nothing to drop: the free list is read from the super page each time. */
    @Override
    public void clearCache() {
    }

    // ---------------------------------------------------------------- tree records

    /** Fails the redo or rollback of a free space tree record, which this version never writes. */
    static MinetraException unsupported(String operation, long lsn) {
        return new MinetraException(2, "Log record at lsn " + Long.toHexString(lsn) + " (" + operation
                + ") belongs to a free space tree, which this version does not keep");
    }

    public void applyLeaf(long lsn, long pageId, int key, boolean isSizeTree, long firstPage, int numPages) {
        throw unsupported("tree leaf", lsn);
    }

    public void restoreLeaf(ServerSession session, boolean isSizeTree, long firstPage, int numPages, long lsn) {
        throw unsupported("tree leaf", lsn);
    }

    public void restoreSizeTreeLeaf(ServerSession session, long firstPage, int numPages, long lsn) {
        throw unsupported("size tree leaf", lsn);
    }

    public void applySplit(long lsn, long pageId, long child, long newPage, int keynum, long first, int num,
            int key, boolean sizeTree, byte[] record, int extraOffset, int extraLength) {
        throw unsupported("tree split", lsn);
    }

    public void redoNewRoot(long lsn, long pageId, long oldRoot, int oldHigh, boolean isSizeTree) {
        throw unsupported("new tree root", lsn);
    }

    public void linkChild(long lsn, long parent, int parentKeynum, boolean isSizeTree) {
        throw unsupported("child link", lsn);
    }

    public void unlinkChild(ServerSession session, long child, long lsn) {
        throw unsupported("child link", lsn);
    }

    public void redoTree(ServerSession session, long root, long lsn) {
        throw unsupported("tree creation", lsn);
    }

    public void undoTree(long lsn, boolean isSizeTree) {
        throw unsupported("tree creation", lsn);
    }

    public void redoSizeTreeRecord(long lsn, long pageId, int key, boolean isSizeTree) {
        throw unsupported("size tree key", lsn);
    }

    public void redoTail(ServerSession session, long pageId, int tailInPage, long lsn) {
        throw unsupported("tail page", lsn);
    }

    public void undoTail(ServerSession session, long lsn, long pageId, int tailInPage, long firstPage, int numPages) {
        throw unsupported("tail page", lsn);
    }

    public void recordTailLink(long lsn, long pageId, int tailInPage) {
        throw unsupported("tail link", lsn);
    }

    public void setNextHead(long lsn, long nextHeadId) {
        throw unsupported("next head", lsn);
    }

    public void resetHead(ServerSession session, long headId, long lsn) {
        throw unsupported("next head", lsn);
    }

    public void updateNextHead(long lsn, long headId, long nextHeadId) {
        throw unsupported("head page", lsn);
    }
}
