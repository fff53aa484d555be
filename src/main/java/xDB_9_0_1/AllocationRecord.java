/*
 * Writes and replays the log record for a page allocation: logAllocation fills a 33-byte record
 * chained to the session's most recent LSN and logs it, and redo reads the fields back for
 * recovery.
 */
package xDB_9_0_1;

/**
 * Log record for allocation of a new page.
 *
 */
public final class AllocationRecord extends LogRecord {

	public static long logAllocation(ServerSession session, long pageid, long allocId, int allocOffset) {
		byte[] record = session.getRecordBuffer(33);
		writeType(record, 7);
		writePrevLSN(record, session.getRecentLsn());
		writePageId(record, pageid);
		Page.writeLong7(record, 24, allocId);
		Page.writeShort(record, 31, allocOffset);
		return session.logRecord(record, 33);
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public void redo(ServerSession session, byte[] record, long lsn, long pageid) {
		// These offsets, 24 and 31, must stay in step with the ones logAllocation writes.
		long allocId = Page.readLong7(record, 24);
		int allocOffset = Page.readShort(record, 31);
		RecoveryLog.redoAllocation(session, lsn, pageid, allocId, allocOffset);
	}

}
