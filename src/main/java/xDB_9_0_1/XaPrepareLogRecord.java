package xDB_9_0_1;

import javax.transaction.xa.Xid;

/**
 * Log record for writing the PREPARE phase of an XA transaction.
 */
public final class XaPrepareLogRecord extends LogRecordHandler {

    /**
     * Writes the prepare log record for the given transaction.
     * 
     * @param session Server connection session
     * @param xid Transaction ID
     * 
     * @return LSN of the persisted log record
     */
    public static long logPrepare(ServerSession session, Xid xid) {

        // get binary transaction ID reprs (global transaction id and branch qualifier)
        byte[] gtrid = xid.getGlobalTransactionId();
        // Layout from byte 17: two one-byte lengths, then gtrid, bqual, a 4-byte format id and an
        // 8-byte snapshot time. With 64-byte gtrid and bqual the size is 19+64+64+4+8 = 159.
        byte[] bqual = xid.getBranchQualifier();
        int formatId = xid.getFormatId();
        
        // determine the transaction snapshot time of the current snapshot
        long timeout = session.getSnapshotTime();
        
        // calculate log record size: header including the two 1-byte sizes of the tid components + tid + format id + timeout
        int size = 19 + gtrid.length + bqual.length + 4 + 8;
        byte[] log = session.getRecordBuffer(size);
        LogRecordHandler.writeType(log, 16);
        // Links this record to the session's most recent LSN.
        LogRecordHandler.writePrevLSN(log, session.getRecentLsn());

        // write sizes of the two TID components
        Page.writeByte(log, 17, gtrid.length);
        // Each length fits in one byte. XA limits both components to 64 bytes.
        Page.writeByte(log, 18, bqual.length);
        
        // write TID components
        System.arraycopy(gtrid, 0, log, 19, gtrid.length);
        System.arraycopy(bqual, 0, log, 19 + gtrid.length, bqual.length);
        // write format id
        Page.writeInt(log, 19 + gtrid.length + bqual.length, formatId);
        
        // write timeout
        Page.writeLong(log, 19 + gtrid.length + bqual.length + 4, timeout);
        
        return session.logRecord(log, size);
    }
    
    /**
     * Get type of the log record.
     * 
     * @return type code
     */
    @Override
    public int getType() {
        // Must match the type written by logPrepare so that recovery dispatches here.
        return 16;
    }
    
    @Override
    public void redo(ServerSession session, byte[] record, long prevLSN) {
        // nothing to redo
    }
    
    @Override
    public boolean checkApplied(ServerSession session, byte[] record, long lsn) {
        // determine TID components from log record
        int gtridLen = Page.readByte(record, 17);
        int bqualLen = Page.readByte(record, 18);
        byte[] gtrid = new byte[gtridLen];
        byte[] bqual = new byte[bqualLen];
        System.arraycopy(record, 19, gtrid, 0, gtridLen);
        System.arraycopy(record, 19 + gtridLen, bqual, 0, bqualLen);
        int formatId = Page.readInt(record, 19 + gtridLen + bqualLen);
        
        // get timeout
        long timeout = Page.readLong(record, 19 + gtridLen + bqualLen + 4);

        // re-create transaction ID for session
        XaTransactionId xid = new XaTransactionId(gtrid, bqual, formatId);
        
        session.closeStore(true);
        
        // re-set session state for the transaction
        session.setSnapshotTime(timeout);
        session.setLastLsn(lsn);
        // A prepared branch must survive recovery until it is committed or rolled back, so the
        // session is rebuilt around its Xid, snapshot time and LSN.
        session.setTransactionXid(xid);
        
        // NOTE: there is nothing to apply so return false
        return false;
    }
    
}
