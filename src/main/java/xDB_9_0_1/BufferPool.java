package xDB_9_0_1;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The page buffer of one database: the current frame ({@link BufferFrame}) of each page read or changed,
 * in least recently used order. A changed frame stays dirty in the pool until it is written to
 * disk by a checkpoint ({@link #flushAll()}) or by washing; the log is forced up to the frame's
 * page LSN first (write ahead logging). Clean frames are dropped when the pool holds more pages
 * than the cache size. Temporary pages have no file: they stay in the pool until freed.
 * <p>All methods lock the pool.</p>
 */
public final class BufferPool {

    /** Cache size used when no page cache was given. */
    private static final int DEFAULT_CACHE_PAGES = 4096;

    private final AbstractFederation database;

    private final PageCacheImpl pageCache;

    /** The server whose files hold the pages; null for a client. */
    private DatabaseServer server;

    /** The frames in access order, eldest first. */
    private final LinkedHashMap<Long, BufferFrame> frames = new LinkedHashMap<Long, BufferFrame>(256, 0.75f, true);

    /** Private copies between prepareWrite and putPage, with the end of the log before their record. */
    private final Map<BufferFrame, Long> pendingWrites = new IdentityHashMap<BufferFrame, Long>();

    /** True while writes to the data files are suspended. */
    private boolean diskWritesSuspended;

    @Statistic(name = "buffer pool hits", index = 0)
    private long hits;

    @Statistic(name = "buffer pool misses", index = 1)
    private long misses;

    @Statistic(name = "buffer pool pages washed", index = 2)
    private long washes;

    public BufferPool(AbstractFederation database, PageCacheImpl pageCache) {
        this.database = database;
        this.pageCache = pageCache;
    }

    /** Binds the pool to the server whose data files hold its pages. */
    public synchronized void attach(DatabaseServer server) {
        this.server = server;
    }

    public int getCachePages() {
        int pages = pageCache == null ? 0 : pageCache.getCachePages();
        return pages > 0 ? pages : DEFAULT_CACHE_PAGES;
    }

    public boolean isLocked() {
        return Thread.holdsLock(this);
    }

    private int pageSize() {
        return database.getPageSize();
    }

    // ---------------------------------------------------------------- new frames

    /** A new, zeroed private frame of the given handle. */
    public synchronized BufferFrame createPageImpl(long pageId, Page page) {
        return new BufferFrame(this, pageId, new byte[pageSize()], page);
    }

    /** A new, zeroed frame that is not in the pool yet (see {@link #putPage(long, BufferFrame)}). */
    public synchronized BufferFrame createPage(long pageId, Page page) {
        return new BufferFrame(this, pageId, new byte[pageSize()], page);
    }

    /** A private copy of the frame, for the given handle (or for a snapshot when null). */
    public synchronized BufferFrame copyPage(long pageId, BufferFrame frame, Page page) {
        byte[] copy = frame.getData().clone();
        return new BufferFrame(this, pageId, copy, page);
    }

    /** A private copy of the frame for redo, owned by the given handle. */
    public synchronized BufferFrame makeWritable(long pageId, BufferFrame frame, Page page) {
        return copyPage(pageId, frame, page);
    }

    // ---------------------------------------------------------------- lookup

    /** The frame of the page if it is in the pool, else null. */
    public synchronized BufferFrame getCachedPage(long pageId) {
        BufferFrame frame = frames.get(pageId);
        if (frame != null) {
            frame.setReferenced();
        }
        return frame;
    }

    /** The current frame of the page, read from its data file when not in the pool. */
    public synchronized BufferFrame getPage(DatabaseServer server, long pageId) {
        BufferFrame frame = frames.get(pageId);
        if (frame != null) {
            hits++;
            frame.setReferenced();
            return frame;
        }
        misses++;
        byte[] data = new byte[pageSize()];
        if (!AbstractSession.isTemporaryPageId(pageId)) {
            DatabaseServer s = server != null ? server : this.server;
            s.readPage(pageId, data);
        }
        frame = new BufferFrame(this, pageId, data, null);
        install(pageId, frame);
        return frame;
    }

    /**
     * The current frame of the page, pinned for changing in place. The caller gives it back with
     * {@link BufferFrame#release(DatabaseServer)}; it is then dirty with the page LSN it holds.
     */
    public synchronized BufferFrame getWritablePage(DatabaseServer server, long pageId) {
        BufferFrame frame = getPage(server, pageId);
        frame.pin();
        return frame;
    }

    /**
     * Same as getWritablePage, for the redo of a change logged at lsn. A page that was never
     * written (page LSN 0, as in a file a replica has just created) counts as older than the
     * record, so the redo applies to it.
     */
    public synchronized BufferFrame getPageForRedo(DatabaseServer server, long pageId, long lsn) {
        BufferFrame frame = getWritablePage(server, pageId);
        if (frame.getPageLsn() == 0) {
            frame.setPageLsn(lsn - 1);
        }
        return frame;
    }

    /** Same as getWritablePage. */
    public synchronized BufferFrame getPageForUpdate(DatabaseServer server, long pageId) {
        return getWritablePage(server, pageId);
    }

    synchronized void releaseWritable(BufferFrame frame) {
        frame.unpin();
        frame.markDirty(frame.getPageLsn());
        trim();
    }

    // ---------------------------------------------------------------- changes

    /**
     * Called before a private copy is logged and put back: stamps its checksum, and holds the
     * checkpoint's redo point at the end of the log until the copy is put back.
     */
    public synchronized void prepareWrite(ServerSession session, BufferFrame frame, long lsn) {
        frame.prepareWrite();
        pendingWrites.put(frame, session.getStorage().getLogManager().getNextLSN());
    }

    /** Records that the frame holds a change logged at lsn. */
    public synchronized void markDirty(ServerSession session, BufferFrame frame, long lsn) {
        frame.markDirty(lsn);
    }

    /**
     * Makes the changed private copy the current frame of the page. The change was logged at the
     * copy's page LSN, which becomes the frame's recovery LSN unless it was dirty before.
     */
    public synchronized void putPage(ServerSession session, long pageId, BufferFrame frame, boolean hasUndoRecord) {
        pendingWrites.remove(frame);
        BufferFrame current = frames.get(pageId);
        BufferFrame installed = new BufferFrame(this, pageId, frame.getData(), null);
        if (current != null && current.isDirty()) {
            installed.markDirty(current.getRecoveryLsn());
        }
        installed.markDirty(frame.getPageLsn());
        install(pageId, installed);
        trim();
    }

    /** Puts a frame received from the server into the pool as the current one (client side). */
    public synchronized void putPage(long pageId, BufferFrame frame) {
        install(pageId, new BufferFrame(this, pageId, frame.getData(), null));
        trim();
    }

    /** Puts a redone private copy back as the current frame of the page. */
    public synchronized void releasePage(ServerSession session, long pageId, BufferFrame frame, boolean dirty) {
        BufferFrame current = frames.get(pageId);
        BufferFrame installed = new BufferFrame(this, pageId, frame.getData(), null);
        if (current != null && current.isDirty()) {
            installed.markDirty(current.getRecoveryLsn());
        }
        if (dirty || frame.isDirty()) {
            installed.markDirty(frame.isDirty() ? frame.getRecoveryLsn() : frame.getPageLsn());
        }
        install(pageId, installed);
        trim();
    }

    /** Client side: the session wrote the page, its contents become the cached frame. */
    public synchronized void updatePage(RemoteSession session, BufferFrame frame) {
        long pageId = frame.getPageId();
        install(pageId, new BufferFrame(this, pageId, frame.getData().clone(), null));
        trim();
    }

    private void install(long pageId, BufferFrame frame) {
        BufferFrame old = frames.put(pageId, frame);
        if (old != null && old != frame) {
            frame.setAge(old.getAge());
        }
    }

    // ---------------------------------------------------------------- writing

    /** Writes the frame to its data file, forcing the log up to its page LSN first. */
    public synchronized void wash(BufferFrame frame) {
        if (!frame.isDirty() || diskWritesSuspended || server == null) {
            return;
        }
        long pageId = frame.getPageId();
        if (AbstractSession.isTemporaryPageId(pageId) || server.getDataFile(pageId) == null) {
            return;
        }
        long lsn = frame.getPageLsn();
        if (lsn != 0) {
            server.getLogManager().flushTo(lsn);
        }
        byte[] data = frame.getData();
        Page.updateChecksum(data);
        server.writePage(pageId, data);
        frame.markClean();
        washes++;
    }

    /** Writes every dirty frame to disk. */
    public synchronized void flushAll() {
        for (BufferFrame frame : new ArrayList<BufferFrame>(frames.values())) {
            if (frame.isDirty()) {
                wash(frame);
            }
        }
    }

    /**
     * The lowest recovery LSN of a dirty frame that still waits for disk or of a copy being
     * logged, or Long.MAX_VALUE.
     */
    public synchronized long getOldestDirtyLSN() {
        long oldest = Long.MAX_VALUE;
        for (long lsn : pendingWrites.values()) {
            oldest = Math.min(oldest, lsn);
        }
        for (BufferFrame frame : frames.values()) {
            if (frame.isDirty() && !AbstractSession.isTemporaryPageId(frame.getPageId())) {
                long lsn = frame.getRecoveryLsn();
                if (lsn != 0 && lsn < oldest) {
                    oldest = lsn;
                }
            }
        }
        return oldest;
    }

    /** Called when a checkpoint was written; the LSN is that of the previous checkpoint. */
    public synchronized void checkpointCompleted(long previousCheckpointLsn) {
        trim();
    }

    /**
     * Called on a replica when a checkpoint record of the master was redone: the frames changed
     * before the checkpoint's redo LSN are written, so that the replica's data files are as
     * recent as the checkpoint says.
     */
    public synchronized void setRedoLsn(long redoLsn) {
        for (BufferFrame frame : new ArrayList<BufferFrame>(frames.values())) {
            if (frame.isDirty() && frame.getRecoveryLsn() < redoLsn) {
                wash(frame);
            }
        }
    }

    /** Stops writes to the data files, after writing all dirty frames when flushCache is set. */
    public synchronized void suspendDiskWrites(boolean flushCache) {
        if (flushCache) {
            flushAll();
        }
        diskWritesSuspended = true;
    }

    public synchronized void resumeDiskWrites() {
        diskWritesSuspended = false;
        trim();
    }

    /**
     * Called after recovery: the frames redone during recovery are written to disk so the data
     * files are up to date before work begins.
     */
    public synchronized void recover() {
        flushAll();
    }

    /** Drops the frames of a data file that is being removed. */
    public synchronized void removeFile(int fileId) {
        Iterator<Map.Entry<Long, BufferFrame>> it = frames.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, BufferFrame> e = it.next();
            if (AbstractFederation.getFileNumber(e.getKey()) == fileId) {
                it.remove();
            }
        }
    }

    /**
     * Keeps the frame as the current one of a temporary page, changed in place; it is never
     * written to disk nor dropped until the page is freed.
     */
    public synchronized void keepTemporary(long pageId, BufferFrame frame) {
        if (frames.get(pageId) != frame) {
            install(pageId, frame);
        }
        frame.markDirty(0L);
    }

    /** Drops the frame of a freed temporary page. */
    public synchronized void dropTemporary(long pageId) {
        frames.remove(pageId);
    }

    /** Drops the frames of a range of pages that are taken for new contents. */
    public synchronized void claimPages(long firstPage, int numPages) {
        for (int i = 0; i < numPages; i++) {
            BufferFrame frame = frames.get(firstPage + i);
            if (frame != null && frame.isUnpinned()) {
                frames.remove(firstPage + i);
            }
        }
    }

    /** Removes the frame from the pool, if it is the current one. */
    synchronized void evict(BufferFrame frame) {
        Long key = frame.getPageId();
        if (frames.get(key) == frame) {
            frames.remove(key);
        }
    }

    /** Drops clean, unused frames while the pool holds more than the cache size. */
    private void trim() {
        int max = getCachePages();
        if (frames.size() <= max) {
            return;
        }
        List<Long> drop = new ArrayList<Long>();
        int excess = frames.size() - max;
        for (Map.Entry<Long, BufferFrame> e : frames.entrySet()) {
            if (excess <= 0) {
                break;
            }
            BufferFrame frame = e.getValue();
            if (!frame.isDirty() && frame.isUnpinned()) {
                drop.add(e.getKey());
                excess--;
            }
        }
        for (Long id : drop) {
            frames.remove(id);
        }
    }
}
