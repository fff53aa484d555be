package com.minetra.plugin.interfaces;

/**
 * A session during which operations are performed on the indexes of an index plugin.
 */
public interface MinetraIndexSessionIf {

    /**
     * Opens a unit of work that commit or rollback ends.
     */
    void begin(long clientId, MinetraReadonlyTransactionIf readOnlyTransaction);

    void rollback();

    void commit();

    MinetraExternalIndexIf createIndex(long transactionId, MinetraExternalIndexOptionsIf xio);

    /**
     * Unlike createIndex, this takes the index id to use, for replaying a creation.
     */
    void redoCreateIndex(long transId, MinetraExternalIndexOptionsIf xio, String id);

    MinetraExternalIndexIf getIndex(String indexIdToUse);

}
