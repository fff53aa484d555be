/*
 * Logs and replays the creation of a new root in a size or address tree as a fixed 33-byte record
 * of type 50. The old root id takes 7 bytes at 24, the old height one byte at 31 and the
 * size/address flag one byte at 32; redo reads these offsets back and passes them to
 * LogSegment.redoNewRoot.
 */
package xDB_9_0_1;

/**
 * Represents a new root created in a size or address tree
 */
public final class NewRootLogRecord extends AbstractRootLogRecord
{
    public static long createNewRootRecord(final ServerSession session, final long newpageid, final long oldroot, final int oldhigh, final boolean isSize, final long prevLSN)
    {
        final byte[] record = session.getRecordBuffer(33);

        writeType(record, 50);
        writePrevLSN(record, prevLSN);
        writePageId(record, newpageid);
        Page.writeLong7(record, 24, oldroot);
        Page.writeByte(record, 31, oldhigh);
        Page.writeByte(record, 32, isSize ? 1 : 0);

        return session.logRecord(record, 33);
    }

    @Override
    public int getType() { return 50; }

    @Override
    public void undo(ServerSession session, byte[] record, long prevLSN)
    {
    }

    @Override
    public void redo(ServerSession session, LogSegment segment, byte[] record, long lsn, long pageid)
    {
        final long oldroot = Page.readLong7(record, 24);
        final int oldhigh = Page.readByte(record, 31);
        final boolean isSize = Page.readByte(record, 32) != 0;
        segment.redoNewRoot(lsn, pageid, oldroot, oldhigh, isSize);
    }
}
