package xDB_9_0_1;

/**
 * Base of the log records that change one key of a B-tree page. After the page record header
 * such a record holds the root page of the tree (7 bytes at 24), the page LSN before the change
 * (8 bytes at 31) and the key, as a 2-byte length at 39 followed by the key bytes from 41.
 * <p>The change can be rolled back on a snapshot copy of the page (see {@link #undo(long, byte[],
 * byte[])}): the key is added to or taken from the leaf entries of the page image.</p>
 */
public abstract class AbstractLogRecord extends LogRecord {

    /** Offset of the page LSN before the change. */
    static final int PREV_PAGE_LSN_OFFSET = 31;

    /** Offset of the key length. */
    static final int KEY_LENGTH_OFFSET = 39;

    /** Offset of the key bytes. */
    static final int KEY_OFFSET = 41;

    /** The size of a record holding the given key. */
    public static int getRecordSize(byte[] key) {
        return KEY_OFFSET + key.length;
    }

    public static long readPrevPageLsn(byte[] logRecord) {
        return Page.readLong(logRecord, PREV_PAGE_LSN_OFFSET);
    }

    public static void writePrevPageLsn(byte[] logRecord, long lsn) {
        Page.writeLong(logRecord, PREV_PAGE_LSN_OFFSET, lsn);
    }

    public static byte[] readKey(byte[] logRecord) {
        int length = Page.readShort(logRecord, KEY_LENGTH_OFFSET);
        byte[] key = new byte[length];
        System.arraycopy(logRecord, KEY_OFFSET, key, 0, length);
        return key;
    }

    public static void writeKey(byte[] logRecord, byte[] key) {
        Page.writeShort(logRecord, KEY_LENGTH_OFFSET, key.length);
        System.arraycopy(key, 0, logRecord, KEY_OFFSET, key.length);
    }

    /**
     * Applies the key of the record to a page image: with insert the key is added to the leaf
     * entries of the page, otherwise it is taken out. The page LSN becomes the record's previous
     * page LSN when the change is rolled back, and lsn when it is applied.
     */
    public void applyToPage(long lsn, byte[] logRecord, byte[] data, boolean insert) {
        byte[] key = readKey(logRecord);
        if (insert) {
            BTree.insertIntoImage(data, key);
        } else {
            BTree.removeFromImage(data, key);
        }
        Page.setPageLsn(data, insert ? lsn : readPrevPageLsn(logRecord));
    }

    /**
     * Rolls the record back on a snapshot copy of its page; records that change a page image
     * override this.
     */
    @Override
    public void undo(long lsn, byte[] logRecord, byte[] data) {
        applyToPage(lsn, logRecord, data, false);
    }

    /**
     * Rolls the record back on the given page image and returns the page LSN before the record;
     * with no image only that LSN is returned.
     */
    @Override
    public long getUndoLsn(byte[] logRecord, byte[] data) {
        if (data != null) {
            undo(readPrevPageLsn(logRecord), logRecord, data);
        }
        return readPrevPageLsn(logRecord);
    }

    /** Rolls back the record of a transaction on the page that it names. */
    @Override
    public void undo(ServerSession session, byte[] logRecord, long prevLSN) {
        applyUndo(session, logRecord, prevLSN, readPageId(logRecord));
    }

    /**
     * Rolls back the record on the given page; records whose change needs no rollback keep this
     * default.
     */
    public void applyUndo(ServerSession session, byte[] logRecord, long prevLSN, long pageId) {
    }
}
