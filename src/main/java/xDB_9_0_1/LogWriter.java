package xDB_9_0_1;

/**
 * Background thread of the log: forces the buffered log records of a server to disk at short
 * intervals, so that transactions committed without a synchronous flush become durable soon
 * after their commit. Writing stops while the writer is paused, disabled or inactive, or while
 * disk writes are suspended.
 */
public final class LogWriter implements Runnable {

    /** Milliseconds between two flushes. */
    private static final long INTERVAL = 100L;

    private final DatabaseServer server;

    private Thread thread;

    private boolean terminated;

    private boolean paused;

    private boolean enabled = true;

    private boolean active = true;

    private boolean suspended;

    private boolean waitingForIdle;

    /** True while the thread is flushing. */
    private boolean busy;

    /** True when records were written to the file since the last force. */
    private boolean flushedSinceForce;

    public LogWriter(DatabaseServer server) {
        this.server = server;
    }

    /** Starts (or resumes) the writer thread. */
    public synchronized void start() {
        paused = false;
        active = true;
        if (thread == null) {
            terminated = false;
            thread = new Thread(this, "minetra log writer");
            thread.setDaemon(true);
            thread.start();
        }
        notifyAll();
    }

    /** Stops the writer thread, which ends after its current flush. */
    public void terminate() {
        Thread t;
        synchronized (this) {
            terminated = true;
            t = thread;
            thread = null;
            notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stops flushing until the next start. */
    public synchronized void pause() {
        paused = true;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyAll();
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        notifyAll();
    }

    public synchronized void setWaitingForIdle(boolean waiting) {
        this.waitingForIdle = waiting;
        notifyAll();
    }

    /** True when the writer is not flushing at the moment. */
    public synchronized boolean isIdle() {
        return !busy;
    }

    /** Stops flushing while the disk writes of the server are suspended. */
    public synchronized void suspendDiskWrites(boolean checkpoint) {
        suspended = true;
        while (busy) {
            try {
                wait(100L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    public synchronized void resumeDiskWrites() {
        suspended = false;
        notifyAll();
    }

    /** Called by the log when its buffer was written to the current file. */
    public synchronized void bufferFlushed() {
        flushedSinceForce = true;
    }

    /** Forces every buffered record to disk now, in the calling thread. */
    public void drain() {
        LogFiles log = server.getLogManager();
        long end = log.getNextLSN();
        if (end > 1) {
            log.flushTo(end - 1);
        }
        synchronized (this) {
            flushedSinceForce = false;
        }
    }

    private synchronized boolean mayWrite() {
        return enabled && active && !paused && !suspended && !waitingForIdle;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                if (terminated) {
                    return;
                }
                try {
                    wait(INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
                if (terminated) {
                    return;
                }
                if (!mayWrite()) {
                    continue;
                }
                busy = true;
            }
            try {
                LogFiles log = server.getLogManager();
                if (log != null) {
                    long end = log.getNextLSN();
                    if (end > 1) {
                        log.flushTo(end - 1);
                    }
                }
            } catch (RuntimeException e) {
                // the next commit that needs the log on disk reports the failure
            } finally {
                synchronized (this) {
                    busy = false;
                    flushedSinceForce = false;
                    notifyAll();
                }
            }
        }
    }
}
