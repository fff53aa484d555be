package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The replica end of replication: connects to the master (connection kind 3, see
 * ReplicationMaster for the protocol), appends the log chunks it receives to the local log and
 * lets a RedoWorker apply them to the database. When the connection breaks, it connects again
 * until it is stopped.
 */
public final class ReplicationSlave implements Runnable {
    private static final Logger logger = Logger.getLogger(ReplicationSlave.class.getName());

    /** Milliseconds between attempts to reach the master. */
    private static final long RETRY_DELAY = 1000L;

    private final DatabaseServer server;
    private final MinetraFederationFactoryIf.PathMapper mapper;
    private final HashMap<Long, ServerSession> recoveryTransactions;
    private String host;
    private int port;
    private boolean ssl;
    private final SocketFactory socketFactory;
    private String replicatorId;

    private Socket socket;
    private DataOutputStream output;
    private RedoWorker redoWorker;
    private Thread redoThread;
    private Thread receiveThread;
    /** 0 = running, 1 = stopped */
    private volatile int state;

    public ReplicationSlave(DatabaseServer server, String host, int port, boolean ssl,
            SocketFactory socketFactory, String replicatorId,
            MinetraFederationFactoryIf.PathMapper mapper, HashMap<Long, ServerSession> recoveryTransactions) {
        this.server = server;
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.socketFactory = socketFactory;
        this.replicatorId = replicatorId;
        this.mapper = mapper;
        this.recoveryTransactions = recoveryTransactions;
    }

    public DatabaseServer getServer() {
        return server;
    }

