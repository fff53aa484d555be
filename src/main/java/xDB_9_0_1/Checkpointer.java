package xDB_9_0_1;

/**
 * Background checkpoints of a server. At a fixed interval, and sooner when asked through
 * {@link #cleanSegments()}, the changed pages of the buffer pool are written to the data files
 * (the log is forced first for each page) and a checkpoint record is written, so that recovery
 * starts late in the log and older log files can be deleted.
 */
public final class Checkpointer implements Runnable {

    /** Milliseconds between two background checkpoints. */
    private static final long INTERVAL = 60000L;

    private final DatabaseServer server;

    private Thread thread;

    private boolean terminated;

    private boolean suspended;

    /** True while a checkpoint is being made. */
    private boolean busy;

    /** True when a checkpoint was asked for before the interval ends. */
    private boolean requested;

    public Checkpointer(DatabaseServer server) {
        this.server = server;
    }

    public synchronized void start() {
        if (thread == null) {
            terminated = false;
            thread = new Thread(this, "minetra checkpointer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Writes the changed pages to the data files and syncs them. */
    public void flushCache(DatabaseServer server) {
        server.getBufferPool().flushAll();
        server.syncDataFiles(false);
    }

    /** Makes a checkpoint now, in the calling thread. */
    public void checkpoint(DatabaseServer server) {
        synchronized (this) {
            waitWhileBusy();
            busy = true;
        }
        try {
            doCheckpoint(server);
        } finally {
            synchronized (this) {
                busy = false;
                notifyAll();
            }
        }
    }

    private void doCheckpoint(DatabaseServer server) {
        flushCache(server);
        // a replica writes no log records of its own
        if (server.isReplica()) {
            server.getLogManager().replicaCheckpoint();
        } else {
            server.getLogManager().checkpoint();
        }
    }

    /** Asks for a checkpoint soon, after transactions ended and freed space may be reused. */
    public synchronized void cleanSegments() {
        requested = true;
        notifyAll();
    }

    /** Waits until no checkpoint is being made. */
    public synchronized void waitUntilIdle(DatabaseServer server) {
        waitWhileBusy();
    }

    /** Waits for the current checkpoint and keeps the background thread from making more. */
    public synchronized void suspend() {
        suspended = true;
        waitWhileBusy();
    }

    public synchronized void resume() {
        suspended = false;
        notifyAll();
    }

    /** Stops the background thread and waits for it to end. */
    public void terminate() {
        Thread t = stopThread();
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops the background thread without waiting. */
    public void shutdown() {
        Thread t = stopThread();
        if (t != null) {
            t.interrupt();
        }
    }

    private synchronized Thread stopThread() {
        terminated = true;
        Thread t = thread;
        thread = null;
        notifyAll();
        return t;
    }

    private void waitWhileBusy() {
        boolean interrupted = false;
        while (busy) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (!terminated && !requested) {
                    try {
                        wait(INTERVAL);
                    } catch (InterruptedException e) {
                        // checked below
                    }
                }
                if (terminated) {
                    return;
                }
                requested = false;
                if (suspended || busy) {
                    continue;
                }
                busy = true;
            }
            try {
                if (!server.isReadOnly()) {
                    doCheckpoint(server);
                }
            } catch (RuntimeException e) {
                // the next checkpoint tries again
            } finally {
                synchronized (this) {
                    busy = false;
                    notifyAll();
                }
            }
        }
    }
}
