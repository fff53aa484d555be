package xDB_9_0_1;

import com.minetra.error.MinetraException;

public final class PageUpdateLogRecord extends PageLogRecordType
{
	/**
	 * Factory method used to create log records of this type
	 */
	public static int createUpdateRecord(byte[] record, byte[] newdata, byte[] olddata)
	{
		writeType(record, 2);
		// The previous page LSN comes from the old page data before the update, and redo checks it
		// against the page.
		setPrevPageLsn(record, Page.getPageLsn(olddata));

		return writeUpdate(record, newdata, olddata);
	}

	@Override
	public int getType()
	{
		return 2;
	}

	/**
	 * Undo an update log record on its page
	 */
	@Override
	public void undo(final ServerSession session, final byte[] logRecord, final long prevLSN)
	{
		DatabaseServer server = session.getStorage();
		long pageid = readPageId(logRecord);
		if(null == server.getDataFile(pageid))
			return;
		BufferPool bufferpool = session.getBufferPool();

		BufferFrame page = bufferpool.getWritablePage(server, pageid);

		// log the undo as a compensation log record
		PageUpdateCompensationRecord.markCompensation(logRecord);
		// The compensation record is logged before the undo is applied, and its LSN becomes the
		// page's compensation LSN.
		long clrLSN = session.logRecord(logRecord, logRecord.length);
		applyUndo(page.getData(), logRecord);
		page.setPageLsn(clrLSN);
		page.release(server);
	}

	/**
	 * Apply an update log record to a page
	 */
	@Override
	public void redo(final ServerSession session, final byte[] logRecord, final long lsn, final long pageid)
	{
		DatabaseServer server = session.getStorage();
		BufferPool bufferpool = session.getBufferPool();
		BufferFrame page2 = bufferpool.getPage(server, pageid);
		long pageLSN = page2.getPageLsn();
		// Redo is skipped when the page already holds this record or a later one, or when its LSN
		// is 0.
		if(lsn <= pageLSN || pageLSN == 0)
		{
			// nothing to redo
			return;
		}
		long prevpageLSN = getPrevPageLsn(logRecord);
		// The record must follow directly on the page's current LSN, and a gap means the log is
		// corrupt.
		if(prevpageLSN != pageLSN)
			throw new MinetraException(2, "Log corrupt, trying to apply log record with LSN "
					+ Long.toHexString(lsn) + " and prevPageLSN " + Long.toHexString(prevpageLSN)
					+ " to page with id " + Long.toHexString(pageid) + " and pageLSN "
					+ Long.toHexString(pageLSN));

		Page page = new Page(session, pageid);
		BufferFrame newPage2 = bufferpool.makeWritable(pageid, page2, page);
		page.setBuffer(newPage2);
		byte[] data = newPage2.getData();
		lockOwner(session, pageid, data);

		applyRedo(data, logRecord);
		bufferpool.markDirty(session, newPage2, lsn);
		newPage2.setPageLsn(lsn);
		bufferpool.releasePage(session, pageid, newPage2, true);
		page.invalidate();
	}

	/**
	 * Apply this log record to the given data and return its previous page LSN
	 */
	@Override
	public long getUndoLsn(byte[] logRecord, byte[] compressedData)
	{
		// The undo is applied in place on compressedData. With null, -1 is returned.
		if(compressedData==null) return -1L;
		applyUndo(compressedData, logRecord);
		return getPrevPageLsn(logRecord);
	}
	
}
