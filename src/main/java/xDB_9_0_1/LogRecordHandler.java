/*
 * Dispatches log records to one handler instance per record type. A table built when the class
 * loads maps the type byte at offset 0 of a record to an instance of the matching class. The
 * static redo, check, undo and rollback entry points read that byte, look up the handler and call
 * its method. Every record shares a header of the type byte at 0, an 8-byte transaction id at 1
 * and an 8-byte previous LSN at 9.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

/**
 * The base class for all log record handlers.
 */
public abstract class LogRecordHandler {

    /**
     * The multiplication happens before the division, so odd sizes round down: 4096 gives 6144+32
     * = 6176 and 4095 gives 6142+32 = 6174. Page sizes above about 715 million overflow int in the
     * product.
     */
    public static int bufferSizeFor(int pageSize) {
        return pageSize * 3 / 2 + 32;
    }

    // one instance of each class is registered under its type
    private static final Class<?>[] logRecordClasses = { 
        PageUpdateLogRecord.class, 
        PageUpdateCompensationRecord.class, 
        PageDataRedoRecord.class, 
        CommitLogRecord.class,
        RedoPageRecord.class, 
        AllocationRecord.class, 
        FreePageLogRecord.class, 
        SegmentLogRecord.class, 
        AllocChangeRecord.class, 
        PageInitLogRecord.class, 
        AllocLogRecord.class, 
        PageRedoLogRecord.class, 
        PageCopyLogRecord.class, 
        PageWriteLog.class, 
        XaPrepareLogRecord.class, 
        BTreeCreateRecord.class, 
        RootPageLogRecord.class, 
        UndoableBTreeInsertRecord.class, 
        BTreeInsertRecord.class, 
        PageRootRecord.class, 
        BtreeInsertLogRecord.class, 
        NodeInsertLogRecord.class, 
        BTreePageSplitRecord.class, 
        NodeDeleteLogRecord.class, 
        NodeUpdateLogRecord.class, 
        IndexInsertLogRecord.class, 
        IndexDeleteLogRecord.class, 
        IndexUpdateLogRecord.class, 
        PageReplaceRecord.class, 
        PageSplitRecord.class, 
        BTreeSplitRecord.class, 
        BlobTruncateLogRecord.class, 
        NextIdLogRecord.class, 
        ListInsertLogRecord.class, 
        ListRemoveLogRecord.class, 
        ListHeadLogRecord.class, 
        TailPageRecord.class, 
        TailLinkRecord.class, 
        TailUpdateLogRecord.class, 
        PageHeadLogRecord.class, 
        HeadUpdateLogRecord.class, 
        NextHeadRecord.class, 
        HeadPageLogRecord.class, 
        PageRangeRecord.class, 
        RangeFreeLogRecord.class, 
        TreeLeafLogRecord.class, 
        ReplaceSegmentRecord.class, 
        NewRootLogRecord.class, 
        SplitPageLogRecord.class, 
        TreeCreateRecord.class, 
        ChildLinkLogRecord.class, 
        ExternalIndexOptionsRecord.class, 
        IndexDeleteRecord.class,
        ExternalIndexEntryRecord.class
    };

    /**
     * Indexed directly by record type; types no class claims stay null.
     */
    private static LogRecordHandler[] recordsByType;
    static {
        // Any failure here is thrown from class initialisation, so no entry point can be used
        // until every listed class instantiates.
        recordsByType = createRecordTable();
    }

    private static LogRecordHandler[] createRecordTable() {
        List<LogRecordHandler> result = new ArrayList<LogRecordHandler>();
        for(Class<?> clazz: logRecordClasses) {
            LogRecordHandler lr;
            try {
                // Needs an accessible no-argument constructor; any exception is wrapped in a
                // MinetraException naming the class.
                lr = (LogRecordHandler) clazz.newInstance();
            } catch (Exception e) {
                throw new MinetraException(2, e, new Object[] { "Cannot instantiate log record class " + clazz.getName() });
            }
            int type = lr.getType();
            // Pads with nulls so the type's index exists; for example, a first handler of type 12
            // grows the list to 13 entries, with 0 to 11 left null.
            while(result.size() <= type) {
                result.add(null);
            }
            // Checked only when assertions are enabled; otherwise a duplicate type silently
            // replaces the earlier handler.
            assert(result.get(type) == null);
            result.set(type, lr);
        }
        // The array length is the highest registered type plus one.
        return result.toArray(new LogRecordHandler[result.size()]);
    }

