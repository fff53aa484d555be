package xDB_9_0_1;

/**
 * Log record that sets the next id of a BTree page.
 */
public final class NextIdLogRecord extends LogRecord
{
	public NextIdLogRecord()
	{
	}

	public static long createNextIdRecord(final ServerSession session,
			final long rootpage,final long  nextId)
	{
		// The record is 32 bytes. The 8-byte next id at offset 24 fills it to the end, and redo
		// reads it back from the same offset.
		byte[] record = session.getRecordBuffer(32);
		writeType(record, 35);
		writePrevLSN(record, session.getRecentLsn());
		writePageId(record, rootpage);
		Page.writeLong(record, 24, nextId);
		return session.logRecord(record, 32);
	}

	@Override
	public int getType()
	{
		return 35;
	}

	@Override
	public void undo(final ServerSession session, final byte[] logrecord, final long prevLSN)
	{
		// nothing to do
	}

	@Override
	public void redo(final ServerSession session, final byte[] logrecord, final long lsn, final long pageid)
	{
		long nextId = Page.readLong(logrecord, 24);

		// this staticPageInfo is an instance of BTree
		BTree staticPageInfo = new BTree(session, pageid);
		staticPageInfo.setNextId(nextId, lsn);
	}
}
