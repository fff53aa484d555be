/*
 * Builds and replays a 26-byte log record of type 40. write stores the previous LSN, the page id
 * and tailInPage as a short at byte 24. redo reads that short back and passes it, with the LSN and
 * page id, to the segment.
 */
package xDB_9_0_1;

public final class TailLinkRecord extends AbstractRootLogRecord
{
    public static long write(ServerSession session, long tailId, int tailInPage, long prevLSN)
    {
        byte[] record = session.getRecordBuffer(26);
        writeType(record, 40);
        writePrevLSN(record, prevLSN);
        writePageId(record, tailId);
        Page.writeShort(record, 24, tailInPage);
        return session.logRecord(record, 26);
    }

    @Override
    public int getType()
    {
        return 40;
    }

    @Override
    public void redo(ServerSession session, LogSegment segment, byte[] record, long lsn, long pageid)
    {
        int tailInPage = Page.readShort(record, 24);
        segment.recordTailLink(lsn, pageid, tailInPage);
    }
}
