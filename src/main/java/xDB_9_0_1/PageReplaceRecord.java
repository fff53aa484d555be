/*
 * Logs a whole page by value as a record of type 31, and replays it by passing the stored bytes to
 * BTreeCursor.replacePage for the given root page.
 */
package xDB_9_0_1;

/**
 * Replaces an entire page. The replacement is logged by value.
 */

public final class PageReplaceRecord extends LogRecord {

    public static long logPageReplace(ServerSession session, long newpageid, long rootpage, byte[] newpagecontents,
            long prevLSN) {
        int s = 19 + 14 + newpagecontents.length;
        byte[] record = session.getRecordBuffer(s);
        writeType(record, 31);
        writePrevLSN(record, prevLSN);
        writePageId(record, newpageid);
        writeRootPage(record, rootpage);

        // Only the page bytes from offset 19 onward are logged, with their count at offset 31 and
        // the bytes themselves from 33; a 100-byte page stores length 81 and occupies bytes 33 to
        // 113.
        Page.writeShort(record, 31, newpagecontents.length - 19);
        System.arraycopy(newpagecontents, 19, record, 33, newpagecontents.length - 19);

        return session.logRecord(record, s);
    }

    @Override
    public int getType() {
        return 31;
    }

    @Override
    public void redo(ServerSession session, byte[] record, long lsn, long pageid) {
        long rootpage = readRootPage(record);
        int len = Page.readShort(record, 31);
        byte[] newpagecontents = new byte[len];
        System.arraycopy(record, 33, newpagecontents, 0, len);
        new BTreeCursor(session, rootpage).replacePage(pageid, newpagecontents, lsn);
    }
}
