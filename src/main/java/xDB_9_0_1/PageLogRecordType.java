package xDB_9_0_1;

/**
 * Base of the records that log a change of page contents as a difference. After the page record
 * header such a record holds the page LSN before the change (8 bytes at 24) and, from offset 32,
 * the changed byte ranges: each range is a 2-byte page offset, a 2-byte length and the XOR of the
 * old and the new bytes. Applying the ranges turns the old page into the new one and the new one
 * back into the old one, so redo and undo are the same operation.
 */
public abstract class PageLogRecordType extends LogRecord {

    /** Offset of the page LSN before the change. */
    static final int PREV_PAGE_LSN_OFFSET = 24;

    /** Offset of the first changed range. */
    static final int RANGES_OFFSET = 32;

    /**
     * Unchanged runs shorter than this are kept inside a range, which bounds the record size to
     * less than one and a half pages.
     */
    private static final int MIN_GAP = 8;

    public static long getPageId(byte[] logRecord) {
        return readPageId(logRecord);
    }

    public static long getPrevPageLsn(byte[] logRecord) {
        return Page.readLong(logRecord, PREV_PAGE_LSN_OFFSET);
    }

    public static void setPrevPageLsn(byte[] logRecord, long lsn) {
        Page.writeLong(logRecord, PREV_PAGE_LSN_OFFSET, lsn);
    }

    /**
     * Redo takes the write lock that the change held: the one on the page's owner, or on the page
     * itself for a page without owner, as a segment's super page is locked by its id.
     */
    static void lockOwner(ServerSession session, long pageid, byte[] data) {
        long owner = Page.getOwnerId(data);
        session.hasPage(owner == 0 ? pageid : owner, 1);
    }

    /**
     * Writes the ranges where newdata differs from olddata and returns the length of the record.
     */
    public static int writeUpdate(byte[] logRecord, byte[] newdata, byte[] olddata) {
        int pos = RANGES_OFFSET;
        int n = newdata.length;
        int i = 0;
        while (i < n) {
            if (newdata[i] == olddata[i]) {
                i++;
                continue;
            }
            int start = i;
            int end = i + 1;
            int gap = 0;
            for (int j = end; j < n && gap < MIN_GAP && j - start < 0xffff; j++) {
                if (newdata[j] != olddata[j]) {
                    end = j + 1;
                    gap = 0;
                } else {
                    gap++;
                }
            }
            int len = end - start;
            Page.writeShort(logRecord, pos, start);
            Page.writeShort(logRecord, pos + 2, len);
            pos += 4;
            for (int k = start; k < end; k++) {
                logRecord[pos++] = (byte) (newdata[k] ^ olddata[k]);
            }
            i = end;
        }
        return pos;
    }

    /** Rolls the record back on a snapshot copy of its page. */
    @Override
    public void undo(long lsn, byte[] logRecord, byte[] data) {
        getUndoLsn(logRecord, data);
    }

    /** Turns the page contents before the change into those after it. */
    public static void applyRedo(byte[] data, byte[] logRecord) {
        applyRanges(data, logRecord);
    }

    /** Turns the page contents after the change into those before it. */
    public static void applyUndo(byte[] data, byte[] logRecord) {
        applyRanges(data, logRecord);
    }

    private static void applyRanges(byte[] data, byte[] logRecord) {
        int pos = RANGES_OFFSET;
        while (pos + 4 <= logRecord.length) {
            int start = Page.readShort(logRecord, pos);
            int len = Page.readShort(logRecord, pos + 2);
            pos += 4;
            for (int k = 0; k < len; k++) {
                data[start + k] ^= logRecord[pos++];
            }
        }
    }
}
