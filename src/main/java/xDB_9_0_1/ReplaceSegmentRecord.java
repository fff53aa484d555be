package xDB_9_0_1;

/**
 * Log record of type 49 that stores a key and a size tree flag for a page.
 */
public final class ReplaceSegmentRecord extends AbstractRootLogRecord {

    public static long writeSizeTreeRecord(ServerSession session, long pageid, int key,
            boolean isSizeTree, long prevLSN) {
        // The buffer is 29 bytes: key at offset 24, flag byte at 28. redo reads the same offsets,
        // so both sides must change together.
        byte[] record = session.getRecordBuffer(29);
        writeType(record, 49);
        writePrevLSN(record, prevLSN);
        writePageId(record, pageid);
        Page.writeInt(record, 24, key);
        Page.writeByte(record, 28, isSizeTree ? 1 : 0);

        return session.logRecord(record, 29);
    }

    @Override
    public int getType() {
        return 49;
    }

    @Override
    public void redo(ServerSession session, LogSegment segment, byte[] record,
            long lsn, long pageid) {
        int key = Page.readInt(record, 24);
        boolean isSizeTree = (Page.readByte(record, 28) != 0);
        segment.redoSizeTreeRecord(lsn, pageid, key, isSizeTree);
    }
}
