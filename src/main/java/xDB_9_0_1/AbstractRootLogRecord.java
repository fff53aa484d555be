package xDB_9_0_1;

import com.minetra.error.MinetraException;

/**
 * Base of the log records that change the space management trees of a {@link LogSegment}. The
 * page id of such a record names a page of the segment; redo finds the segment through the data
 * file of that page. Records that also roll back extend {@link TreeLogRecordHandler}.
 */
public abstract class AbstractRootLogRecord extends LogRecord {

    /** Redoes the record on the segment that its page belongs to. */
    @Override
    public void redo(ServerSession session, byte[] logRecord, long lsn, long pageId) {
        DataFile datafile = session.getStorage().getDataFile(pageId);
        if (datafile == null) {
            return;
        }
        AbstractSegment segment = datafile.getSegment();
        if (!(segment instanceof LogSegment)) {
            throw new MinetraException(2, "Log record for tree segment does not point to tree segment");
        }
        redo(session, (LogSegment) segment, logRecord, lsn, pageId);
    }

    /**
     * Redoes the record, logged at lsn, on the segment.
     */
    public void redo(ServerSession session, LogSegment segment, byte[] logRecord, long lsn, long pageId) {
        throw new MinetraException(2,
                "Unexpected log type " + readType(logRecord) + " at lsn " + Long.toHexString(lsn));
    }
}