    // class-level methods below

    public static void redoRecord(ServerSession transaction, byte[] logRecord, long logRecordLsn) {
        int type = readType(logRecord);
        LogRecordHandler lr = getByType(type);
        lr.redo(transaction, logRecord, logRecordLsn);
    }

    /**
     * Returns the handler's checkApplied answer for this record.
     */
    public static boolean checkRecord(ServerSession transaction, byte[] logRecord, long logRecordLsn) {
        int type = readType(logRecord);
        LogRecordHandler lr = getByType(type);
        return lr.checkApplied(transaction, logRecord, logRecordLsn);
    }

    public static long lookupUndoLsn(byte[] logRecord, byte[] record) {
        int type = readType(logRecord);
        LogRecordHandler lr = getByType(type);
        return lr.getUndoLsn(logRecord, record);
    }

    public static void undoRecord(long logRecordLsn, byte[] logRecord, byte[] record) {
        int type = readType(logRecord);
        LogRecordHandler lr = getByType(type);
        lr.undo(logRecordLsn, logRecord, record);
    }

    /**
     * Negative, out-of-range and unregistered types all throw instead of returning null, so
     * callers need no null check.
     */
    private static LogRecordHandler getByType(int type) {
        LogRecordHandler lr =  (type >= 0 && type < recordsByType.length ) ?  recordsByType[type] : null;
        if(lr == null) {
            throw new MinetraException(2, 
                    "Unexpected log record type " + type);
        }
        return lr;
    }
    /**
     * These accessors define the shared header layout, so every record type must leave bytes 0 to
     * 16 for it.
     */
    public static int readType(byte[] logRecord) {
        return Page.readByte(logRecord, 0);
    }
    public static void writeType(byte[] logRecord, int type) {
        Page.writeByte(logRecord, 0, type);
    }
    public static long readTransactionId(byte[] logRecord) {
        return Page.readLong(logRecord, 1);
    }
    public static void writeTransactionId(byte[] logRecord, long transactionId) {
        Page.writeLong(logRecord, 1, transactionId);
    }
    public static long readPrevLSN(byte[] logRecord) {
        return Page.readLong(logRecord, 9);
    }
    public static void writePrevLSN(byte[] logRecord, final long prevLSN) {
        Page.writeLong(logRecord, 9, prevLSN);
    }

    // Abstract methods below

    public abstract int getType();
    public abstract void redo(ServerSession transaction, byte[] logRecord, long logRecordLsn);
    public abstract boolean checkApplied(ServerSession transaction, byte[] logRecord, long logRecordLsn);

    // methods with default implementation below

    /**
     * Rolls back the change of one log record of a transaction; prevLSN is the transaction's
     * record before it. Record types that change nothing that a rollback must restore keep this
     * empty default.
     */
    public void undo(ServerSession session, byte[] logRecord, long prevLSN) {
    }

    /**
     * Uses the session-based undo overload, unlike undoRecord, which passes the record bytes.
     */
    public static void rollbackRecord(ServerSession session, byte[] logRecord, long prevLSN) {
        LogRecordHandler lr = getByType(readType(logRecord));
        lr.undo(session, logRecord, prevLSN);
    }

    /**
     * Types reached through lookupUndoLsn must override this; the default rejects the record,
     * naming its type.
     */
    public long getUndoLsn(byte[] logRecord, byte[] record) {
        throw new MinetraException(2, 
                "Unexpected log type " + readType(logRecord));
    }
    /**
     * The LSN appears in hex in the message, so an LSN of 255 reads as ff.
     */
    public void undo(long logRecordLsn, byte[] logRecord, byte[] record) {
        throw new MinetraException(2, 
                "Unexpected log type " + readType(logRecord) 
                + " at lsn " + Long.toHexString(logRecordLsn));
    }

}
