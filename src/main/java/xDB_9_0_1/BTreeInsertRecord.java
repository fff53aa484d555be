package xDB_9_0_1;

public final class BTreeInsertRecord extends AbstractLogRecord {

    /**
     * Writes a B-tree insert log record.
     *
     * @param ss             the server session
     * @param pageid         the page addressed
     * @param rootpage       page id of root page for object being modified
     * @param searchKey      key for this insert operation
     * @param prevLSN        the previous LSN as stored in the transaction
     * @param prevPageLSN    the previous LSN in the addressed page
     * @return               the LSN that was allocated to the log record
     */
    public static long writeInsert(ServerSession ss, long pageid, long rootpage, byte[] searchKey, long prevLSN, long prevPageLSN) {
        // The buffer must hold the header fields plus the root page and the key, sized by
        // keyRecordSize.
        final int size = getRecordSize(searchKey);
        final byte[] buffer = ss.getRecordBuffer(size);

        // Type 21 must match getType.
        writeType(buffer, 21);
        writePrevLSN(buffer, prevLSN);
        writePageId(buffer, pageid);
        writePrevPageLsn(buffer, prevPageLSN);

        writeRootPage(buffer, rootpage);
        writeKey(buffer, searchKey);
        return ss.logRecord(buffer, size);
    }

    /**
     * Get the type of this log record.
     *
     * @return the type
     */
    public int getType() {
        return 21;
    }

    /**
     * Undo the operation; nothing to do for this record.
     *
     * @param ss           the server session
     * @param membuffer    a buffer with the content
     * @param lsn          the previous lsn
     */
    public void undo(ServerSession ss, byte[] membuffer, long lsn) {
    }


    /**
     * Redo this log operation
     *
     * @param ss           the server session
     * @param membuffer    a buffer with the same content as the disk
     * @param lsn          the lsn being redone
     * @param pagenum      the current real page number being manipulated
     *                     (possibly different from the page number associated with this log record)
     */
    public void redo(ServerSession ss, byte[] membuffer, long lsn, long pagenum) {
        // Redo rebuilds the tree from the logged root page and reinserts the key on pagenum, which
        // may differ from the logged page id.
        long rootpage = readRootPage(membuffer);
        byte[] searchKey = readKey(membuffer);

        // The tree is opened on the same session that performs the redo.
        BTree tree = new BTree(ss, rootpage);
        tree.redoInsert(pagenum, searchKey, lsn);
    }

    /**
     * Redo this log operation on the given buffers.
     */
    public void logRedo(long lsn, byte[] membuffer, byte[] undoBuffer) {
        applyToPage(lsn, membuffer, undoBuffer, true);
    }
}
