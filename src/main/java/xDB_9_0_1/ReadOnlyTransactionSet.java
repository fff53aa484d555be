/*
 * Exposes the transaction ids of a TransactionTable as a Set of Long; size, iteration and
 * membership come from the table, and getOpenTransactions returns this same view. remove and clear
 * throw UnsupportedOperationException, as add does through AbstractSet.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraReadonlyTransactionIf;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Implementation of {@link MinetraReadonlyTransactionIf}
 * 
 */
public final class ReadOnlyTransactionSet extends AbstractSet<Long> implements MinetraReadonlyTransactionIf {
    private final TransactionTable transactions;

    public ReadOnlyTransactionSet(final TransactionTable readOnlyTransactionInfo) {
        this.transactions = readOnlyTransactionInfo;
    }

    public long getMaxTransactionId() {
        return transactions.getLastTransactionId();
    }

    public Set<Long> getOpenTransactions() {
        return this;
    }

    @Override
    public Iterator<Long> iterator() {
        return transactions.iterator();
    }

    @Override
    public int size() {
        return transactions.size();
    }

    @Override
    public boolean contains(Object o) {
        // Any argument that is not a Long, null included, is simply not a member rather than an
        // error.
        if (o instanceof Long) {
            return transactions.contains((Long) o);
        } else {
            return false;
        }
    }

    @Override
    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }
}
