/*
 * Builds and replays a 34-byte log record of type 53 that ties a child page to a parent page. On
 * replay, redo hands the stored key number and size-tree flag to linkChild for the record's page,
 * and redoSegment hands the stored child id to unlinkChild.
 */
package xDB_9_0_1;

/**
 * Log record that links a child page to its parent.
 */
public final class ChildLinkLogRecord extends TreeLogRecordHandler
{
	public ChildLinkLogRecord()
	{
	}

	public static long createChildLinkRecord(final ServerSession session, final long parent, 
			final long child, final int parentKeynum, final boolean isSizeTree)
	{
		byte[] record = session.getRecordBuffer(34);
		writeType(record, 53);
		writePrevLSN(record, session.getRecentLsn());
		writePageId(record, parent);
		// Fields after the header are the child id in seven bytes at 24 to 30, the parent key
		// number as a short at 31 and 32, and the flag byte at 33, which is why the buffer is 34
		// bytes.
		Page.writeLong7(record, 24, child);
		Page.writeShort(record, 31, parentKeynum);
		Page.writeByte(record, 33, isSizeTree ? 1 : 0);
		return session.logRecord(record, 34);
	}

	@Override
	public int getType()
	{
		return 53;
	}

	@Override
	public void redoSegment(final ServerSession session, final LogSegment segment, final byte[] logrecord, 
			final long pageid, final long prevLSN)
	{
		long child = Page.readLong7(logrecord, 24);
		segment.unlinkChild(session, child, prevLSN);
	}

	@Override
	public void redo(final ServerSession session, final LogSegment segment, final byte[] logrecord,
			final long lsn, final long pageid)
	{
		int parentKeynum = Page.readShort(logrecord, 31);
		boolean isSizeTree = Page.readByte(logrecord, 33) != 0;
		segment.linkChild(lsn, pageid, parentKeynum, isSizeTree);
	}
}
