/*
 * Writes and replays the log record of a page split. createSplitRecord packs the page ids, key
 * numbers, extent, page count, flag and extra bytes into a session buffer and logs it. redo reads
 * the fields back from the same offsets and passes them to the segment's applySplit, while undo
 * does nothing.
 */
package xDB_9_0_1;

/**
 * Log record for a page split in a B-tree.
 */
public final class SplitPageLogRecord extends AbstractRootLogRecord {
  public static long createSplitRecord(
    ServerSession session, long parent, long child, long newPage,
    int parentKeynum, long newExtentFirst, int numPages, 
    int splitKey, byte[] extra, int extraLength, boolean sizeTree,   
    long lastlsn ) {
    // The fixed part ends at byte 56, just after the 2-byte extra length at 54, so 10 extra bytes
    // give a 66-byte record.
    int size=56+extraLength;
    byte[] buffer=session.getRecordBuffer( size );
    writeType(buffer, 51); 
    writePrevLSN( buffer, lastlsn );
    writePageId( buffer, parent );
    // These offsets must match the ones read in redo; each 7-byte page id ends where the next
    // field starts, so child fills bytes 24 to 30 and newPage starts at 31.
    Page.writeLong7(buffer, 24, child);
    Page.writeLong7(buffer, 31, newPage);
    Page.writeShort(buffer, 38, parentKeynum);
    Page.writeLong7(buffer, 40, newExtentFirst);
    Page.writeInt(buffer, 47, numPages);
    Page.writeShort(buffer, 51, splitKey);
    Page.writeByte(buffer, 53, sizeTree?1:0);
    Page.writeShort(buffer, 54, extraLength);
    System.arraycopy( extra, 0, buffer, 56, extraLength );
    return session.logRecord(buffer, size);
  }
    
  @Override
  public int getType() {
    // split record type
    return 51;
  }
    
  @Override
  public void undo( ServerSession session, byte[] buffer, long lsn ) {
    // Do nothing
  }

  @Override
  public void redo( ServerSession session, LogSegment segment, byte[] buffer, long lsn, long pageid ) {
    long child=Page.readLong7(buffer, 24);
    long newpage=Page.readLong7(buffer, 31);
    int keynum=Page.readShort(buffer, 38);
    long first=Page.readLong7(buffer, 40);
    int num=Page.readInt(buffer, 47);
    int key=Page.readShort(buffer, 51);
    boolean sizeTree= Page.readByte(buffer, 53)!=0;
    int extralen=Page.readShort(buffer, 54);
    segment.applySplit(lsn, pageid, child, newpage, keynum, first, num, key, sizeTree, buffer, 56, extralen);
  }
}
