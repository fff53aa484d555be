/*
 * Writes and replays the type 5 log record, a 10-byte record whose byte 9 carries the commit flag.
 */
package xDB_9_0_1;

public final class CommitLogRecord extends LogRecordHandler {
	public static long writeCommitRecord(ServerSession session, boolean committed) {
		byte record[] = session.getRecordBuffer(10);
		writeType(record, 5);
		// byte 9 holds the commit flag
		Page.writeByte(record, 9, committed ? 1 : 0);
		return session.logRecord(record, 10);
	}

	@Override
	public int getType()
	{
		return 5;
	}

	@Override
	public void redo(ServerSession server, byte record[], long prevLSN) {}

	@Override
	public boolean checkApplied(ServerSession server, byte record[], long lsn) {
		server.releaseLocks();
		// records without the flag byte count as committed
		boolean committed = record.length <= 9 ? true : record[9] != 0;
		server.logCommit(true);
		if (committed)
			server.commitHooks();
		else
			server.rollbackHooks();
		return true;
	}

}
