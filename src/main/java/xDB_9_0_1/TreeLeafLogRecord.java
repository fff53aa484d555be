/*
 * Writes and replays a 49-byte log record of type 48 that holds a tree leaf's key, a page range
 * and an undo page range. redo reapplies the forward range, while redoSegment restores the leaf
 * from a stored range.
 */
package xDB_9_0_1;

public final class TreeLeafLogRecord extends TreeLogRecordHandler {
  public static long createRecord(ServerSession session, long leaf, int key, boolean isSizeTree, long firstPage, int numPages, long prevLSN, long undoFirstPage, int undoNumPages) {
    byte[] record = session.getRecordBuffer(49);
    writeType(record, 48);
    // A size-tree record chains to the caller's prevLSN; any other record uses the session's most
    // recent LSN.
    long recPrevLSN = isSizeTree ? prevLSN : session.getRecentLsn();
    writePrevLSN(record, recPrevLSN);
    writePageId(record, leaf);
    // Payload layout: key short at 24, size-tree byte at 26, 7-byte first page at 27, int count at
    // 34, 7-byte undo first page at 38, int undo count at 45, ending exactly at 49.
    Page.writeShort(record, 24, key);
    Page.writeByte(record, 26, isSizeTree ? 1 : 0);
    Page.writeLong7(record, 27, firstPage);
    Page.writeInt(record, 34, numPages);
    Page.writeLong7(record, 38, undoFirstPage);
    Page.writeInt(record, 45, undoNumPages);
    return session.logRecord(record, 49);
  }

  @Override
  public int getType() {
    return 48;
  }

  @Override
  public void redoSegment(ServerSession session, LogSegment segment, byte[] record, long pageid, long prevLSN) {
    boolean isSizeTree = Page.readByte(record, 26) != 0;
    // Size-tree records restore from the undo range after claiming those pages, and do nothing
    // when the undo count is zero; other records restore the forward range.
    if (isSizeTree) {
      int undoNumPages = Page.readInt(record, 45);
      if (undoNumPages > 0) {
        long undoFirstPage = Page.readLong7(record, 38);
        session.getStorage().getBufferPool().claimPages(undoFirstPage, undoNumPages);
        segment.restoreSizeTreeLeaf(session, undoFirstPage, undoNumPages, prevLSN);
      }
    } else {
      long firstPage = Page.readLong7(record, 27);
      int numPages = Page.readInt(record, 34);
      segment.restoreLeaf(session, isSizeTree, firstPage, numPages, prevLSN);
    }

  }

  @Override
  public void redo(ServerSession session, LogSegment segment, byte[] record, long lsn, long pageid) {
    int key = Page.readShort(record, 24);
    boolean isSizeTree = Page.readByte(record, 26) != 0;
    long firstPage = Page.readLong7(record, 27);
    int numPages = Page.readInt(record, 34);
    segment.applyLeaf(lsn, pageid, key, isSizeTree, firstPage, numPages);
  }
}
