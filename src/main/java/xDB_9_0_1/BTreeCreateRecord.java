/*
 * Writes, undoes and redoes the log record for creating a B-tree. createRecord fills a 29-byte
 * session buffer with type 18, the previous LSN, the page id, a one-byte value size at offset 24
 * and a four-byte options int at offset 25, then appends it to the session log and returns that
 * call's result. Undo drops the tree rooted at the logged page. Redo reads the same two offsets
 * back and recreates the tree at the given LSN and page.
 */
package xDB_9_0_1;

public final class BTreeCreateRecord extends LogRecord {

    /**
     * Create a record for "create B-Tree structure" operation.
     */
    public static long createRecord(ServerSession session, long pageid, int valuesize, int options, long prevLSN) {
        byte[] record = session.getRecordBuffer(29);
        writeType(record, 18);
        writePrevLSN(record, prevLSN);
        writePageId(record, pageid);
        Page.writeByte(record, 24, valuesize);
        Page.writeInt(record, 25, options);
        return session.logRecord(record, 29);
    }

    @Override
    public int getType() {
        return 18;
    }

    @Override
    public void undo(ServerSession session, byte[] record, long prevLSN) {
        long rootpage = readPageId(record);
        BTree tree = new BTree(session, rootpage);
        tree.drop(prevLSN);
    }

    @Override
    public void redo(ServerSession session, byte[] record, long lsn, long pageid) {
        int valuesize = Page.readByte(record, 24);
        int options = Page.readInt(record, 25);
        BTree.create(session, lsn, pageid, valuesize, options);
    }
}
