package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Common base of a federation that is opened from a bootstrap file (DatabaseServer) and of a
 * federation that is reached over the network (RemoteClient). It holds the page size and buffer
 * pool, the state of the federation, the listener threads and the connections of remote clients
 * that this federation serves.
 *
 * A page id holds the number of the data file in its upper 20 bits and the page number within
 * that file in its lower 34 bits; together they fit in the 7 bytes a page id takes on disk and
 * leave room for the 10 slot bits of a node id.
 */
public abstract class AbstractFederation implements Thread.UncaughtExceptionHandler, MinetraSecurityConfigIf {
    private static final Logger logger = Logger.getLogger(AbstractFederation.class.getName());

    /** Number of bits of the page number within its file. */
    public static final int LOCAL_BITS = 34;
    /** Mask of the page number within its file. */
    public static final long LOCAL_MASK = (1L << LOCAL_BITS) - 1;
    /** Mask of a file number. */
    public static final int FILE_MASK = 0xfffff;

    private final MinetraDriverImpl driver;
    private final PageCacheImpl pageCache;
    private final BufferPool bufferPool;
    private int pageSize;

    /** 0 = running, 1 = shutting down, 2 = closed */
    private volatile int state;

    /** Receivers of the remote clients this federation serves. Guarded by itself. */
    private final List<RemoteRequestReceiver> receivers = new ArrayList<RemoteRequestReceiver>();
    /** Accepts the sockets of remote clients; created on first use. */
    private ConnectionListener connectionListener;

    protected AbstractFederation(MinetraDriverImpl driver, PageCacheImpl pageCache) {
        this.driver = driver;
        this.pageCache = pageCache;
        this.bufferPool = new BufferPool(this, pageCache);
    }

    /* ---------- opening ---------- */

    /** Open the federation described by the given bootstrap file. */
    public static AbstractFederation openFile(MinetraDriverImpl driver, String bootstrap, PageCacheImpl pageCache,
            MinetraFederationFactoryIf.PathMapper mapper) {
        return new DatabaseServer(driver, bootstrap, pageCache, null, 0, false, null, null, mapper);
    }

    /** Connect to a federation served by a server on the given host and port. */
    public static AbstractFederation connect(MinetraDriverImpl driver, String host, int port, boolean ssl,
            SocketFactory socketFactory, PageCacheImpl pageCache) {
        return new RemoteClient(driver, host, port, ssl, socketFactory, pageCache);
    }

    /**
     * Open the federation of the given bootstrap file as a replica of the master at the given host
     * and port.
     */
    public static AbstractFederation openReplica(MinetraDriverImpl driver, String bootstrap, PageCacheImpl pageCache,
            String masterHost, int masterPort, boolean masterSsl, SocketFactory socketFactory,
            String replicatorId, MinetraFederationFactoryIf.PathMapper mapper) {
        return new DatabaseServer(driver, bootstrap, pageCache, masterHost, masterPort, masterSsl,
                socketFactory, replicatorId, mapper);
    }

    /* ---------- page ids ---------- */

    /** The number of the data file that holds the page. */
    public static int getFileNumber(long pageId) {
        return (int) (pageId >>> LOCAL_BITS) & FILE_MASK;
    }

    /** The page id without its file number. */
    public static long getLocalPageId(long pageId) {
        return pageId & LOCAL_MASK;
    }

    /** The local page id as an int, as used for page owners. */
    public static int toLocalId(long pageId) {
        return (int) getLocalPageId(pageId);
    }

    /** The page id of the given page of the given file. */
    public static long makePageId(int fileNumber, long localPageId) {
        return ((long) (fileNumber & FILE_MASK) << LOCAL_BITS) | (localPageId & LOCAL_MASK);
    }

    /** The number of the page within its data file. */
    public int getPageNumber(long pageId) {
        return (int) getLocalPageId(pageId);
    }

    /* ---------- basic properties ---------- */

    public MinetraDriverImpl getDriver() {
        return driver;
    }

    public int getPageSize() {
        return pageSize;
    }

    /** Set the page size, which also fixes the page size of the shared page cache. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        if (pageCache != null) {
            pageCache.initialize(pageSize);
        }
    }

    public PageCacheImpl getPageCache() {
        return pageCache;
    }

    public BufferPool getBufferPool() {
        return bufferPool;
    }

    /** The class loader for user classes: the driver's, or else the one of the engine. */
    public ClassLoader getClassLoader() {
        ClassLoader loader = driver == null ? null : driver.getUserClassLoader();
        return loader != null ? loader : AbstractFederation.class.getClassLoader();
    }

