package xDB_9_0_1;

import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraLockNotGrantedException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lock manager of a server: transaction locks on ids (the owner ids of pages). Lock type 0 is
 * shared; types 1 and 2 are exclusive. A request that conflicts with the locks of other sessions
 * waits according to the session's wait option: -1 waits until granted, 0 fails at once, and a
 * positive value waits that many milliseconds. A wait that would close a cycle of waiting sessions
 * fails with a deadlock. Locks are kept until the transaction ends (or are downgraded to shared
 * locks at a checkpoint).
 */
public final class LockConfig {

    /** The locks and the waiting state of one session. */
    public static final class SessionLockInfo {

        /** Lock type held per id. */
        final Map<Long, Integer> locks = new HashMap<Long, Integer>();

        /** The id the session waits for, or null. */
        Long waitingFor;

        boolean interrupted;

        /** Where each lock was taken, when stack traces are kept. */
        final Map<Long, StackTraceElement[]> traces = new HashMap<Long, StackTraceElement[]>();
    }

    /** The holders of the lock on one id. */
    private static final class LockEntry {
        final Map<ServerSession, Integer> holders = new IdentityHashMap<ServerSession, Integer>();
    }

    private final Map<Long, LockEntry> table = new HashMap<Long, LockEntry>();

    private boolean storeStackTraceInLock;

    @Statistic(name = "lock requests", index = 0)
    private long lockRequests;

    @Statistic(name = "lock waits", index = 1)
    private long lockWaits;

    @Statistic(name = "deadlocks", index = 2)
    private long deadlocks;

    public LockConfig() {
    }

    public SessionLockInfo newSessionLockInfo() {
        return new SessionLockInfo();
    }

    public synchronized boolean getStoreStackTraceInLock() {
        return storeStackTraceInLock;
    }

    public synchronized void setStoreStackTraceInLock(boolean store) {
        this.storeStackTraceInLock = store;
    }

    private static boolean exclusive(int type) {
        return type != 0;
    }

    /**
     * Takes the lock of the given type on id for the session. Returns true when the lock was
     * granted or strengthened by this call, false when the session held it already.
     */
    public synchronized boolean lock(ServerSession session, long id, int type, int waitOption) {
        SessionLockInfo info = session.lockInfo;
        lockRequests++;
        Integer held = info.locks.get(id);
        if (held != null && (exclusive(held) || !exclusive(type))) {
            return false;
        }
        LockEntry entry = table.get(id);
        if (entry == null) {
            entry = new LockEntry();
            table.put(id, entry);
        }
        long deadline = waitOption > 0 ? System.currentTimeMillis() + waitOption : 0L;
        while (conflicts(entry, session, type)) {
            if (info.interrupted) {
                info.interrupted = false;
                throw new MinetraException(MinetraException.INTERRUPTED);
            }
            if (waitOption == 0) {
                throw new MinetraLockNotGrantedException(id, owners(entry));
            }
            if (closesCycle(session, entry)) {
                deadlocks++;
                throw new MinetraDeadlockException(id, owners(entry));
            }
            long waitTime = 0L;
            if (waitOption > 0) {
                waitTime = deadline - System.currentTimeMillis();
                if (waitTime <= 0) {
                    throw new MinetraLockNotGrantedException(id, owners(entry));
                }
            }
            lockWaits++;
            info.waitingFor = id;
            try {
                wait(waitTime);
            } catch (InterruptedException e) {
                throw new MinetraException(MinetraException.INTERRUPTED);
            } finally {
                info.waitingFor = null;
            }
            entry = table.get(id);
            if (entry == null) {
                entry = new LockEntry();
                table.put(id, entry);
            }
        }
        entry.holders.put(session, type);
        info.locks.put(id, type);
        if (storeStackTraceInLock) {
            info.traces.put(id, Thread.currentThread().getStackTrace());
        }
        return true;
    }

    private static boolean conflicts(LockEntry entry, ServerSession session, int type) {
        for (Map.Entry<ServerSession, Integer> h : entry.holders.entrySet()) {
            if (h.getKey() != session && (exclusive(type) || exclusive(h.getValue()))) {
                return true;
            }
        }
        return false;
    }

