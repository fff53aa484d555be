package xDB_9_0_1;

import java.util.List;

/**
 * A session's handle on one database page. The handle holds the page id and, once the page was
 * read, the buffer frame ({@link BufferFrame}) that holds its bytes. Reading takes a shared lock on the
 * page's owner and uses the shared frame of the buffer pool; the first change takes a write lock
 * and gives the handle a private copy of the frame, which is queued in the session and written
 * back (and logged) by {@link #flushChanges()}. Temporary pages are neither logged nor copied: they
 * are changed in place in the pool, which keeps them until they are freed.
 * <p>Page layout: the page header takes the first 27 bytes, the slot directory grows back from the
 * page end with 2-byte offsets. Header: page LSN (8 bytes at 0), page type (1 byte at 8), owner id
 * (7 bytes at 9), checksum (4 bytes at 16), the rest is reserved.</p>
 * <p>The static helpers read and write big-endian values of 1, 2, 4, 7 and 8 bytes; reads of 1 and 2
 * bytes are unsigned. Strings are stored as modified UTF-8 (no zero byte inside), without length or
 * terminator.</p>
 */
public final class Page {

    /** Offset of the page LSN in the page header. */
    public static final int LSN_OFFSET = 0;

    /** Offset of the page type in the page header. */
    public static final int TYPE_OFFSET = 8;

    /** Offset of the 7-byte owner id in the page header. */
    public static final int OWNER_OFFSET = 9;

    /** Offset of the checksum in the page header. */
    public static final int CHECKSUM_OFFSET = 16;

    /** Size of the page header; page contents start here. */
    public static final int HEADER_SIZE = 27;

    /** Lock type for reading. */
    private static final int READ_LOCK = 0;

    /** Lock type for writing. */
    private static final int WRITE_LOCK = 1;

    private final AbstractSession session;

    private final long pageId;

    /** The frame holding the page bytes, or null when not read yet. */
    private BufferFrame impl;

    /** True when impl is this handle's private, changeable copy. */
    private boolean writable;

    /** True when the private copy started from the page's former contents (diff logging). */
    private boolean updated;

    /** The strongest lock type this handle holds, -1 for none. */
    private int lockType = -1;

    /**
     * True once the session dropped this handle from its page cache (at the end of a transaction,
     * or when the page was made anew). Nodes kept across transactions still hold it, so it then
     * works through the session's current handle of the page, as long as it is not that one.
     */
    private boolean dropped;

    public Page(AbstractSession session, long pageId) {
        this.session = session;
        this.pageId = pageId;
    }

    // ---------------------------------------------------------------- identity

    public long getPageId() {
        return pageId;
    }

    public AbstractSession getSession() {
        return session;
    }

    public Segment getSegment() {
        return session.getSegmentRef(pageId);
    }

    /** The owner id stored in the page header. */
    public long getOwnerId() {
        return getOwnerId(getData());
    }

    /** Reads the page under the given lock type and returns its owner id. */
    public long readOwner(int mode) {
        return getOwnerId(getData(mode));
    }

    /** The page type stored in the page header. */
    public int getDataType() {
        return getPageType(getData());
    }

    public void setOwnerId(long ownerId) {
        writeLong7(getWritableData(), OWNER_OFFSET, ownerId);
    }

    public void setPageType(int pageType) {
        writeByte(getWritableData(), TYPE_OFFSET, pageType);
    }

    // ---------------------------------------------------------------- frames

    /**
     * Installs a frame created for this handle (a new page or a page made writable by redo). The
     * frame is this handle's private copy; it is written as a full image when not yet queued.
     */
    public void setImpl(BufferFrame pageImpl) {
        AbstractSession s = session;
        BufferPool pool = s.getBufferPool();
        if (AbstractSession.isTemporaryPageId(pageId)) {
            // temporary pages are changed in place in the pool, they are neither logged nor queued
            pool.keepTemporary(pageId, pageImpl);
            this.impl = pageImpl;
            this.writable = false;
            this.lockType = WRITE_LOCK;
            return;
        }
        synchronized (pool) {
            this.impl = pageImpl;
            this.writable = true;
            this.updated = false;
            this.lockType = WRITE_LOCK;
            if (!pageImpl.isQueued()) {
                s.registerPage(pageImpl);
            }
        }
    }

