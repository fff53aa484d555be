/*
 * Log record of type 23 for a B-tree key insert: logInsert writes the key and root page into the
 * log, and redo replays the insert from those fields.
 */
package xDB_9_0_1;

public final class BtreeInsertLogRecord extends AbstractLogRecord {

    /**
     * Fields are written into a session buffer sized by getRecordSize for this key, then handed to
     * session.logRecord, whose result is returned.
     */
    public static long logInsert(final ServerSession session, final long pageid, final long rootpage, final byte[] searchKey, final long prevLSN, final long prevPageLSN) {
        int size = getRecordSize(searchKey);
        final byte[] record = session.getRecordBuffer(size);
        writeType(record, 23);
        writePrevLSN(record, prevLSN);
        writePageId(record, pageid);
        writePrevPageLsn(record, prevPageLSN);
        writeRootPage(record, rootpage);
        writeKey(record, searchKey);
        return session.logRecord(record, size);
	}

	@Override
	public int getType() {
		// Must match the type written in logInsert.
		return 23;
	}

	@Override
	public void undo(ServerSession session, byte[] record, long prevLSN) {
	}

	@Override
	public void redo(ServerSession session, byte[] record, long lsn, long pageid) {
		// Rebuilds the tree from the logged root page and reapplies the key at the given page with
		// this record's lsn.
		long rootpage = readRootPage(record);
        byte[] searchKey = readKey(record);
        new BTree(session, rootpage).redoInsert(pageid, searchKey, lsn);
	}

	@Override
	public void undo(long lsn, byte[] record, byte[] data) {
		applyToPage(lsn, record, data, false);
	}	
}
