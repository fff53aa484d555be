/*
 * Writes a 24-byte log record of type 19 holding the previous LSN and a root page id, and returns
 * what session.logRecord gives back. Its redo does nothing.
 */
package xDB_9_0_1;

public final class RootPageLogRecord extends LogRecord
{
    public static long createRootRecord(ServerSession session, long rootpage, long prevLSN) {
        byte[] record = session.getRecordBuffer(24);
        writeType(record, 19);
        writePrevLSN(record, prevLSN);
        writePageId(record, rootpage);
        return session.logRecord(record, 24);
    }

    @Override
    public int getType() {
        return 19;
    }

    @Override
    public void redo(ServerSession session, byte[] record, long lsn, long pageid) {
        // nothing to redo for this record
    }
}