    /**
     * Gives this handle a frame that is changed outside of the session queue (log redo): the
     * frame is used as is and not written back by this handle.
     */
    public void setBuffer(BufferFrame pageImpl) {
        this.impl = pageImpl;
        this.writable = false;
        this.updated = false;
    }

    /** The frame of this handle, reading the page first if needed. */
    BufferFrame getImpl() {
        Page current = current();
        if (current != this) {
            return current.getImpl();
        }
        getData();
        return impl;
    }

    // ---------------------------------------------------------------- reading and writing

    /** The page bytes for reading; takes a read lock on the owner when not yet held. */
    public byte[] getData() {
        return getData(READ_LOCK);
    }

    /** The page bytes, read under the given lock type. */
    public byte[] getData(int mode) {
        Page current = current();
        if (current != this) {
            return current.getData(mode);
        }
        if (impl == null || lockType < mode) {
            lock(mode);
        }
        return impl.getData();
    }

    /**
     * The page bytes for changing. The first call takes a write lock and makes a private copy of
     * the frame that is queued for write back.
     */
    public byte[] getWritableData() {
        return getDataForUpdate(true);
    }

    /**
     * The page bytes for changing. With keepContents false the caller overwrites the whole page.
     * An existing page is written back as a difference either way (its old image stays the undo);
     * only a page made by createPage is written as a full image.
     */
    public byte[] getDataForUpdate(boolean keepContents) {
        Page current = current();
        if (current != this) {
            return current.getDataForUpdate(keepContents);
        }
        if (AbstractSession.isTemporaryPageId(pageId)) {
            if (lockType < WRITE_LOCK || impl == null) {
                lock(WRITE_LOCK);
            }
            session.getBufferPool().keepTemporary(pageId, impl);
            return impl.getData();
        }
        if (!writable) {
            if (lockType < WRITE_LOCK || impl == null) {
                lock(WRITE_LOCK);
            }
            BufferPool pool = session.getBufferPool();
            synchronized (pool) {
                BufferFrame copy = pool.copyPage(pageId, impl, this);
                this.impl = copy;
                this.writable = true;
                this.updated = true;
                if (!copy.isQueued()) {
                    session.registerPage(copy);
                }
            }
        }
        return impl.getData();
    }

    /**
     * Takes the lock of the given type on the page's owner. When the lock is newly granted, the
     * page is read again, since it may have changed before the lock was held.
     */
    public void lock(int mode) {
        if (writable) {
            return;
        }
        BufferFrame p = session.readPageImpl(pageId, mode);
        this.impl = p;
        if (mode > lockType) {
            this.lockType = mode;
        }
    }

    /** Takes a write lock on the page's owner. */
    public void lock() {
        lock(WRITE_LOCK);
    }

    /**
     * Makes pending changes visible to other handles of the same page, as needed before another
     * session works on a clone of an object of this page.
     */
    public void prepareClone() {
        flushChanges();
    }

    /** Writes back the pending changes of this page, if any. */
    public void flush() {
        flushChanges();
    }

    /**
     * Writes the private copy back to the buffer pool (logging the change) and returns to reading
     * the shared frame.
     */
    public void flushChanges() {
        Page current = current();
        if (current != this) {
            current.flushChanges();
            return;
        }
        if (!writable) {
            return;
        }
        BufferFrame copy = impl;
        BufferPool pool = session.getBufferPool();
        synchronized (pool) {
            if (copy.isQueued()) {
                session.unregisterPage(copy);
            }
        }
        boolean diff = updated;
        this.writable = false;
        this.updated = false;
        session.writePage(copy, diff);
        // the next read picks up the frame now in the pool
        this.impl = null;
    }