    /** True when waiting for entry would make session wait, through other waiters, for itself. */
    private boolean closesCycle(ServerSession session, LockEntry entry) {
        Set<ServerSession> seen = new HashSet<ServerSession>();
        List<ServerSession> todo = new ArrayList<ServerSession>(entry.holders.keySet());
        todo.remove(session);
        while (!todo.isEmpty()) {
            ServerSession s = todo.remove(todo.size() - 1);
            if (s == session) {
                return true;
            }
            if (!seen.add(s)) {
                continue;
            }
            Long waits = s.lockInfo.waitingFor;
            if (waits != null) {
                LockEntry e = table.get(waits);
                if (e != null) {
                    todo.addAll(e.holders.keySet());
                }
            }
        }
        return false;
    }

    private static Map<Long, StackTraceElement[]> owners(LockEntry entry) {
        Map<Long, StackTraceElement[]> owners = new HashMap<Long, StackTraceElement[]>();
        for (ServerSession holder : entry.holders.keySet()) {
            owners.put(holder.getOpenPageId(), null);
        }
        return owners;
    }

    /** Turns the exclusive locks of the session into shared ones. */
    public synchronized void downgradeLocks(ServerSession session) {
        SessionLockInfo info = session.lockInfo;
        for (Map.Entry<Long, Integer> e : info.locks.entrySet()) {
            if (exclusive(e.getValue())) {
                e.setValue(0);
                LockEntry entry = table.get(e.getKey());
                if (entry != null) {
                    entry.holders.put(session, 0);
                }
            }
        }
        notifyAll();
    }

    /** Releases all locks of the session's transaction with the given id. */
    public synchronized void releaseLocks(ServerSession session, long transactionId) {
        SessionLockInfo info = session.lockInfo;
        for (Long id : info.locks.keySet()) {
            LockEntry entry = table.get(id);
            if (entry != null) {
                entry.holders.remove(session);
                if (entry.holders.isEmpty()) {
                    table.remove(id);
                }
            }
        }
        info.locks.clear();
        info.traces.clear();
        notifyAll();
    }

    /** Forgets a session that is closed. */
    public synchronized void releaseSession(ServerSession session) {
        if (session.lockInfo != null) {
            releaseLocks(session, session.getOpenPageId());
            session.lockInfo.waitingFor = null;
            session.lockInfo.interrupted = false;
        }
    }

    /** The ids the session holds exclusive locks on. */
    public synchronized List<Long> getWriteLocks(ServerSession session) {
        List<Long> ids = new ArrayList<Long>();
        for (Map.Entry<Long, Integer> e : session.lockInfo.locks.entrySet()) {
            if (exclusive(e.getValue())) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** Makes a waiting lock request of the session fail. */
    public synchronized void interrupt(ServerSession session) {
        session.lockInfo.interrupted = true;
        notifyAll();
    }

    public synchronized void clearInterrupt(ServerSession session) {
        session.lockInfo.interrupted = false;
    }

    /** Prints the locks of a session, for session information. */
    public static void printLocks(ServerSession session, PrintWriter pw, AbstractSession printSession, BufferPool bufferPool) {
        LockConfig manager = session.getStorage().getLockConfig();
        synchronized (manager) {
            SessionLockInfo info = session.lockInfo;
            if (info.waitingFor != null) {
                pw.println("Waiting for lock on " + Long.toHexString(info.waitingFor));
            }
            pw.println("Locks held: " + info.locks.size());
            for (Map.Entry<Long, Integer> e : info.locks.entrySet()) {
                pw.println("  " + Long.toHexString(e.getKey()) + (exclusive(e.getValue()) ? " write" : " read"));
                StackTraceElement[] trace = info.traces.get(e.getKey());
                if (trace != null) {
                    for (StackTraceElement element : trace) {
                        pw.println("      at " + element);
                    }
                }
            }
        }
    }
}
