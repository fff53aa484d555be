/*
 * Writes and replays the log record that links one head page to the next. writeHeadRecord fills a
 * session buffer and logs it. redo reads the same 7-byte value back and passes it to the log
 * segment together with the record's LSN.
 */
package xDB_9_0_1;

public final class HeadPageLogRecord extends AbstractRootLogRecord {

	// record layout: 31 bytes, type 45, next head id at offset 24
	public static long writeHeadRecord(ServerSession session, long headId, long nextHeadId,
			long prevLSN) {

		byte[] redo = session.getRecordBuffer(31);

		writeType(redo, 45);
		writePrevLSN(redo, prevLSN);
		writePageId(redo, headId);

		Page.writeLong7(redo, 24, nextHeadId);

		return session.logRecord(redo, 31);
	}

	@Override
	public int getType() {
		return 45;
	}

	@Override
	public void redo(ServerSession session,
					 LogSegment segment,
					 byte[] data,
					 long lsn,
					 long pageId) {

		long nextHeadId = Page.readLong7(data, 24);
		segment.updateNextHead(lsn, pageId, nextHeadId);
	}
}