    /** Drops the frame and the lock state after the session's locks were weakened. */
    public void downgradeLock() {
        flushChanges();
        this.impl = null;
        this.lockType = -1;
    }

    /** Drops the frame and the lock state after the session released its locks. */
    public void unlock() {
        if (writable) {
            // pending changes stay with their write lock until commit or rollback
            return;
        }
        this.impl = null;
        this.lockType = -1;
    }

    /** Forgets the frame without writing it, e.g. when the page was freed or rebuilt by redo. */
    public void invalidate() {
        discardChanges();
        this.impl = null;
        this.lockType = -1;
        this.dropped = true;
    }

    /** This handle, or the session's current handle of the page once this one was dropped. */
    private Page current() {
        if (dropped) {
            Page current = session.getPage(pageId);
            if (current != this) {
                return current;
            }
            this.dropped = false;
        }
        return this;
    }

    /** Forgets the page, which is being freed: pending changes are dropped. */
    public void release() {
        invalidate();
        if (AbstractSession.isTemporaryPageId(pageId)) {
            session.getBufferPool().dropTemporary(pageId);
        }
    }

    private void discardChanges() {
        if (writable) {
            BufferFrame copy = impl;
            BufferPool pool = session.getBufferPool();
            synchronized (pool) {
                if (copy.isQueued()) {
                    session.unregisterPage(copy);
                }
            }
            // A full image that is never written leaves the lock table here, as its write would.
            if (!updated && session instanceof ServerSession) {
                ((ServerSession) session).getStorage().getLockTable().remove(pageId);
            }
            this.writable = false;
            this.updated = false;
        }
    }

    @Override
    public String toString() {
        return "Page(" + Long.toHexString(pageId) + ")";
    }

    // ---------------------------------------------------------------- header helpers

    public static long getOwnerId(byte[] data) {
        return readLong7(data, OWNER_OFFSET);
    }

    public static int getPageType(byte[] data) {
        return readByte(data, TYPE_OFFSET);
    }

    public static long getPageLsn(byte[] data) {
        return readLong(data, LSN_OFFSET);
    }

    public static void setPageLsn(byte[] data, long lsn) {
        writeLong(data, LSN_OFFSET, lsn);
    }

    /** The checksum stored in the page header. */
    public static int storedChecksum(byte[] data) {
        return readInt(data, CHECKSUM_OFFSET);
    }

    /**
     * The checksum of the page contents: an Adler-32 style sum of every byte except the LSN and
     * checksum fields, which change without changing the contents.
     */
    public static int checksumOf(byte[] data) {
        int a = 1, b = 0;
        for (int i = 0; i < data.length; i++) {
            if (i < TYPE_OFFSET || (i >= CHECKSUM_OFFSET && i < CHECKSUM_OFFSET + 4)) {
                continue;
            }
            a = (a + (data[i] & 0xff)) % 65521;
            b = (b + a) % 65521;
        }
        return (b << 16) | a;
    }

    /** Stores the checksum of the page contents in the page header. */
    public static void updateChecksum(byte[] data) {
        writeInt(data, CHECKSUM_OFFSET, checksumOf(data));
    }

    // ---------------------------------------------------------------- 1 byte

    /** Reads one unsigned byte. */
    public static int readByte(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    // ---------------------------------------------------------------- 2 bytes

    /** Reads an unsigned 2-byte value. */
    public static int readShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    public static void writeShort(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 8);
        data[offset + 1] = (byte) value;
    }

    // ---------------------------------------------------------------- 4 bytes

    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    // ---------------------------------------------------------------- 7 bytes (page ids)

    /** Reads an unsigned 7-byte value, the stored form of page ids. */
    public static long readLong7(byte[] data, int offset) {
        long v = 0;
        for (int i = 0; i < 7; i++) {
            v = (v << 8) | (data[offset + i] & 0xff);
        }
        return v;
    }

