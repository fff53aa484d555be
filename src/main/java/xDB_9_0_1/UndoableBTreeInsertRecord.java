/*
 * Writes and replays log records for inserting a key into a B-tree. createInsertRecord fills a
 * session buffer with the type, previous LSN, page id, previous page LSN, root page and key, then
 * returns the result of logRecord. redo reads the page id, root page and key back and re-inserts
 * the key through a BTree on that root. applyUndo removes the key on the page id it is given.
 */
package xDB_9_0_1;

/**
 *
 * Log record for the insertion of a key into a B-tree.
 */
public final class UndoableBTreeInsertRecord extends AbstractLogRecord {

    public static long createInsertRecord(ServerSession session, long pageId, long rootPage, byte[] key, long prevPageLSN) {
        int l = getRecordSize(key);
        byte[] buffer = session.getRecordBuffer(l);
        writeType(buffer, 20);

        writePrevLSN(buffer, session.getRecentLsn());
        writePageId(buffer, pageId);
        writePrevPageLsn(buffer, prevPageLSN);
        writeRootPage(buffer, rootPage);
        writeKey(buffer, key);

        return session.logRecord(buffer, l);
    }

    @Override
    public int getType() {
        // Must match the type that createInsertRecord writes into the buffer.
        return 20;
    }

    @Override
    public void redo(ServerSession session, byte[] buffer, long lsn) {
        long pageId = readPageId(buffer);
        long rootPage = readRootPage(buffer);
        byte[] key = readKey(buffer);
        BTree tree = new BTree(session, rootPage);
        tree.redoInsert(pageId, key, lsn);
    }

    @Override
    public void applyUndo(ServerSession session, byte[] buffer, long lsn, long pageId) {
        long rootPage = readRootPage(buffer);
        byte[] key = readKey(buffer);
        BTree tree = new BTree(session, rootPage);
        tree.undoInsert(pageId, key, lsn);
    }
    
    @Override
    public void undo(long log_counter, byte[] lr, byte[] array)
    {
    	applyToPage(log_counter, lr, array, false);
    }
}