    public MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return mapper;
    }

    /** The master's URL and this replica's id. */
    public synchronized String[] getReplicatorIds() {
        String master = (ssl ? "minetras://" : "minetra://") + host + ":" + port;
        return new String[] {master, replicatorId};
    }

    /** Start applying the local log and receiving the master's log. */
    public void start() {
        long lsn = server.getLogManager().getNextLSN();
        redoWorker = new RedoWorker(this, recoveryTransactions, lsn);
        redoThread = server.newThread(redoWorker, "replication redo");
        redoThread.start();
        receiveThread = server.newThread(this, "replication slave");
        receiveThread.start();
    }

    private SocketFactory factory() {
        if (socketFactory != null) {
            return socketFactory;
        }
        return ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
    }

    /** Connect to the master and exchange the greeting; returns the input of the connection. */
    private DataInputStream connect() throws IOException {
        String id;
        String masterHost;
        int masterPort;
        SocketFactory sf;
        synchronized (this) {
            id = replicatorId;
            masterHost = host;
            masterPort = port;
            sf = factory();
        }
        Socket s = sf.createSocket(masterHost, masterPort);
        synchronized (this) {
            socket = s;
        }
        s.setTcpNoDelay(true);
        s.setKeepAlive(true);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        out.writeByte(3);
        out.writeUTF(id);
        out.writeLong(server.getLogManager().getNextLSN());
        out.flush();
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        if (!in.readBoolean()) {
            String message = in.readUTF();
            s.close();
            throw new MinetraException(MinetraException.IO_ERROR, new IOException(message));
        }
        synchronized (this) {
            socket = s;
            output = out;
        }
        return in;
    }

    /** Receive the master's log until stopped, connecting again after failures. */
    @Override
    public void run() {
        while (state == 0) {
            try {
                DataInputStream in = connect();
                if (receive(in)) {
                    // the master ended replication
                    break;
                }
            } catch (IOException e) {
                if (state == 0) {
                    logger.log(Level.FINE, "Connection to replication master failed", e);
                }
            } catch (MinetraException e) {
                if (state == 0) {
                    logger.log(Level.WARNING, "Replication from master failed", e);
                }
            } finally {
                closeSocket();
            }
            if (state == 0) {
                try {
                    Thread.sleep(RETRY_DELAY);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** @return true when the master ended replication */
    private boolean receive(DataInputStream in) throws IOException {
        byte[] data = new byte[2 * server.getPageSize() + 18];
        while (state == 0) {
            int kind = in.read();
            switch (kind) {
                case -1:
                    return false;
                case 1: {
                    int length = in.readUnsignedShort();
                    long lsn = in.readLong();
                    long pageLsn = in.readLong();
                    if (length > data.length) {
                        data = new byte[length];
                    }
                    in.readFully(data, 0, length);
                    server.getLogManager().applyReplicaData(pageLsn, lsn, length, data);
                    server.getLogManager().setHighWaterLSN(lsn + length);
                    server.getReplicationState().update(lsn + length);
                    break;
                }
                case 3: {
                    String id = in.readUTF();
                    int fileno = in.readInt();
                    server.setOpenLogFile(id, fileno, true);
                    break;
                }
                case 5:
                    return true;
                default:
                    throw new IOException("Unknown replication record " + kind);
            }
        }
        return false;
    }

    private void closeSocket() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            output = null;
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Send a record to the master; dropped while there is no connection. */
    public void notifyMaster(RecordWriter record) {
        synchronized (this) {
            if (output == null) {
                return;
            }
            try {
                record.writeTo(output);
                output.flush();
            } catch (IOException e) {
                logger.log(Level.FINE, "Cannot reach replication master", e);
            }
        }
    }

    /** Tell the master which log file the given replicator has open. */
    public void queueFileRequest(String id, int fileno) {
        notifyMaster(RecordWriter.fileRecord(id, fileno));
    }

    /** The LSN up to which the received log has been applied. */
    public long getReplicationLsn() {
        return redoWorker.getLastAppliedLsn();
    }

    public boolean waitForLsn(long lsn, long millis) {
        return redoWorker.waitForLsn(lsn, millis);
    }

    /** Wait until everything received so far has been applied. */
    public void syncReplicator() {
        redoWorker.waitForLsn(server.getLogManager().getNextLSN() - 1, 0);
    }

    /** Follow another master, or this master under another id; the connection is made again. */
    public void reconfigureReplicator(String master, String id) {
        MinetraDriverImpl.URLInfo info = MinetraDriverImpl.parseUrl(master);
        if (info == null) {
            throw new MinetraException(100, "Master address " + master + " is not of the form minetra://host:port");
        }
        synchronized (this) {
            host = info.host;
            port = info.port;
            ssl = info.ssl;
            replicatorId = id;
        }
        closeSocket();
    }

    /**
     * Stop replicating so that the federation can continue as a master: the connection is closed,
     * what was received is applied, and the transactions that the log leaves unfinished are kept
     * as prepared transactions.
     */
    public void turnReplicatorIntoMaster() {
        stopReceiving();
        syncReplicator();
        stopRedo();
        HashMap<Long, ServerSession> incomplete = new HashMap<Long, ServerSession>();
        Collection<ServerSession> sessions = redoWorker.getTransactionTable().values();
        for (ServerSession t : sessions) {
            if (t.hasPendingWork() && t.getLastLsn() != 0) {
                t.leave();
            } else {
                incomplete.put(t.getOpenPageId(), t);
            }
        }
        server.getLogManager().endTransactions(incomplete);
    }

    private void stopReceiving() {
        state = 1;
        closeSocket();
        if (receiveThread != null && receiveThread != Thread.currentThread()) {
            try {
                receiveThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void stopRedo() {
        redoWorker.terminate();
        if (redoThread != null && redoThread != Thread.currentThread()) {
            try {
                redoThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Stop replication and redo, for the final shutdown of the replica. */
    public void terminate() {
        stopReceiving();
        stopRedo();
    }

    /** Stop at once, without waiting for the threads. */
    public void shutdown() {
        state = 1;
        closeSocket();
        if (redoWorker != null) {
            redoWorker.terminate();
        }
    }
}
