/*
 * Writes and replays a log record of type 10 that carries a page id, a super id and the page's old
 * allocation; logAllocChange fills the bytes, and redo reads them back from the same offsets and
 * hands them to RecoveryLog.redoAllocChange.
 */
package xDB_9_0_1;

/**
 * Log record for a change of a page's allocation.
 * 
 */
public final class AllocChangeRecord extends LogRecord {

    public static long logAllocChange(ServerSession session, long pageid, long superId, long oldAlloc, long prevLSN) {
        byte[] record = session.getRecordBuffer(26 + 12);
        writeType(record, 10);
        writePrevLSN(record, prevLSN);
        writePageId(record, pageid);
        // Redo reads these values back from offsets 24 and 31, so the offsets here and in redo
        // must change together.
        Page.writeLong7(record, 24, superId);
        Page.writeLong7(record, 31, oldAlloc);
        return session.logRecord(record, 38);
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public void undo(ServerSession session, byte[] record, long prevLSN) {
    }

    @Override
    public void redo(ServerSession session, byte[] record, long lsn, long pageid) {
        long superId = Page.readLong7(record, 24);
        long oldAlloc = Page.readLong7(record, 31);
        RecoveryLog.redoAllocChange(session, lsn, pageid, superId, oldAlloc);
    }
}
