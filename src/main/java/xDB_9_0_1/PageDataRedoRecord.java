package xDB_9_0_1;

/**
 * Log record holding the whole new contents of a page (type 4). From offset 24 the page is
 * stored as alternating runs: a 2-byte count of zero bytes, then a 2-byte count of literal bytes
 * followed by those bytes, and so on to the end of the record. Redo writes the page image; the
 * page held nothing that a rollback must restore.
 */
public final class PageDataRedoRecord extends LogRecord {

    static final int TYPE = 4;

    /** Literal runs end at the first run of at least this many zero bytes. */
    private static final int MIN_ZERO_RUN = 4;

    /**
     * Writes the type and the encoded page into the record, whose header and page id are already
     * set, and returns the length of the record.
     */
    public static int encodeZeroRuns(byte[] record, byte[] data) {
        writeType(record, TYPE);
        int pos = DATA_OFFSET;
        int n = data.length;
        int i = 0;
        while (i < n) {
            int zeros = 0;
            while (i + zeros < n && data[i + zeros] == 0 && zeros < 0xffff) {
                zeros++;
            }
            Page.writeShort(record, pos, zeros);
            pos += 2;
            i += zeros;
            int start = i;
            int end = i;
            while (end < n && end - start < 0xffff) {
                if (data[end] == 0) {
                    int z = 0;
                    while (end + z < n && data[end + z] == 0 && z < MIN_ZERO_RUN) {
                        z++;
                    }
                    if (z >= MIN_ZERO_RUN || end + z == n) {
                        break;
                    }
                    end += z;
                } else {
                    end++;
                }
            }
            if (end - start > 0xffff) {
                end = start + 0xffff;
            }
            Page.writeShort(record, pos, end - start);
            pos += 2;
            System.arraycopy(data, start, record, pos, end - start);
            pos += end - start;
            i = end;
        }
        return pos;
    }

    /** Writes the page image of the record into data. */
    public static void decodeZeroRuns(byte[] logRecord, byte[] data) {
        int pos = DATA_OFFSET;
        int i = 0;
        while (pos + 2 <= logRecord.length && i < data.length) {
            int zeros = Page.readShort(logRecord, pos) & 0xffff;
            pos += 2;
            java.util.Arrays.fill(data, i, i + zeros, (byte) 0);
            i += zeros;
            if (pos + 2 > logRecord.length) {
                break;
            }
            int literal = Page.readShort(logRecord, pos) & 0xffff;
            pos += 2;
            System.arraycopy(logRecord, pos, data, i, literal);
            pos += literal;
            i += literal;
        }
        if (i < data.length) {
            java.util.Arrays.fill(data, i, data.length, (byte) 0);
        }
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public void redo(ServerSession session, byte[] logRecord, long lsn, long pageId) {
        DatabaseServer server = session.getStorage();
        if (server.getDataFile(pageId) == null) {
            return;
        }
        BufferPool bufferpool = session.getBufferPool();
        BufferFrame current = bufferpool.getPage(server, pageId);
        long pageLSN = current.getPageLsn();
        // Redo is skipped when the page already holds this record or a later one.
        if (lsn <= pageLSN) {
            return;
        }
        Page page = new Page(session, pageId);
        BufferFrame copy = bufferpool.makeWritable(pageId, current, page);
        page.setBuffer(copy);
        byte[] data = copy.getData();
        decodeZeroRuns(logRecord, data);
        session.hasPage(Page.getOwnerId(data), 1);
        bufferpool.markDirty(session, copy, lsn);
        copy.setPageLsn(lsn);
        bufferpool.releasePage(session, pageId, copy, true);
        page.invalidate();
    }

    /** The page had no earlier version that a snapshot could see. */
    @Override
    public long getUndoLsn(byte[] logRecord, byte[] data) {
        return 0L;
    }
}
