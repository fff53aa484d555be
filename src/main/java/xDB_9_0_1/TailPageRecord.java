package xDB_9_0_1;

/**
 * A concrete log record.
 */
public final class TailPageRecord extends TreeLogRecordHandler {

    /**
     * @param ss            the server session
     * @param tailId        the id of the tail
     * @param tailInPage    the index of the tail within the tailpage
     * @param firstPage     the first page of the parts of the tail
     * @param numPages      number of pages in the parts of the tail
     * @return              the LSN assigned to this log record
     */
    public static long writeTail(ServerSession ss, long tailId, int tailInPage, long firstPage, int numPages) {
        // 37 bytes in all: the header fills the bytes before 24, followed by a 2-byte short at 24,
        // a 7-byte long at 26 and a 4-byte int at 33 (24+2+7+4 = 37).
        byte[] buffer = ss.getRecordBuffer(37);
        writeType(buffer, 39);
        // The previous LSN comes from the session's most recent LSN, not from a caller argument.
        writePrevLSN(buffer, ss.getRecentLsn());
        writePageId(buffer, tailId);
        Page.writeShort(buffer, 24, tailInPage);
        Page.writeLong7(buffer, 26, firstPage);
        Page.writeInt(buffer, 33, numPages);
        return ss.logRecord(buffer, 37);
    }

    /**
     * Get the type of this log record.
     *
     * @return  the type
     */
    public int getType() {
        return 39;
    }

    /**
     * Redo this log operation
     *
     * @param ss         the server session
     * @param tree       the tree from which to perform
     * @param membuffer  a buffer with the content
     * @param pagenum    the current real page number being manipulated
     *                   (possibly different from the page number associated with this log record)
     * @param lsn        the previous lsn
     */
    public void redoSegment(ServerSession ss, LogSegment tree, byte[] membuffer, long pagenum, long lsn) {
        // Offsets must match writeTail; redo needs only the index within the tail page.
        int tailInPage = Page.readShort(membuffer, 24);
        tree.redoTail(ss, pagenum, tailInPage, lsn);
    }

    /**
     * Undo this log operation
     *
     * @param  ss         the server session
     * @param  tree       the tree from which to perform
     * @param  membuffer  a buffer with the content
     * @param  lsn        LSN of undo log record
     * @param  pagenum    the current real page number being manipulated
     *                   (possibly different from the page number associated with this log record)
     */
    public void redo(ServerSession ss, LogSegment tree, byte[] membuffer, long lsn, long pagenum) {
        // Undo reads all three logged fields, at the same offsets writeTail used.
        int tailInPage = Page.readShort(membuffer, 24);
        long firstPage = Page.readLong7(membuffer, 26);
        int numPages = Page.readInt(membuffer, 33);

        tree.undoTail(ss, lsn, pagenum, tailInPage, firstPage, numPages);
    }
}
