package xDB_9_0_1;

/**
 * The compensation record of a page update (type 3): when a transaction rolls back a
 * {@link PageUpdateLogRecord}, the record is logged again with this type, and its LSN becomes the
 * page LSN. Redo repeats the rollback; a compensation record is itself never rolled back.
 */
public final class PageUpdateCompensationRecord extends PageLogRecordType {

    static final int TYPE = 3;

    /** Turns a page update record into its compensation record. */
    public static void markCompensation(byte[] logRecord) {
        writeType(logRecord, TYPE);
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void redo(ServerSession session, byte[] logRecord, long lsn, long pageId) {
        DatabaseServer server = session.getStorage();
        if (server.getDataFile(pageId) == null) {
            return;
        }
        BufferPool bufferpool = session.getBufferPool();
        BufferFrame current = bufferpool.getPage(server, pageId);
        long pageLSN = current.getPageLsn();
        // Redo is skipped when the page already holds this record or a later one.
        if (lsn <= pageLSN) {
            return;
        }
        Page page = new Page(session, pageId);
        BufferFrame copy = bufferpool.makeWritable(pageId, current, page);
        page.setBuffer(copy);
        byte[] data = copy.getData();
        lockOwner(session, pageId, data);
        applyUndo(data, logRecord);
        bufferpool.markDirty(session, copy, lsn);
        copy.setPageLsn(lsn);
        bufferpool.releasePage(session, pageId, copy, true);
        page.invalidate();
    }

    /** For a snapshot: the page before the compensation holds the update again. */
    @Override
    public long getUndoLsn(byte[] logRecord, byte[] data) {
        if (data == null) {
            return -1L;
        }
        applyRedo(data, logRecord);
        return getPrevPageLsn(logRecord);
    }

    /** A compensation record is never rolled back. */
    @Override
    public void undo(ServerSession session, byte[] logRecord, long prevLSN) {
    }
}
