/*
 * Writes and replays log records of type 22, which record a change of B-tree root page. Each
 * record carries the page id, the root page, the previous page LSN and the search key.
 * encodeRecord builds the record in the session's record buffer. Each of the two session-based
 * undo and redo methods rebuilds a BTree on the logged root page and hands it the key.
 */
package xDB_9_0_1;

/**
 * Log record for B-Tree root changes.
 */
public final class PageRootRecord extends AbstractLogRecord
{
    public static long encodeRecord(ServerSession session, long pageid, long rootpage,
            byte[] searchKey, long prevPageLSN)
    {
        final int size = getRecordSize(searchKey);
        final byte[] bf = session.getRecordBuffer(size);
        writeType(bf, 22);
        // Links the record back to the session's most recent LSN.
        writePrevLSN(bf, session.getRecentLsn());
        writePageId(bf, pageid);
        writePrevPageLsn(bf, prevPageLSN);
        writeRootPage(bf, rootpage);
        writeKey(bf, searchKey);
        return session.logRecord(bf, size);
    }

    @Override
    public int getType()
    {
        return 22;
    }

    @Override
    public void undo(ServerSession session, byte[] logRecord, long undoNextLSN)
    {
        final long loggedPageid = readPageId(logRecord);
        final long rootpage = readRootPage(logRecord);
        final byte[] searchKey = readKey(logRecord);
        new BTree(session, rootpage).undoRootChange(loggedPageid, searchKey, undoNextLSN);
    }

    @Override
    public void redo(ServerSession session, byte[] logRecord, long lsn, long pageid)
    {
        // Takes the page id from the caller rather than from the record, unlike the session-based
        // undo.
        final long rootpage = readRootPage(logRecord);
        final byte[] searchKey = readKey(logRecord);
        new BTree(session, rootpage).redoRootChange(pageid, searchKey, lsn);
    }

    @Override
    public void undo(long lsn, byte[] record, byte[] pageArray)
    {
        applyToPage(lsn, record, pageArray, true);
    }
}
