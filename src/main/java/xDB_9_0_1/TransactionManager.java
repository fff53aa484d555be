/*
 * Tracks open sessions in two sets, read-write and read-only, each ordered both by oldest undo LSN
 * and by open page id, which serves as the transaction id. From these sets, the undo LSNs kept for
 * weakly removed sessions and values supplied by the server, it maintains oldestLSN and
 * oldestTransactionId. Both values only ever rise, and each rise triggers checkpointer segment
 * cleaning; a rise of oldestLSN also wakes threads in waitForLSN. The class also issues
 * transaction ids, records prepared XA xids, schedules timeouts for sessions with pending work,
 * and builds checkpoint info and checkpoint log records. Shared state is guarded by the instance
 * monitor, and the two volatile fields are also read outside it.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.transaction.xa.Xid;

public final class TransactionManager {
    private final DatabaseServer server;

    /**
     * Highest transaction id issued or seen so far; the next issued id is this value plus one.
     */
    private long maxTransactionId;
    /**
     * Starts at 0 and is only ever raised, by recomputeOldestLSN. Because it is volatile,
     * removeTransaction, checkOldestLSN and getOldestLSN read it without taking the monitor.
     */
    private volatile long oldestLSN;
    private volatile long oldestTransactionId;

    private final TransactionSet readWriteTransactions = new TransactionSet();
    private final TransactionSet readOnlyTransactions = new TransactionSet();

    public Set<Xid> preparedXids = new HashSet<Xid>();

    /**
     * Lowest oldest-undo LSN among weakly removed sessions, with Long.MAX_VALUE meaning none. It
     * keeps taking part in the oldestLSN minimum after those sessions leave the sets, until
     * updateLowestUndoLSN replaces it.
     */
    private long lowestUndoLSN = Long.MAX_VALUE;
    /**
     * Same as lowestUndoLSN, but reset by clearLowestWeakUndoLSN, so it holds only weak removals
     * made since the last clear.
     */
    private long lowestWeakUndoLSN = Long.MAX_VALUE;
    private boolean newTransactionsBlocked;
    private boolean terminated;

    public TransactionManager(final DatabaseServer server) {
        this.server = server;
    }

    /**
     * Resetting both undo marks to Long.MAX_VALUE removes them from the minimum. The recompute can
     * still only raise oldestLSN, never lower it.
     */
    public void setMaxTransactionId(final long maxTransactionId) {
        this.maxTransactionId = maxTransactionId;

        this.lowestUndoLSN = Long.MAX_VALUE;
        this.lowestWeakUndoLSN = Long.MAX_VALUE;

        recomputeOldestLSN();
        recomputeOldestTransactionId();
    }

    public void setNewTransactionsBlocked(final boolean value) {
        this.newTransactionsBlocked = value;
    }

    /**
     * Throws while new transactions are blocked. A read-only session first waits out any detach in
     * progress, then gets or reports its transaction id under the monitor before it joins its set.
     */
    public void addTransaction(final ServerSession session, final boolean setTransactionId) {
        if (newTransactionsBlocked) {
            throw new MinetraException(8001, "Cannot create new transactions");
        }
        final boolean readonly = session.getReadOnlyMode();
        final TransactionSet set = readonly ? readOnlyTransactions : readWriteTransactions;

        // If there is a pending detach command, wait for it to finish
        if (readonly) {
            // The wait holds server.lock, and the finally block releases it even when an interrupt
            // is rethrown as MinetraInterruptedException.
            server.lock.lock();
            try {
                while (server.detaching) {
                    try {
                        server.detachFinished.await();
                    } catch (InterruptedException e) {
                        throw new MinetraInterruptedException(e);
                    }
                }
            } finally {
                server.lock.unlock();
            }
        }
        boolean wasEmpty;
        synchronized (this) {
            // With setTransactionId the session gets the next id, so a maxTransactionId of 41
            // gives id 42. Otherwise maxTransactionId is raised to the session's id when
            // that is larger, so ids issued later exceed it.
            if (setTransactionId) {
                session.setOpenPageId(++maxTransactionId);
            } else {
                final long transactionId = session.getOpenPageId();
                if (transactionId > maxTransactionId) {
                    this.maxTransactionId = transactionId;
                }
            }
            wasEmpty = set.isEmpty();
            // The set orders sessions by their oldest LSN and id, so both values must stay fixed
            // while the session is a member; adding the same session twice fails the set's
            // assertions.
            set.add(session);
        }
        // Recomputed only when this session is the first in its set, since that is when the set's
        // lowest LSN changes from Long.MAX_VALUE.
        if (wasEmpty) {
            // New oldestLSN
            recomputeOldestLSN();
        }
    }

    public void removeTransaction(final ServerSession session, final boolean weakly) {
        final boolean readonly = session.getReadOnlyMode();
        final TransactionSet set = readonly ? readOnlyTransactions : readWriteTransactions;
        final long oldestUndoLSN;
        // Read before removal so the session's LSN can still be kept as a weak undo mark and
        // compared with oldestLSN.
        oldestUndoLSN = session.getOldestLsn();
        synchronized (this) {
            set.remove(session);
            // When the last read-only session leaves, detachWait is signalled under server.lock,
            // so a detach waiting for read-only sessions to finish can go ahead.
            if (readonly && !hasReadOnlyTransactions()) {
                server.lock.lock();
                try {
                    server.detachWait.signalAll();
                } finally {
                    server.lock.unlock();
                }
            }

            if (weakly) {
                if (oldestUndoLSN < lowestUndoLSN) {
                    lowestUndoLSN = oldestUndoLSN;
                }

                // Keep track of the lowest undo LSN for any weakly committed transaction
                if (oldestUndoLSN < lowestWeakUndoLSN) {
                    lowestWeakUndoLSN = oldestUndoLSN;
                }
            }
            // Wakes waitForNoTransactions and waitForLSN waiters so they can test their conditions
            // again.
            notifyAll();
        }
        // For example, with oldestLSN at 100, removing a session whose oldest LSN is 120 skips the
        // recompute, while one at 100 triggers it.
        if (oldestUndoLSN <= oldestLSN) {
            // If we have removed the LSN of the oldest transaction, we have to compute a new oldestLSN
            recomputeOldestLSN();
        }
        if (session.getOpenPageId() <= oldestTransactionId) {
            // The oldest transaction Id
            recomputeOldestTransactionId();
        }
    }

    public synchronized void addPreparedXid(final Xid xid) {
        this.preparedXids.add(xid);
    }

    /**
     * The argument is wrapped in XaTransactionId before the lookup; addPreparedXid stores its
     * argument as given.
     */
    public synchronized boolean removePreparedXid(final Xid xid) {
        return this.preparedXids.remove(new XaTransactionId(xid));
    }

    public synchronized boolean containsPreparedXid(final Xid xid) {
        return this.preparedXids.contains(new XaTransactionId(xid));
    }

    /**
     * Takes a snapshot of both sets under the monitor and returns the smallest last LSN among
     * sessions that have pending work and a non-zero last LSN. For example, last LSNs 500
     * (pending), 300 (no pending work) and 0 (pending) give 500. With no such session it returns
     * Long.MAX_VALUE.
     */
    public long getMinPreparedLSN() {
        long preparedLSN;
        long minLSN = Long.MAX_VALUE;
        final TransactionSet trSet = new TransactionSet();
        synchronized (this) {
            trSet.addAll(readWriteTransactions);
            trSet.addAll(readOnlyTransactions);
            for (final ServerSession t : trSet) {
                if (t != null) {
                    preparedLSN = t.getLastLsn();

                    if (t.hasPendingWork() && (preparedLSN != 0)) {
                        minLSN = Math.min(minLSN, preparedLSN);
                    }
                }
            }
        }
        return minLSN;
    }

    /**
     * Collects xids from sessions with pending work and a non-zero last LSN, in oldest-LSN order,
     * followed by every xid recorded through addPreparedXid. Each one is wrapped in a new
     * XaTransactionId.
     */
    public Xid[] getPreparedXids() {
        long preparedLSN;
        final TransactionSet trSet = new TransactionSet();
        final List<Xid> xidsArray = new ArrayList<Xid>();
        synchronized (this) {
            trSet.addAll(readWriteTransactions);
            trSet.addAll(readOnlyTransactions);
            for (final ServerSession t : trSet) {
                if (t != null) {
                    preparedLSN = t.getLastLsn();

                    if (t.hasPendingWork() && (preparedLSN != 0)) {
                        xidsArray.add(new XaTransactionId(t.getTransactionXid()));
                    }
                }
            }
            // now add the xids recorded by addPreparedXid.
            for (final Xid xid : preparedXids) {
                xidsArray.add(new XaTransactionId(xid));
            }
        }
        return xidsArray.toArray(new Xid[xidsArray.size()]);
    }

    /**
     * Because the snapshot iterates in oldest-LSN order, the matching session with the lowest LSN
     * is returned if several match. Only sessions with pending work are considered, and null is
     * returned when none matches.
     */
    public AbstractSession findTransaction(final Xid xid) {
        final TransactionSet trSet = new TransactionSet();
        AbstractSession found = null;
        synchronized (this) {
            trSet.addAll(readWriteTransactions);
            trSet.addAll(readOnlyTransactions);
            for (final ServerSession t : trSet) {
                if (t != null && t.hasPendingWork() && t.getTransactionXid().equals(xid)) {
                    found = t;
                    break;
                }
            }
            return found;
        }
    }

    /**
     * For each session with pending work, schedules a task that runs after getSnapshotTime()
     * milliseconds. The task joins the session, rolls it back and records its xid as prepared. An
     * MinetraException from join ends the task with no rollback or terminate; otherwise terminate
     * runs even if the rollback fails.
     */
    public void scheduleTimeouts(final ScheduledThreadPoolExecutor scheduler) {
        ScheduledFuture<?> task;
        final TransactionSet trSet = new TransactionSet();
        synchronized (this) {
            trSet.addAll(readWriteTransactions);
            trSet.addAll(readOnlyTransactions);
            for (final ServerSession session : trSet) {
                if (session != null && session.hasPendingWork()) {
                    // Sessions with pending work are expected to have written at least one log
                    // record.
                    assert session.getLastLsn() != 0;

                    task = scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                session.join();
                            } catch (MinetraException e) {
                                return;
                            }
                            try {
                                // The rollback and recording of the xid run under the manager's
                                // monitor, so they cannot interleave with set changes or other
                                // synchronized calls. addPreparedXid re-enters the same monitor.
                                synchronized (TransactionManager.this) {
                                    session.rollback();
                                    addPreparedXid(session.getTransactionXid());
                                }
                            } catch (Throwable t) {
                                session.getStorage().reportException(t);
                            } finally {
                                session.terminate();
                            }
                        }
                    }, session.getSnapshotTime(), TimeUnit.MILLISECONDS);
                    // The session keeps the future so the timeout can be reached through it later.
                    session.setTimeoutTask(task);
                }
            }
        }
    }

    public synchronized void clearLowestWeakUndoLSN() {
        lowestWeakUndoLSN = Long.MAX_VALUE;
    }

    /**
     * Replaces the long-lived undo mark with the one gathered since the last
     * clearLowestWeakUndoLSN. For example, with lowestUndoLSN 50 and lowestWeakUndoLSN 80, the
     * mark becomes 80; if 50 was at or below oldestLSN, oldestLSN is recomputed and may rise.
     */
    public void updateLowestUndoLSN() {
        long previous;
        synchronized (this) {
            previous = lowestUndoLSN;
            lowestUndoLSN = lowestWeakUndoLSN;
        }

        if (previous <= oldestLSN) {
            // If we have removed the LSN of the oldest transaction, we have to compute a new oldestLSN
            recomputeOldestLSN();
        }
    }

    public long getOldestLSN() {
        final long lsn = oldestLSN;
        // A value of 0 means oldestLSN has never been computed.
        assert lsn != 0L;
        return lsn;
    }

    /**
     * Blocks until oldestLSN is greater than lsn, and throws once terminate has been called.
     * Interrupts do not end the wait; they are remembered and restored before returning.
     */
    public synchronized void waitForLSN(final long lsn) {
        boolean interrupted = false;
        while (lsn >= oldestLSN) {
            if (terminated) {
                throw new MinetraException(8001);
            }
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }

        // Restore the status of the interrupted flag,
        // we don't want to eat the interrupt here.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void checkOldestLSN(final long previousOldestUndoLSN) {
        // Recompute only if the given LSN may have been the oldest one.
        if (previousOldestUndoLSN <= oldestLSN) {
            recomputeOldestLSN();
        }
    }

    /**
     * Takes the minimum of the server's oldest undo LSN, the weak undo mark and the lowest LSN of
     * each set. For example, server 900, weak mark Long.MAX_VALUE, read-write 400 and no read-only
     * sessions give 400. When every source is Long.MAX_VALUE the replication LSN is used instead.
     * The server is queried, and segments cleaned, outside the monitor.
     */
    private void recomputeOldestLSN() {
        // Start with the oldest undo LSN known to the server
        long lsn = server.getOldestUndoLsn();

        synchronized (this) {
            if (lowestUndoLSN < lsn) {
                lsn = lowestUndoLSN;
            }
            final long readwriteLSN = readWriteTransactions.getLowestUndoLSN();
            if (readwriteLSN < lsn) {
                lsn = readwriteLSN;
            }
            final long readonlyLSN = readOnlyTransactions.getLowestUndoLSN();
            if (readonlyLSN < lsn) {
                lsn = readonlyLSN;
            }
        }
        if (lsn == Long.MAX_VALUE) {
            lsn = server.getReplicationLsn();
        }

        boolean changed;
        synchronized (this) {
            // Only a higher value is stored, so oldestLSN never decreases, and waiters are woken
            // only when it does rise.
            changed = lsn > oldestLSN;
            if (changed) {
                oldestLSN = lsn;
                notifyAll();
            }
        }
        if (changed) {
            cleanSegments();
        }
    }

    /**
     * The method is already synchronized, so the inner block re-enters the same monitor. With no
     * open transactions the id becomes maxTransactionId + 1; for example, 41 gives 42. Like
     * oldestLSN, the stored value only rises.
     */
    private synchronized void recomputeOldestTransactionId() {
        // Start with the id of the oldest read-only transaction still open
        boolean changed;
        synchronized (this) {
            long id = readOnlyTransactions.getLowestTransactionId();
            if (!server.isReplica()) {
                // On a replica only the read-only transactions are considered.
                final long readwriteId = readWriteTransactions.getLowestTransactionId();
                if (readwriteId < id) {
                    id = readwriteId;
                }
            }
            if (id == Long.MAX_VALUE) {
                id = maxTransactionId + 1;
            }
            changed = id > oldestTransactionId;
            if (changed) {
                oldestTransactionId = id;
            }
        }
        if (changed) {
            cleanSegments();
        }
    }

    private void cleanSegments() {
        final Checkpointer segmentCleaner = server.getCheckpointer();
        if (segmentCleaner != null) {
            segmentCleaner.cleanSegments();
        }
    }

    public long getOldestTransactionId() {
        return oldestTransactionId;
    }

    /**
     * Only read-write sessions are added, in oldest-LSN order, and the table's last LSN is set to
     * the server's replication LSN.
     */
    public synchronized TransactionTable createCheckpointInfo() {
        // On a replica with index plugins a replica-specific checkpoint info is used.
        final boolean needsReplicaPlugin = server.isReplica() && !server.getIndexPlugins().isEmpty();

        final int size = readWriteTransactions.size();
        final TransactionTable info = needsReplicaPlugin ? new ReplicaCheckpointInfo(size, maxTransactionId)
                : new TransactionTable(size, maxTransactionId);

        long lsn;

        for (final ServerSession t : readWriteTransactions) {
            info.addSession(t);
        }

        lsn = server.getReplicationLsn();

        info.setLastLsn(lsn);
        return info;
    }

    /**
     * Builds the checkpoint record under the monitor and appends it to the log outside it,
     * returning whatever append returns. The first 19 bytes are a header: a record type, two fixed
     * bytes, the redo LSN at offset 3 and maxTransactionId at offset 11.
     */
    public long writeCheckpoint(final long systemRedoLSN) {
        byte[] cpRec;
        int cpLen, cpLength;
        synchronized (this) {
            // Find the number of transactions
            int numTrans = 0;
            long transId, undoLSN = 0;
            int lockCount;
            List<Long> locks;
            final HashMap<Long, List<Long>> xaTrWriteLocks = new HashMap<Long, List<Long>>();
            for (final ServerSession t : readWriteTransactions) {
                undoLSN = t.getOldestLsn();
                assert undoLSN != 0L;
                if (undoLSN < systemRedoLSN) {
                    numTrans++;
                }
            }

            // Compute the size of the checkpoint record
            cpLen = 19;
            // The buffer is sized for every read-write session at 28 bytes each (three longs and
            // an int), plus 8 bytes per write lock of each session with pending work. The lock
            // lists are saved so the writing pass uses the same lists that were counted.
            for (final ServerSession t : readWriteTransactions) {
                cpLen += 28;
                if (t.hasPendingWork()) {
                    locks = server.getLockConfig().getWriteLocks(t);
                    lockCount = locks.size();
                    cpLen += lockCount * 8;
                    xaTrWriteLocks.put(t.getOpenPageId(), locks);
                }
            }

            // Write the checkpoint record
            cpRec = new byte[cpLen];
            LogRecordHandler.writeType(cpRec, 1);
            Page.writeByte(cpRec, 1, -1);
            Page.writeByte(cpRec, 2, 1);
            Page.writeLong(cpRec, 3, systemRedoLSN);
            Page.writeLong(cpRec, 11, maxTransactionId);
            cpLength = 19;
            // Entries are written only for sessions whose oldest LSN is below systemRedoLSN and
            // whose recent LSN is non-zero, so cpLength can end below cpLen. For example, two
            // sessions, one pending with 3 locks, give cpLen 19+28+28+24 = 99; if only the pending
            // one qualifies, cpLength is 19+28+24 = 71.
            for (final ServerSession t : readWriteTransactions) {
                undoLSN = t.getOldestLsn();
                assert undoLSN != 0L;
                if (undoLSN < systemRedoLSN) {
                    long mostRecentLSN = t.getRecentLsn();
                    if (mostRecentLSN != 0L) {
                        transId = t.getOpenPageId();
                        assert transId != 0L;
                        Page.writeLong(cpRec, cpLength, transId);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, undoLSN);
                        cpLength += 8;
                        Page.writeLong(cpRec, cpLength, mostRecentLSN);
                        cpLength += 8;
                        if (t.hasPendingWork()) {
                            locks = xaTrWriteLocks.get(t.getOpenPageId());
                            assert locks != null;
                            Page.writeInt(cpRec, cpLength, locks.size());
                            cpLength += 4;
                            for (final Long l : locks) {
                                Page.writeLong(cpRec, cpLength, l);
                                cpLength += 8;
                            }
                        } else {
                            Page.writeInt(cpRec, cpLength, 0);
                            cpLength += 4;
                        }
                    }
                }
            }
        }
        // Only the first cpLength bytes of the buffer are passed to append.
        return server.getLogManager().append(cpRec, cpLength);
    }

    public synchronized boolean hasActiveTransactions() {
        return !readWriteTransactions.isEmpty() || !readOnlyTransactions.isEmpty();
    }

    public synchronized boolean hasReadOnlyTransactions() {
        return !readOnlyTransactions.isEmpty();
    }

    /**
     * Returns only once both sets are empty. terminate wakes this wait but does not end it, and
     * interrupts are deferred as in waitForLSN.
     */
    public synchronized void waitForNoTransactions() {
        boolean interrupted = false;
        while (hasActiveTransactions()) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }

        // Restore the status of the interrupted flag,
        // we don't want to eat the interrupt here.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Makes every current and later waitForLSN call that must still wait throw.
     */
    public synchronized void terminate() {
        terminated = true;
        notifyAll();
    }

    /**
     * Sessions are copied under the monitor and dumped outside it, so dumping never blocks adding
     * or removing sessions. The print session is always rolled back, and a failed assertion while
     * dumping becomes an MinetraException.
     */
    public void printSessionInformation(final PrintWriter pw) {
        // Get session array and leave only minimal lock.
        final List<ServerSession> sessions = new ArrayList<ServerSession>();
        synchronized (this) {
            for (final ServerSession session : sessionIterator()) {
                sessions.add(session);
            }
        }

        // Start a temporary read-only session used for printing.
        final AbstractSession printSession = server.getServerInfo();
        printSession.setSessionName("debug");
        printSession.setReadOnlyMode(true);
        printSession.setConnection(0L, 0, null);
        printSession.begin();
        try {
            for (final ServerSession session : sessions) {
                session.dumpSession(pw, printSession);
                pw.println();
            }
            pw.flush();
        } catch (AssertionError e) {
            throw new MinetraException(2, e, new Object[] { "Failed assertion in printSessionInformation" });
        } finally {
            printSession.rollback();
        }
    }

    /**
     * Chains the read-write sessions and then the read-only sessions, each in oldest-LSN order. It
     * does not lock anything itself, so callers hold the monitor while iterating.
     */
    private IterableIterator<ServerSession> sessionIterator() {
        return new IterableIteratorBase<ServerSession>() {
            private Iterator<ServerSession> current = readWriteTransactions.iterator();
            private boolean readOnlyStarted;

            @Override
            public boolean hasNext() {
                if (current.hasNext()) {
                    return true;
                }
                if (readOnlyStarted) {
                    return false;
                }
                current = readOnlyTransactions.iterator();
                readOnlyStarted = true;
                return current.hasNext();
            }

            @Override
            public ServerSession next() {
                return current.next();
            }
        };
    }

    /**
     * Keeps the same sessions in two TreeSets, one ordered by oldest LSN then id and one by id, so
     * getLowestUndoLSN and getLowestTransactionId just read the first element. Because TreeSet
     * finds members through the comparator, a session's LSN and id must not change while it is in
     * the set. Iteration follows LSN order.
     */
    private static final class TransactionSet implements Iterable<ServerSession> {
        /**
         * Sessions with equal LSNs are ordered by id. For example, two sessions at LSN 100 with
         * ids 7 and 9 sort with 7 first, so distinct sessions never compare equal.
         */
        private static final Comparator<ServerSession> lsnComparator = new Comparator<ServerSession>() {
            @Override
            public int compare(final ServerSession s1, final ServerSession s2) {
                if (s1 == s2) {
                    // Shortcut: Same object has same LSN
                    return 0;
                }

                // Compare LSNs
                final long lsn1 = s1.getOldestLsn();
                final long lsn2 = s2.getOldestLsn();
                if (lsn1 != lsn2) {
                    return (lsn1 < lsn2) ? -1 : 1;
                }

                // Compare page ids
                return getIdComparator().compare(s1, s2);
            }
        };

        /**
         * Distinct sessions are asserted to have distinct ids.
         */
        private static final Comparator<ServerSession> idComparator = new Comparator<ServerSession>() {
            @Override
            public int compare(final ServerSession s1, final ServerSession s2) {
                if (s1 == s2) {
                    // Shortcut: Same object has same id
                    return 0;
                }

                // Compare page ids. We know for sure they are unique.
                final long id1 = s1.getOpenPageId();
                final long id2 = s2.getOpenPageId();
                assert id1 != id2;
                return (id1 < id2) ? -1 : 1;
            }
        };

        private final SortedSet<ServerSession> byLSN = new TreeSet<ServerSession>(lsnComparator);
        private final SortedSet<ServerSession> byId = new TreeSet<ServerSession>(idComparator);

        private TransactionSet() {
        }

        public void add(final ServerSession session) {
            final boolean added1 = byLSN.add(session);
            assert added1;
            final boolean added2 = byId.add(session);
            assert added2;
        }

        public void addAll(final TransactionSet trSet) {
            for (final ServerSession t : trSet) {
                add(t);
            }
        }

        public void remove(final ServerSession session) {
            final boolean removed1 = byLSN.remove(session);
            assert removed1;
            final boolean removed2 = byId.remove(session);
            assert removed2;
        }

        public boolean isEmpty() {
            final boolean empty = byLSN.isEmpty();
            assert byId.isEmpty() == empty;
            return empty;
        }

        public int size() {
            final int size = byLSN.size();
            assert byId.size() == size;
            return size;
        }

        @Override
        public Iterator<ServerSession> iterator() {
            return byLSN.iterator();
        }

        public long getLowestUndoLSN() {
            if (byLSN.isEmpty()) {
                // All sessions have been removed. There is no lowest LSN.
                return Long.MAX_VALUE;
            }

            // This is cheap in a sorted set
            return byLSN.first().getOldestLsn();
        }

        public long getLowestTransactionId() {
            if (byId.isEmpty()) {
                // All sessions have been removed. There is no lowest id.
                return Long.MAX_VALUE;
            }

            // This is cheap in a sorted set
            return byId.first().getOpenPageId();
        }

        public static Comparator getIdComparator() {
            return idComparator;
        }

    }
}
