package xDB_9_0_1;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts the sockets of remote clients for a federation. The first byte a client sends on a new
 * socket tells what the socket is for:
 * <ul>
 * <li>1: a session connection, served by a new RemoteRequestReceiver;</li>
 * <li>2 followed by an int: a data connection for the connection id that a session obtained with
 * request 39. The listener answers with one byte and keeps the socket until the session's
 * receiver takes it with {@link #getSocket(int)}.</li>
 * <li>3: a replica of this federation, served by a ReplicationMaster.</li>
 * </ul>
 */
public final class ConnectionListener
{
    private static final Logger logger = Logger.getLogger(ConnectionListener.class.getName());

    /** Milliseconds that getSocket waits for the data connection to arrive. */
    private static final long SOCKET_WAIT = 60000L;

    private final AbstractFederation server;
    private final List<ServerSocket> serverSockets = new ArrayList<ServerSocket>();
    private final Map<Integer, Socket> dataSockets = new HashMap<Integer, Socket>();
    private int nextId = 1;
    private boolean closed;

    public ConnectionListener(AbstractFederation server)
    {
        this.server = server;
    }

    /** Accept clients on the given server socket, on a new thread. */
    public void listen(final ServerSocket serverSocket)
    {
        synchronized (this) {
            serverSockets.add(serverSocket);
        }
        Thread thread = server.newThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    while (!serverSocket.isClosed()) {
                        Socket socket = serverSocket.accept();
                        accept(socket);
                    }
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        logger.log(Level.WARNING, "Listener on " + serverSocket + " ended", e);
                        closeQuietly(serverSocket);
                    }
                } finally {
                    synchronized (ConnectionListener.this) {
                        serverSockets.remove(serverSocket);
                    }
                }
            }
        }, "listener " + serverSocket);
        thread.start();
    }

    /** The server sockets that are being listened on. */
    public synchronized Collection<ServerSocket> getServerSockets()
    {
        return new ArrayList<ServerSocket>(serverSockets);
    }

    /** Read the kind of a new socket on a thread of its own and hand the socket on. */
    public void accept(final Socket socket)
    {
        Thread thread = server.newThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    handle(socket);
                } catch (IOException e) {
                    logger.log(Level.FINE, "Connection " + socket + " failed", e);
                    closeQuietly(socket);
                }
            }
        }, "connection " + socket);
        thread.start();
    }

    private void handle(Socket socket) throws IOException
    {
        socket.setTcpNoDelay(true);
        InputStream in = socket.getInputStream();
        int kind = in.read();
        switch (kind) {
            case 1:
                server.addReceiver(this, socket);
                break;
            case 2: {
                int id = new DataInputStream(in).readInt();
                OutputStream out = socket.getOutputStream();
                out.write(0);
                out.flush();
                synchronized (this) {
                    if (closed) {
                        closeQuietly(socket);
                        return;
                    }
                    Socket old = dataSockets.put(id, socket);
                    if (old != null) {
                        closeQuietly(old);
                    }
                    notifyAll();
                }
                break;
            }
            case 3:
                if (!(server instanceof DatabaseServer)) {
                    throw new IOException("Only a local federation can be replicated");
                }
                new ReplicationMaster((DatabaseServer) server, socket).start();
                break;
            default:
                throw new IOException("Unknown connection type " + kind);
        }
    }

    /** A new id for a data connection. */
    public synchronized int nextConnectionId()
    {
        int id = nextId++;
        if (nextId <= 0) {
            nextId = 1;
        }
        return id;
    }

    /** Take the data connection with the given id, waiting for it to arrive. */
    public Socket getSocket(int id) throws IOException
    {
        long end = System.currentTimeMillis() + SOCKET_WAIT;
        synchronized (this) {
            while (true) {
                Socket socket = dataSockets.remove(id);
                if (socket != null) {
                    return socket;
                }
                long wait = end - System.currentTimeMillis();
                if (closed || wait <= 0) {
                    throw new IOException("No data connection with id " + id);
                }
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for data connection " + id);
                }
            }
        }
    }

    /** Stop listening and close the data connections that were not taken. */
    public void close()
    {
        List<ServerSocket> sockets;
        List<Socket> pending;
        synchronized (this) {
            closed = true;
            sockets = new ArrayList<ServerSocket>(serverSockets);
            pending = new ArrayList<Socket>(dataSockets.values());
            dataSockets.clear();
            notifyAll();
        }
        for (ServerSocket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Socket s : pending) {
            closeQuietly(s);
        }
    }

    private static void closeQuietly(Closeable socket)
    {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
