package xDB_9_0_1;

import com.minetra.error.MinetraException;

/**
 * Base of the log records that change one page. After the common header of {@link LogRecordHandler}
 * (type, transaction id, previous LSN of the transaction) such a record holds the 7-byte id of
 * its page at offset 17; its own fields start at offset 24.
 */
public abstract class LogRecord extends LogRecordHandler {

    /** Offset of the page id. */
    public static final int PAGE_ID_OFFSET = 17;

    /** Offset of the first field of a record type. */
    public static final int DATA_OFFSET = 24;

    public static long readPageId(byte[] logRecord) {
        return Page.readLong7(logRecord, PAGE_ID_OFFSET);
    }

    public static void writePageId(byte[] logRecord, long pageId) {
        Page.writeLong7(logRecord, PAGE_ID_OFFSET, pageId);
    }

    /** The root page of the tree that a record of a tree page belongs to (7 bytes at 24). */
    public static long readRootPage(byte[] logRecord) {
        return Page.readLong7(logRecord, DATA_OFFSET);
    }

    public static void writeRootPage(byte[] logRecord, long rootPage) {
        Page.writeLong7(logRecord, DATA_OFFSET, rootPage);
    }

    /** Redoes the record on the page whose id it holds. */
    @Override
    public void redo(ServerSession session, byte[] logRecord, long lsn) {
        redo(session, logRecord, lsn, readPageId(logRecord));
    }

    /**
     * Redoes the record logged at lsn on the given page.
     */
    public void redo(ServerSession session, byte[] logRecord, long lsn, long pageId) {
        throw new MinetraException(2,
                "Unexpected log type " + readType(logRecord) + " at lsn " + Long.toHexString(lsn));
    }

    /** A page change never ends its transaction. */
    @Override
    public boolean checkApplied(ServerSession session, byte[] logRecord, long lsn) {
        return false;
    }
}
