package com.minetra.plugin.interfaces;

import java.util.Set;

// A read-only view of the transaction state.
public interface MinetraReadonlyTransactionIf {

    // Gets the highest transaction id seen in this snapshot.
    long getMaxTransactionId();

    // Gets the transactions that are open in this snapshot.
    Set<Long> getOpenTransactions();
}
