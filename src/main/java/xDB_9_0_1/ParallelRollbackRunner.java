/*
 * Rolls back every recovered session that has no transaction xid, using a fixed thread pool sized
 * by the number of sessions and processors, or inline when that size is one. The caller returns
 * once all rollbacks have ended, or throws on the first failure found.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Rolls back the transactions that recovery found unfinished, several at a time. Prepared (XA)
 * transactions are kept for their coordinator.
 */
public final class ParallelRollbackRunner {

    private ParallelRollbackRunner() {
    }

    public static void rollbackSessions(DatabaseServer server, Collection<ServerSession> sessions) {
        List<ServerSession> todo = new ArrayList<ServerSession>();
        for (ServerSession session : sessions) {
            // Sessions with an xid hold a prepared transaction and are left untouched.
            if (session.getTransactionXid() == null) {
                todo.add(session);
            }
        }
        if (todo.isEmpty()) {
            return;
        }
        // For example, 3 sessions on 8 processors give 3 threads, and 20 sessions on 4 processors
        // give 4.
        int threads = Math.max(1, Math.min(todo.size(), Runtime.getRuntime().availableProcessors()));
        if (threads == 1) {
            for (ServerSession session : todo) {
                rollback(session);
            }
            return;
        }
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try {
            List<Future<?>> results = new ArrayList<Future<?>>();
            for (final ServerSession session : todo) {
                results.add(executor.submit(new Runnable() {
                    public void run() {
                        rollback(session);
                    }
                }));
            }
            // Results are awaited in submission order, so the earliest-submitted failing task's
            // error is the one thrown.
            for (Future<?> result : results) {
                try {
                    result.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new MinetraException(2, e);
                } catch (ExecutionException e) {
                    Throwable cause = e.getCause();
                    // Runtime exceptions pass through unchanged; other throwables are wrapped with
                    // code 2.
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new MinetraException(2, cause);
                }
            }
        } finally {
            // shutdown does not stop submitted rollbacks, so after a failure the rest keep
            // running.
            executor.shutdown();
        }
    }

    private static void rollback(ServerSession session) {
        // The session is always left, even when its rollback throws.
        session.join();
        try {
            session.rollback();
        } finally {
            session.leave();
        }
    }
}
