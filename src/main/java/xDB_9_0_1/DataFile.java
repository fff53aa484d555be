package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A data file of a segment. Its pages have the ids from {@link #getFirstPageId()} on; local page
 * 0 is the file header (for the first file of a segment, the segment's super page). The file
 * grows by whole extents: each growth is logged with the new page count (see
 * {@link PageWriteLog}) before the file is extended, so redo can repeat it.
 * <p>Header fields of page 0 owned by the file: the maximum file size in bytes (8 bytes at 27,
 * 0 for no limit).</p>
 */
public final class DataFile {

    /** Offset of the maximum file size in the header page. */
    static final int MAX_SIZE_OFFSET = 27;

    private final AbstractSegment segment;

    private final File file;

    private final String path;

    private final int id;

    private final boolean readOnly;

    /** True while the file belongs to a detached segment and is not accessed. */
    private boolean detached;

    /** The number of pages in the file, header page included. */
    private long pageCount;

    /** The maximum file size in bytes, 0 for no limit; -1 while not read from the header. */
    private long maxFileSize = -1;

    /** The LSN of the last logged change of the file's extent, see updateLsn. */
    private long lsn;

    public DataFile(AbstractSegment segment, File file, String path, int id, boolean readOnly, boolean detached) {
        this.segment = segment;
        this.file = file;
        this.path = path;
        this.id = id;
        this.readOnly = readOnly;
        this.detached = detached;
        this.pageCount = detached ? 0 : lengthInPages();
    }

    private int pageSize() {
        return segment.getServer().getPageSize();
    }

    private long lengthInPages() {
        return file.length() / pageSize();
    }

    // ---------------------------------------------------------------- identity

    public int getFileId() {
        return id;
    }

    public AbstractSegment getSegment() {
        return segment;
    }

    /** The path as recorded in the bootstrap file. */
    public String getPath() {
        return path;
    }

    /** The name of the file without its directory. */
    public String getFileName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }

    public boolean isReadOnly() {
        return readOnly || detached;
    }

    /** Adds the description of this file to the segment description of the bootstrap file. */
    public void writeTo(SegmentType segmentDesc) {
        FileType fileDesc = segmentDesc.addNewFile();
        fileDesc.setPath(path);
        fileDesc.setId(id);
    }

    /** A new read handle for copying the file (backup), or null when the file does not exist. */
    public RandomAccessFile openFile() {
        try {
            return new RandomAccessFile(file, "r");
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- size

    public synchronized long getPageCount() {
        return pageCount;
    }

    /** The length of the file in bytes. */
    public synchronized long getLength() {
        return pageCount * pageSize();
    }

    /** The id of the header page, local page 0. */
    public long getFirstPageId() {
        return AbstractFederation.makePageId(id, 0L);
    }

    /**
     * The id of the last page of the file's header, which is the single page 0. It does not move
     * when the file grows: the page after it is the first one a new segment hands out (for the
     * first file of a database, the database's root page).
     */
    public long getHighestPageId() {
        return getFirstPageId();
    }

    public synchronized long getMaxFileSize() {
        if (maxFileSize < 0) {
            if (pageCount == 0) {
                return 0L;
            }
            byte[] header = new byte[pageSize()];
            segment.getServer().readPage(getFirstPageId(), header);
            maxFileSize = Page.readLong(header, MAX_SIZE_OFFSET);
        }
        return maxFileSize;
    }

    /**
     * Limits the size of the file; 0 removes the limit. The limit is kept in the header page,
     * which is written with the next checkpoint.
     */
    public void setMaxSize(ServerSession session, long maxSize) {
        if (maxSize < 0) {
            throw new MinetraException(100, "maximum file size must not be negative");
        }
        DatabaseServer server = session.getStorage();
        server.checkWritable();
        synchronized (this) {
            BufferFrame header = server.getBufferPool().getWritablePage(server, getFirstPageId());
            try {
                Page.writeLong(header.getData(), MAX_SIZE_OFFSET, maxSize);
            } finally {
                header.release(server);
            }
            this.maxFileSize = maxSize;
        }
    }

    // ---------------------------------------------------------------- growth

    /**
     * Writes the header page of a new file. The header of the first file of a segment is the
     * segment's super page, which the segment writes itself.
     */
    public void initialize(ServerSession session) {
        synchronized (this) {
            if (pageCount == 0) {
                byte[] header = new byte[pageSize()];
                Page.updateChecksum(header);
                segment.getServer().writePage(getFirstPageId(), header);
                pageCount = 1;
                maxFileSize = 0;
            }
        }
    }

    /**
     * Adds numPages pages to the end of the file. With reserve set the file's size limit is kept:
     * null is returned when the pages do not fit. Without it the pages are added regardless.
     */
    public AbstractSegment.Extent allocateExtent(ServerSession session, boolean reserve, int numPages) {
        synchronized (this) {
            if (isReadOnly()) {
                return null;
            }
            long first = pageCount;
            if (reserve) {
                long max = getMaxFileSize();
                if (max > 0 && (first + numPages) * pageSize() > max) {
                    return null;
                }
            }
            allocatePages(session, numPages);
            return new AbstractSegment.Extent(AbstractFederation.makePageId(id, first), numPages);
        }
    }

    /** Grows the file by numPages pages, logging the new page count first. */
    public synchronized void allocatePages(ServerSession session, long numPages) {
        if (numPages <= 0) {
            return;
        }
        long newCount = pageCount + numPages;
        long logged = PageWriteLog.logPageWrite(session, getFirstPageId(), newCount);
        extendTo(newCount);
        this.lsn = logged;
    }

    /** Redo of a logged growth: the file is extended to the given page count. */
    public synchronized void writePageValue(ServerSession session, long lsn, long value) {
        extendTo(value);
        if (lsn > this.lsn) {
            this.lsn = lsn;
        }
    }

    /**
     * Redo of a logged write of the header page at lsn: for the first file of a segment the
     * header is the segment's super page, which the segment writes again when the record is newer.
     */
    public void updateLsn(ServerSession session, long lsn) {
        if (!segment.isTemporary() && segment.getFirstDatafile() == this) {
            segment.redoSuperPage(session, getFirstPageId(), lsn);
        }
        synchronized (this) {
            if (lsn > this.lsn) {
                this.lsn = lsn;
            }
        }
    }

    /** Redo of a page record: the file holding the page is extended to contain it. */
    public static void redoPageAt(ServerSession session, long pageLSN, long pageId) {
        DataFile file = session.getStorage().getDataFile(pageId);
        if (file == null) {
            return;
        }
        synchronized (file) {
            file.extendTo(AbstractFederation.getLocalPageId(pageId) + 1);
            if (pageLSN > file.lsn) {
                file.lsn = pageLSN;
            }
        }
    }

    /** Extends the file on disk to hold the given number of pages. */
    private void extendTo(long newCount) {
        if (newCount <= pageCount) {
            return;
        }
        DatabaseServer server = segment.getServer();
        byte[] empty = new byte[pageSize()];
        server.writePage(AbstractFederation.makePageId(id, newCount - 1), empty);
        pageCount = newCount;
    }

    // ---------------------------------------------------------------- state

    /** Runs the task while no other thread changes the size of the file. */
    public void runLocked(Runnable task) {
        synchronized (this) {
            task.run();
        }
    }

    /** Reads the size again after the segment was attached again. */
    public synchronized void reopen() {
        detached = false;
        pageCount = lengthInPages();
        maxFileSize = -1;
    }

    @Override
    public String toString() {
        return "DataFile(" + id + ", " + path + ")";
    }
}
