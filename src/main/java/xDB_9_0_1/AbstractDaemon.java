package xDB_9_0_1;

/**
 * A background worker of a server: a thread that takes the next piece of work from
 * {@link #getNextKey(DatabaseServer)} (under the daemon's monitor) and does it in a transaction
 * of its own with {@link #cleanPage(ServerSession, Object)}. It waits on its monitor while there
 * is no work; subclasses call notifyAll when they add some. A suspended daemon finishes the
 * piece it is working on and then does nothing until resumed.
 *
 * @param <T> the kind of the pieces of work
 */
public abstract class AbstractDaemon<T> implements Runnable {

    private final DatabaseServer server;

    private final String name;

    private Thread thread;

    private boolean terminated;

    private boolean suspended;

    /** True while a piece of work is being done. */
    private boolean busy;

    protected AbstractDaemon(DatabaseServer server, String name) {
        this.server = server;
        this.name = name;
    }

    /** The next piece of work, or null when there is none; called holding the monitor. */
    public abstract T getNextKey(DatabaseServer server);

    /** Does one piece of work in the given session, whose transaction is open. */
    public abstract void cleanPage(ServerSession session, T key);

    public synchronized void start() {
        if (thread == null) {
            terminated = false;
            suspended = false;
            thread = new Thread(this, "minetra " + name);
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized boolean isAlive() {
        return thread != null && thread.isAlive() && !terminated;
    }

    /** Waits until the current piece of work is done and keeps the daemon from taking more. */
    public synchronized void suspend() {
        suspended = true;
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

    public synchronized void resume() {
        suspended = false;
        notifyAll();
    }

    /** Stops the daemon after its current piece of work and waits for its thread to end. */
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

    /** Stops the daemon without waiting, e.g. when the server is released after a failure. */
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

    public void run() {
        while (true) {
            T key;
            synchronized (this) {
                while (!terminated && (suspended || (key = getNextKey(server)) == null)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        if (terminated) {
                            return;
                        }
                    }
                }
                if (terminated) {
                    return;
                }
                key = getNextKey(server);
                busy = true;
            }
            try {
                work(key);
            } catch (RuntimeException e) {
                // the piece of work stays pending and is tried again later
                pause();
            } finally {
                synchronized (this) {
                    busy = false;
                    notifyAll();
                }
            }
        }
    }

    private void work(T key) {
        ServerSession session = server.getServerInfo();
        session.setSessionName(name);
        session.setConnection(0L, 0, null);
        session.begin();
        try {
            cleanPage(session, key);
            session.commit();
        } finally {
            if (session.isOpen()) {
                session.rollback();
            }
        }
    }

    /** Waits a little after a failed piece of work, unless the daemon is stopped meanwhile. */
    private synchronized void pause() {
        if (!terminated) {
            try {
                wait(1000L);
            } catch (InterruptedException e) {
                // stop waiting
            }
        }
    }
}
