/*
 * Writes and replays a log record of type 33 that describes a split. logSplit packs the root page,
 * the page, a slot and the left and right page/slot pairs into a 51-byte session buffer, chaining
 * it to the session's most recent LSN. redo reads the same offsets back and hands them, with the
 * record's LSN, to a BTreeCursor opened on that root page.
 */
package xDB_9_0_1;

public final class BTreeSplitRecord extends LogRecord
{
    public static long logSplit(ServerSession session, long rootpage, long page, int slot, long leftpage, int leftslot, long rightpage, int rightslot)
    {
        byte[] buffer = session.getRecordBuffer(RECORD_SIZE);
    
        writeType(buffer, 33);
        writePrevLSN(buffer, session.getRecentLsn());
        writePageId(buffer, page);
        writeRootPage(buffer, rootpage);
        
        // Field layout after the common header: slot at 31 (2 bytes), left page at 33 (7 bytes),
        // left slot at 40, right page at 42, right slot at 49, ending at 51, which equals
        // RECORD_SIZE.
        Page.writeShort(buffer, 31, slot);
        Page.writeLong7(buffer, 33, leftpage);
        Page.writeShort(buffer, 40, leftslot);
        Page.writeLong7(buffer, 42, rightpage);
        Page.writeShort(buffer, 49, rightslot);
        
        return session.logRecord(buffer, RECORD_SIZE);
    }
    
    @Override
    public int getType()
    {
        return 33;
    }

    @Override
    public void redo(ServerSession session, byte[] buffer, long lsn, long page)
    {
        long rootpage = readRootPage(buffer);
        int slot = Page.readShort(buffer, 31);
        long leftpage = Page.readLong7(buffer, 33);
        int leftslot = Page.readShort(buffer, 40);
        long rightpage = Page.readLong7(buffer, 42);
        int rightslot = Page.readShort(buffer, 49);
        
        // The cursor is built fresh from the logged root page, so redo needs no state beyond the
        // record and the page id it is given.
        BTreeCursor cursor = new BTreeCursor(session, rootpage);

        cursor.applySplit(page, slot, leftpage, leftslot, rightpage, rightslot, lsn);
    }

    static final int RECORD_SIZE = 51;

}