    /** A new session on this federation. */
    public AbstractSession newSession() {
        return getServerInfo();
    }

    /** Create a new daemon thread that reports uncaught exceptions to this federation. */
    public Thread newThread(Runnable target, String name) {
        Thread thread = new Thread(target, name);
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        return thread;
    }

    /* ---------- state ---------- */

    public boolean isOpen() {
        return state != 2;
    }

    /** Throw if the federation has been closed. */
    public void checkOpen() {
        if (state == 2) {
            throw new MinetraException(MinetraException.SERVER_TERMINATED);
        }
    }

    /** Throw if the federation is closed or shutting down, so that no new work starts. */
    public void checkRunning() {
        if (state != 0) {
            throw new MinetraException(MinetraException.SERVER_TERMINATED);
        }
    }

    /**
     * Shut the federation down. New transactions are stopped (waiting for running ones when wait is
     * true), the named replicators are brought up to date, remote connections are closed and the
     * resources are released.
     */
    public void shutdown(String[] replicatorIds, boolean wait) {
        synchronized (this) {
            checkRunning();
            state = 1;
        }
        boolean ok = false;
        try {
            startReplicators(replicatorIds, wait);
            stopListening();
            closeReceivers(false);
            prepareReplicators(replicatorIds);
            ok = true;
        } finally {
            if (ok) {
                state = 2;
                // the driver is released, so that it can be initialized again
                if (driver != null) {
                    driver.reset();
                }
            } else {
                synchronized (this) {
                    if (state == 1) {
                        state = 0;
                    }
                }
            }
        }
    }

    /**
     * Shut the federation down on request of its administration (for instance by a remote
     * client), and release the driver, so that a process that serves the federation until its
     * driver is released can end.
     */
    public void stopReplicators(String[] replicatorIds, boolean wait) {
        shutdown(replicatorIds, wait);
    }

    /**
     * Close the federation at once, without a final checkpoint. A non-null cause is reported to
     * the driver as the failure that ended the federation.
     */
    public void abort(Throwable cause) {
        synchronized (this) {
            if (state == 2) {
                return;
            }
            state = 2;
        }
        try {
            stopListening();
            closeReceivers(true);
            releaseResources();
        } finally {
            if (cause != null && driver != null) {
                driver.reportFailure(cause);
            }
        }
    }

    /** A failure of the log ends the federation: nothing can be made durable any more. */
    public void handleLogFailure(Throwable t) {
        reportException(t);
        abort(t);
    }

    /** Report an unexpected exception of a background task. */
    public void reportException(Throwable t) {
        logger.log(Level.SEVERE, "Unexpected exception in " + this, t);
    }

