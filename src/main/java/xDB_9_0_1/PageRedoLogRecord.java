/*
 * Writes and handles a 24-byte log record of type 13 that carries the previous LSN and a page id.
 */
package xDB_9_0_1;

public final class PageRedoLogRecord extends LogRecordHandler
{

    public PageRedoLogRecord()
    {
    }

    public static long createRecord(final ServerSession session, final long pageid)
    {
        byte[] record = session.getRecordBuffer(24);
        writeType(record, 13);
        writePrevLSN(record, session.getRecentLsn());
        LogRecord.writePageId(record, pageid);
        // Returns whatever LSN the session assigns when it logs the record.
        return session.logRecord(record, 24);
    }

    @Override
    public int getType()
    {
        return 13;
    }

    @Override
    public void redo(final ServerSession session, final byte[] record, final long prevLSN)
    {
    }

    @Override
    public boolean checkApplied(final ServerSession session, final byte[] record, final long lsn)
    {
        long pageid = LogRecord.readPageId(record);
        DataFile datafile = session.getStorage().getDataFile(pageid);
        if (datafile != null)
        {
            datafile.updateLsn(session, lsn);
        }
        // redo is empty, so this is where the record acts: it stamps the page's data file, when
        // one exists, with this record's LSN, and it returns false in every case.
        return false;
    }

}