    public static void writeLong7(byte[] data, int offset, long value) {
        for (int i = 6; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    // ---------------------------------------------------------------- 8 bytes

    public static long readLong(byte[] data, int offset) {
        return ((long) readInt(data, offset) << 32) | (readInt(data, offset + 4) & 0xffffffffL);
    }

    public static void writeLong(byte[] data, int offset, long value) {
        writeInt(data, offset, (int) (value >>> 32));
        writeInt(data, offset + 4, (int) value);
    }

    // ---------------------------------------------------------------- chars and strings

    public static char readChar(byte[] data, int offset) {
        return (char) readShort(data, offset);
    }

    public static void writeChar(byte[] data, int offset, char value) {
        writeShort(data, offset, value);
    }

    /** The number of bytes writeString stores for the string. */
    public static int encodedLength(String s) {
        int len = 0;
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007f) {
                len++;
            } else if (c <= 0x07ff) {
                len += 2;
            } else {
                len += 3;
            }
        }
        return len;
    }

    /** The number of bytes writeStrings stores: the strings with a zero byte between them. */
    public static int encodedLength(String[] strings) {
        int len = strings.length > 0 ? strings.length - 1 : 0;
        for (String s : strings) {
            len += encodedLength(s);
        }
        return len;
    }

    /** Writes the string as modified UTF-8 and returns the offset after it. */
    public static int writeString(byte[] data, int offset, String s) {
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            if (c >= 0x0001 && c <= 0x007f) {
                data[offset++] = (byte) c;
            } else if (c <= 0x07ff) {
                data[offset++] = (byte) (0xc0 | (c >> 6));
                data[offset++] = (byte) (0x80 | (c & 0x3f));
            } else {
                data[offset++] = (byte) (0xe0 | (c >> 12));
                data[offset++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                data[offset++] = (byte) (0x80 | (c & 0x3f));
            }
        }
        return offset;
    }

    /** Writes the strings with a zero byte between them. */
    public static void writeStrings(byte[] data, int offset, String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            if (i > 0) {
                data[offset++] = 0;
            }
            offset = writeString(data, offset, strings[i]);
        }
    }

    /** Decodes the string stored in data from start up to end (exclusive) or a zero byte. */
    public static String readString(byte[] data, int start, int end) {
        StringBuilder sb = new StringBuilder(end - start);
        decode(data, start, end, sb);
        return sb.toString();
    }

    /** Decodes the string with the given index among strings written by writeStrings. */
    public static String readString(byte[] data, int start, int end, int index) {
        int pos = start;
        for (int i = 0; i < index; i++) {
            while (pos < end && data[pos] != 0) {
                pos++;
            }
            pos++;
        }
        if (pos > end) {
            pos = end;
        }
        return readString(data, pos, end);
    }

    /**
     * Decodes the string at offset, which ends at a zero byte or the end of data, adds it to the
     * list and returns the offset after the zero byte.
     */
    public static int readStringToList(byte[] data, int offset, List<Object> list) {
        StringBuilder sb = new StringBuilder();
        int pos = decode(data, offset, data.length, sb);
        list.add(sb.toString());
        return pos + 1;
    }

    /** Decodes modified UTF-8 into sb, stopping at end or a zero byte; returns that position. */
    private static int decode(byte[] data, int pos, int end, StringBuilder sb) {
        while (pos < end) {
            int c = data[pos] & 0xff;
            if (c == 0) {
                break;
            }
            if (c < 0x80) {
                sb.append((char) c);
                pos++;
            } else if ((c & 0xe0) == 0xc0 && pos + 1 < end) {
                sb.append((char) (((c & 0x1f) << 6) | (data[pos + 1] & 0x3f)));
                pos += 2;
            } else if ((c & 0xf0) == 0xe0 && pos + 2 < end) {
                sb.append((char) (((c & 0x0f) << 12) | ((data[pos + 1] & 0x3f) << 6) | (data[pos + 2] & 0x3f)));
                pos += 3;
            } else {
                // a truncated sequence: keep the byte as it is
                sb.append((char) c);
                pos++;
            }
        }
        return pos;
    }
}
