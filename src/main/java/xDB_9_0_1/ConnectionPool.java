/*
 * Pools sockets to one host and port, each wrapped in a ServerConnection. getConnection reuses a
 * queued idle connection or opens a new socket, and releaseConnection puts open connections back
 * in the idle queue and arms one eviction task. Each run of that task closes one idle connection
 * 60 seconds later and re-arms itself while more remain. allConnections tracks every connection
 * handed out so terminate can close them after stopping the scheduler. The idle queue and
 * evictionTask are guarded by the pool's own monitor.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * ThreadFactory is implemented so the scheduler's worker thread is created by server.newThread
 * under the name "connection manager".
 */
public final class ConnectionPool implements ThreadFactory
{
    private final RemoteClient server;
    private final Queue<ServerConnection> idleConnections = new LinkedList<ServerConnection>();
    // All connections opened and not yet discarded. Access is synchronized on allConnections.
    private final Set<ServerConnection> allConnections = Collections.synchronizedSet(new HashSet<ServerConnection>());
    private final String host;
    private final int port;
    private final SocketFactory socketFactory;
    private final ScheduledExecutorService scheduler;
    /**
     * Non-null only while an eviction run is pending, so at most one is ever scheduled.
     */
    private Future<?> evictionTask;

    public ConnectionPool(RemoteClient server, String host, int port, boolean ssl, SocketFactory socketFactory)
    {
        this.server = server;
        this.host = host;
        this.port = port;
        // An explicit factory takes precedence, and the ssl flag is consulted only when none is
        // given.
        if (socketFactory != null) {
            this.socketFactory = socketFactory;
        } else if (ssl) {
            this.socketFactory = SSLSocketFactory.getDefault();
        } else {
            this.socketFactory = SocketFactory.getDefault();
        }
        scheduler = Executors.newScheduledThreadPool(1, this);
    }

    @Override
    public Thread newThread(Runnable r)
    {
        return server.newThread(r, "connection manager");
    }

    public Socket openSocket()
    {
        try {
            return createSocket();
        } catch (UnknownHostException uhe) {
            // An unresolvable host maps to error 2008 with the host as argument; any other I/O
            // failure maps to 2009 with host and port.
            throw new MinetraException(2008, uhe, new Object[]{host});
        } catch (IOException ioe) {
            throw new MinetraException(2009, ioe, new Object[]{host, String.valueOf(port)});
        }
    }

    private Socket createSocket() throws IOException
    {
        int connectionTimeout = server.getDriver().getConnectionTimeout();
        Socket socket;
        // A zero timeout connects inside createSocket with no limit; otherwise an unconnected
        // socket is connected with the timeout, in milliseconds as Socket.connect takes it.
        if (connectionTimeout == 0) {
            socket = socketFactory.createSocket(host, port);
        } else {
            socket = socketFactory.createSocket();
            SocketAddress address = new InetSocketAddress(host, port);
            socket.connect(address, connectionTimeout);
        }
        socket.setKeepAlive(true);
        socket.setTcpNoDelay(true);
        return socket;
    }

    public ServerConnection getConnection() throws IOException
    {
        synchronized (this) {
            ServerConnection connection = idleConnections.poll();
            if (connection != null) {
                // Got idle connection.
                if (idleConnections.isEmpty() && evictionTask != null) {
                    // Idle queue empty; cancel eviction task.
                    evictionTask.cancel(false);
                    evictionTask = null;
                }
                return connection;
            }
        }
        // The socket is opened outside the lock, so a slow connect does not block other threads
        // getting or releasing connections.
        Socket socket = openSocket();
        ServerConnection connection = new ServerConnection(socket);
        allConnections.add(connection);
        return connection;
    }

    public void releaseConnection(ServerConnection connection)
    {
        if (connection.isClosed()) {
            return;
        }
        synchronized (this) {
            boolean added = idleConnections.offer(connection);
            if (added) {
                // This runs while holding the monitor, which scheduleEviction relies on.
                scheduleEviction();
                return;
            }
        }
        // Idle queue full
        discardConnection(connection);
    }

    /**
     * Callers must hold the pool's monitor; a task is scheduled only when none is pending.
     */
    private void scheduleEviction()
    {
        if (evictionTask == null) {
            evictionTask = scheduler.schedule(new Runnable()
            {
                @Override
                public void run()
                {
                    ConnectionPool.this.evictIdleConnection();
                }
            }, 60, TimeUnit.SECONDS);
        }
    }

    public void discardConnection(ServerConnection connection)
    {
        allConnections.remove(connection);
        connection.close();
    }

    private synchronized void evictIdleConnection()
    {
        // Cleared first so scheduleEviction can arm a new run. Three idle connections left unused
        // are closed one per run, over roughly 180 seconds.
        evictionTask = null;
        ServerConnection connection = idleConnections.poll();
        if (connection != null) {
            discardConnection(connection);
            if (!idleConnections.isEmpty()) {
                scheduleEviction();
            }
        }
    }

    public void terminate()
    {
        // The scheduler is stopped first so no eviction runs while the pool is being emptied.
        scheduler.shutdownNow();
        synchronized (this) {
            idleConnections.clear();
        }
        // Iterating a synchronizedSet needs a manual lock on the set itself.
        synchronized (allConnections) {
            for (ServerConnection connection : allConnections) {
                connection.close();
            }
            allConnections.clear();
        }
    }
}
