/*
 * Writes and replays the write-ahead log record for a B-tree page split, type 25.
 * createSplitRecord packs the three child page ids, the parent key number, the split key and the
 * new child's page bytes after its first 19 into fixed offsets. redo reads back those same offsets
 * and hands them to BTree.redoSplit, so the writer and the reader must agree on every offset.
 */
package xDB_9_0_1;

/**
 * Represents a page split operation
 */
public final class BTreePageSplitRecord extends AbstractLogRecord
{
    public static long createSplitRecord(final ServerSession session,
        final long rootpage,
        final long parent,
        final long oldchild,
        final long newchild,
        final long nextchild,
        final int parentkeynum,
        final byte[] splitKey,
        final byte[] newchildData,
        final long prevLSN)
    {
        // The size simplifies to 47 + key + data bytes, which is exactly 66 + keylen + (data
        // length - 19); for a 10-byte key and 119-byte child data that is 176 bytes.
        final int maxSize = 19 + 47 + splitKey.length + newchildData.length - 19;
        final byte[] record = session.getRecordBuffer(maxSize);

        writeType(record, 25);
        writePrevLSN(record, prevLSN);
        writePageId(record, parent);
        writeRootPage(record, rootpage);
        // Each page id takes 7 bytes, so the three ids fill bytes 39 to 59, followed by three
        // 2-byte shorts at 60, 62 and 64.
        Page.writeLong7(record, 39, oldchild);
        Page.writeLong7(record, 46, newchild);
        Page.writeLong7(record, 53, nextchild);
        Page.writeShort(record, 60, parentkeynum);
        Page.writeShort(record, 62, splitKey.length);
        Page.writeShort(record, 64, newchildData.length-19);
        System.arraycopy(splitKey, 0, record, 66, splitKey.length);
        // The first 19 bytes of the child data are skipped, so the length stored at 64 is already
        // reduced by 19 and redo copies exactly that many.
        System.arraycopy(newchildData, 19, record, 66 + splitKey.length, newchildData.length - 19);

        return session.logRecord(record, record.length);
    }

    @Override
    public int getType() { return 25; }

    @Override
    public void undo(ServerSession session, byte[] record, long prevLSN)
    {
    }

    @Override
    public void redo(ServerSession session, byte[] record, long lsn, long pageid)
    {
        final long rootpage = readRootPage(record);
        final long oldchild = Page.readLong7(record, 39);
        final long newchild = Page.readLong7(record, 46);
        final long nextchild = Page.readLong7(record, 53);
        final int parentkeynum = Page.readShort(record, 60);

        final int keylen = Page.readShort(record, 62);
        final byte[] splitKey = new byte[keylen];
        System.arraycopy(record, 66, splitKey, 0, keylen);

        final int len = Page.readShort(record, 64);
        final byte[] newchildData = new byte[len];
        System.arraycopy(record, 66 + keylen, newchildData, 0, len);

        // The tree is opened from the logged root page, and the page id of the record being
        // replayed serves as the parent page.
        final BTree timeline = new BTree(session, rootpage);
        timeline.redoSplit(pageid, oldchild, newchild, nextchild,
            parentkeynum, splitKey, newchildData, lsn);
    }
}
