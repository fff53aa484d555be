/*
 * Undoes a log record by resolving the page id read from it to its data file and segment, then
 * handing the work to the subclass's redoSegment. A page with no data file is skipped silently. A
 * segment other than a LogSegment raises a MinetraException with code 2.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

public abstract class TreeLogRecordHandler extends AbstractRootLogRecord
{

	@Override
	public final void undo(ServerSession session, byte[] record, long prevLSN)
	{
		DatabaseServer server= session.getStorage();
		long pageId= readPageId(record);
		DataFile datafile= server.getDataFile(pageId);
		if (datafile != null)
		{
			AbstractSegment segment= datafile.getSegment();
			if (segment instanceof LogSegment)
				redoSegment(session, (LogSegment) segment, record, pageId, prevLSN);
			else
				throw new MinetraException(2, "Log record for tree segment does not point to tree segment");
		}
	}

	/**
	 * Redoes the log record against the segment that the record's page belongs to.
	 */
	public abstract void redoSegment(ServerSession session, LogSegment segment, byte[] record, long pageId, long prevLSN);

}