    /** Errors of background threads end the federation; other exceptions are reported. */
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        reportException(e);
        if (e instanceof Error && !(e instanceof ThreadDeath)) {
            abort(e);
        }
    }

    /* ---------- statistics ---------- */

    public Map<String, Number> getStatistics() {
        checkOpen();
        return collectStatistics();
    }

    /* ---------- remote connections ---------- */

    private synchronized ConnectionListener getConnectionListener() {
        if (connectionListener == null) {
            connectionListener = new ConnectionListener(this);
        }
        return connectionListener;
    }

    /** Accept remote clients on the given server socket, on a thread of its own. */
    public void startListenerThread(ServerSocket serverSocket) {
        checkRunning();
        getConnectionListener().listen(serverSocket);
    }

    /** The server sockets on which this federation accepts remote clients. */
    public Collection<ServerSocket> getListenerThreads() {
        ConnectionListener listener;
        synchronized (this) {
            listener = connectionListener;
        }
        if (listener == null) {
            return new ArrayList<ServerSocket>();
        }
        return listener.getServerSockets();
    }

    /** Serve a remote client on an already connected socket. */
    public void acceptConnection(Socket socket) {
        checkRunning();
        getConnectionListener().accept(socket);
    }

    private void stopListening() {
        ConnectionListener listener;
        synchronized (this) {
            listener = connectionListener;
        }
        if (listener != null) {
            listener.close();
        }
    }

    /**
     * Close the connections of the remote clients. The receiver that requested a shutdown keeps
     * its connection, so that it can report the result; it ends after that request.
     */
    private void closeReceivers(boolean all) {
        List<RemoteRequestReceiver> current;
        synchronized (receivers) {
            current = new ArrayList<RemoteRequestReceiver>(receivers);
        }
        for (RemoteRequestReceiver receiver : current) {
            if (all || !receiver.isCurrentThread()) {
                receiver.closeForcibly();
            }
        }
    }

    /** Start serving a client connection; called by the connection listener. */
    public void addReceiver(ConnectionListener listener, Socket socket) throws IOException {
        RemoteRequestReceiver receiver = new RemoteRequestReceiver(this, listener, socket);
        synchronized (receivers) {
            receivers.add(receiver);
        }
        receiver.start();
    }

    public void removeReceiver(RemoteRequestReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /** The receiver that serves the client at the given address, or null. */
    public RemoteRequestReceiver getReceiver(SocketAddress address) {
        synchronized (receivers) {
            for (RemoteRequestReceiver receiver : receivers) {
                if (address.equals(receiver.getRemoteAddress())) {
                    return receiver;
                }
            }
        }
        return null;
    }

    /**
     * The addresses of the remote clients of this federation, including the clients of the server
     * behind it, if any.
     */
    public List<SocketAddress> getRemoteConnections() {
        List<SocketAddress> result = new ArrayList<SocketAddress>();
        synchronized (receivers) {
            for (RemoteRequestReceiver receiver : receivers) {
                result.add(receiver.getRemoteAddress());
            }
        }
        updateRemoteConnections(result);
        return result;
    }

    /**
     * Close the connection of the client at the given address without rolling back its
     * transaction.
     *
     * @return true if a connection was found
     */
    public boolean closeRemoteConnection(SocketAddress address) {
        RemoteRequestReceiver receiver = getReceiver(address);
        if (receiver != null) {
            receiver.closeForcibly();
            return true;
        }
        return closeConnection(address);
    }

    /** Interrupt the work that the client at the given address is doing. */
    public void suspendRemoteConnection(SocketAddress address) {
        RemoteRequestReceiver receiver = getReceiver(address);
        if (receiver != null) {
            receiver.resetSession();
        }
    }

    /* ---------- security ---------- */

    public void enableJavaAuthentication(String name, MinetraNameHandlerIf nameHandler) {
        enableJavaAuthentication(name, nameHandler, null);
    }

    @Override
    public abstract void enableJavaAuthentication(String name, MinetraNameHandlerIf nameHandler, Configuration config);

    @Override
    public abstract void disableJavaAuthentication();

    @Override
    public abstract boolean usesJavaAuthentication();

    /** Check that the given user may log in to the given database (null for the superuser). */
    public abstract void setSecurityProperty(String userName, String password, String databaseName);

    /* ---------- what the two kinds of federation do differently ---------- */

    /** A new session on this federation. */
    public abstract AbstractSession getServerInfo();

    /** Add the addresses of the remote clients that are not served by this process. */
    public abstract void updateRemoteConnections(List<SocketAddress> result);

    /** Close a remote connection that is not served by this process. */
    public abstract boolean closeConnection(SocketAddress address);

    public abstract Map<String, Number> collectStatistics();

    public abstract IterableIterator<String> getDatabaseNames();

    public abstract String getLicenseKey();

    public abstract String getStoreName();

    public abstract int getMaxOpenDataFiles();

    public abstract void setMaxOpenDataFiles(int numFiles);

    public abstract boolean getStoreStackTraceInLock();

    public abstract void setStoreStackTraceInLock(boolean storeStackTraceInLock);

    public abstract void printSessionInformation(PrintWriter pw);

    /** Index 0 is the master and index 1 the replicator id; both null on a master. */
    public abstract String[] getReplicatorIds();

    public abstract void reconfigureReplicator(String master, String replicatorId);

    /** Stop new transactions so that the federation can be shut down consistently. */
    public abstract void startReplicators(String[] replicatorIds, boolean wait);

    /** Final checkpoint, replicator notification and closing of the files. */
    public abstract void prepareReplicators(String[] replicatorIds);

    /** Release all resources without a final checkpoint. */
    public abstract void releaseResources();

    public abstract void flush();

    public abstract void checkpoint();

    public abstract void recover();

    public abstract void setOnline(boolean value);

    public abstract void compact();

    public abstract void defragment();

    /* ---------- XA ---------- */

    /** The ids of the prepared transactions. */
    public abstract Xid[] recoverXids();

    /** Commit the prepared transaction. */
    public abstract void startTransaction(Xid xid) throws XAException;

    /** Roll back the prepared transaction. */
    public abstract void endTransaction(Xid xid) throws XAException;

    /** Forget the heuristically completed transaction. */
    public abstract void prepareTransaction(Xid xid) throws XAException;
}
