/*
 * Writes and replays a fixed-size log record that links a segment head page to its next head.
 * createRecord fills a 31-byte buffer with the type, the session's recent LSN, the head page id
 * and the next head id, then logs it. In recovery, redoSegment resets the segment head and redo
 * reads the next id back from offset 24.
 */
package xDB_9_0_1;

public final class NextHeadRecord extends TreeLogRecordHandler {

    public static long createRecord(ServerSession session, long superId, long headId, long nextHeadId) {
        byte[] record = session.getRecordBuffer(31);
        writeType(record, 44);
        writePrevLSN(record, session.getRecentLsn());
        writePageId(record, headId);
        // the next head id is stored at offset 24
        Page.writeLong7(record, 24, nextHeadId);
        return session.logRecord(record, 31);
    }

    @Override
    public int getType() {
        return 44;
    }

    @Override
    public void redoSegment(ServerSession session, LogSegment segment, byte[] record, long pageid, long prevLSN) {
        segment.resetHead(session, pageid, prevLSN);
    }

    @Override
    public void redo(ServerSession session, LogSegment segment, byte[] record, long lsn, long pageid) {
        // This must read the same offset and width that createRecord writes; changing one side
        // alone corrupts replay.
        long nextHeadId = Page.readLong7(record, 24);
        segment.setNextHead(lsn, nextHeadId);
    }
}
