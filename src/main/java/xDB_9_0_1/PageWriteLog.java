package xDB_9_0_1;

/**
 * log page write
 */
public final class PageWriteLog extends LogRecord
{
    /**
     * Creates log record to log datafile value change.
     * @param session The session.
     * @param pageid The page identifier.
     * @param value The datafile value.
     * @return The LSN of the log record.
     */
    public static long logPageWrite(
            final ServerSession session,
            final long pageid,
            final long value)
    {
        // The record is 32 bytes long. The value fills bytes 24 to 31, after the type, previous
        // LSN and page id.
        byte[] record = session.getRecordBuffer(32);
        // The type 15 written here must match getType.
        writeType(record, 15);
        writePrevLSN(record, session.getRecentLsn());
        writePageId(record, pageid);
        Page.writeLong(record, 24, value);
        return session.logRecord(record, 32);
    }

    @Override
    public int getType()
    {
        return 15;
    }


    /**
     * This record type has no undo action.
     */
    @Override
    public void undo(final ServerSession session, final byte[] record, final long prevLSN)
    {
    
    }


    @Override
    public void redo(final ServerSession session, final byte[] record, final long lsn, final long pageid)
    {
        // Reads the value from offset 24, where logPageWrite wrote it.
        final long value = Page.readLong(record, 24);
        final DataFile datafile = session.getStorage().getDataFile(pageid);
        datafile.writePageValue(session, lsn, value);
    }



}
