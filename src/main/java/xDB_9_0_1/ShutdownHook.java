package xDB_9_0_1;

/**
 * Closes a federation when the virtual machine exits while the federation is still open. A
 * regular shutdown is tried first; when it cannot complete (for instance because transactions are
 * still active), the federation is closed without a final checkpoint, and recovery completes the
 * work when it is opened again.
 */
public final class ShutdownHook extends Thread {
    private final DatabaseServer server;

    public ShutdownHook(DatabaseServer server) {
        super("federation shutdown " + server.getBsFilename());
        this.server = server;
    }

    @Override
    public void run() {
        if (!server.isOpen()) {
            return;
        }
        try {
            server.shutdown(null, false);
        } catch (Throwable t) {
            try {
                server.abort(null);
            } catch (Throwable ignored) {
                // the process is exiting; nothing more can be done
            }
        }
    }
}
