/*
 * Writes and replays a log record of type 52 for tree creation. createTree fills a 25-byte record
 * with the type, the session's recent LSN as the previous LSN, the root page id and a size-tree
 * flag, logs it and returns what logRecord returns. redoSegment passes the page id and previous
 * LSN to the segment, and redo reads the flag back and passes it with the LSN.
 */
package xDB_9_0_1;

public final class TreeCreateRecord extends TreeLogRecordHandler
{
    public static long createTree(ServerSession session, long root, boolean isSizeTree)
    {
        final byte[] record = session.getRecordBuffer(25);
        writeType(record, 52);
        writePrevLSN(record, session.getRecentLsn());
        writePageId(record, root);
        // Byte 24 is the record's last byte; redo reads the flag from the same offset.
        Page.writeByte(record, 24, isSizeTree ? 1 : 0);
        return session.logRecord(record, 25);
    }

    @Override
    public int getType()
    {
        return 52;
    }

    @Override
    public void redoSegment(ServerSession session, LogSegment segment, byte[] record, long pageid, long prevLSN)
    {
        segment.redoTree(session, pageid, prevLSN);
    }

    @Override
    public void redo(ServerSession session, LogSegment segment, byte[] record, long lsn, long pageid)
    {
        final boolean isSizeTree = Page.readByte(record, 24) != 0;
        segment.undoTree(lsn, isSizeTree);
    }
}
