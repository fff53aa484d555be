/*
 * Log record of type 6 whose redo asks DataFile to redo the page given by pageId at pageLSN,
 * without reading the record bytes.
 */
package xDB_9_0_1;

/**
 * Page redo record for recovery.
 */
public final class RedoPageRecord extends LogRecord {

    @Override
    public int getType() { return 6; }
    
    @Override
    public void redo(ServerSession session, byte[] record, long pageLSN, long pageId) {
        DataFile.redoPageAt(session, pageLSN, pageId);        
    }

}
