package xDB_9_0_1;

/**
 * Log record that stores an allocation id and an offset.
 */
public final class AllocLogRecord extends LogRecord {

    /**
     * Layout: type at byte 0, prevLSN at bytes 9 to 16, the leaf page id as seven bytes at 24, and
     * pageNo as a short at 31, so the record is 31 + 2 = 33 bytes long.
     */
    public static long logAllocation(ServerSession transaction, long aiLeafPageId, int pageNo, long prevLSN) {
        byte[] logRecord = transaction.getRecordBuffer(33);
        writeType(logRecord, 12);
        writePrevLSN(logRecord, prevLSN);
        writePageId(logRecord, aiLeafPageId);
        Page.writeLong7(logRecord, 24, aiLeafPageId);
        Page.writeShort(logRecord, 31, pageNo);
        return transaction.logRecord(logRecord, 33);
    }

    @Override
    public int getType() {
        // This value must match the type written in logAllocation and must be unique in the
        // LogRecordHandler type table.
        return 12;
    }

    @Override
    public void redo(ServerSession transaction, byte[] logRecord, long logRecordLsn, final long pageId) {
        // These offsets must match those used in logAllocation.
        long aiLeafPageId = Page.readLong7(logRecord, 24);
        int pageNo = Page.readShort(logRecord, 31);
        RecoveryLog.redoAllocation(transaction, logRecordLsn, aiLeafPageId, pageNo);
    }

}
