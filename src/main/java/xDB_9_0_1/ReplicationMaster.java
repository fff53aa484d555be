package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The master end of the connection of one replica. A replica connects with connection kind 3
 * (see ConnectionListener), sends its replicator id and the LSN its log ends at, and gets a
 * boolean (false followed by a message if it is refused). From then on the master sends
 * <ul>
 * <li>1: a chunk of its log: short length, long start LSN, long page LSN, the bytes;</li>
 * <li>3: an open-log-file record: UTF replicator id, int file number;</li>
 * <li>5: the end of replication, after the master's final checkpoint;</li>
 * </ul>
 * and the replica answers with the records of RecordWriter: 3 (open log file) and 4 (the LSN of
 * a checkpoint it has applied).
 */
public final class ReplicationMaster implements Runnable {
    private static final Logger logger = Logger.getLogger(ReplicationMaster.class.getName());

    private final DatabaseServer server;
    private final Socket socket;
    private final DataInputStream input;
    private final DataOutputStream output;
    private final LinkedList<RecordWriter> fileRequests = new LinkedList<RecordWriter>();
    private String replicatorId;
    private long nextLsn;
    /** The last checkpoint LSN the replica has applied, 0 for none. Guarded by this. */
    private long lastLsn;
    /** 0 = running, 1 = finishing after the final checkpoint, 2 = stopped. */
    private volatile int state;

    public ReplicationMaster(DatabaseServer server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Read the replica's greeting and, if it is accepted, start serving it on new threads. */
    public void start() throws IOException {
        replicatorId = input.readUTF();
        nextLsn = input.readLong();
        String refusal = null;
        if (!server.hasReplicator(replicatorId)) {
            refusal = "Replicator " + replicatorId + " has not been registered";
        } else if (server.isReplica()) {
            refusal = "A replica cannot serve replicas";
        } else if (server.getReplicator(replicatorId) != null) {
            refusal = "Replicator " + replicatorId + " is already connected";
        }
        synchronized (output) {
            output.writeBoolean(refusal == null);
            if (refusal != null) {
                output.writeUTF(refusal);
            }
            output.flush();
        }
        if (refusal != null) {
            socket.close();
            return;
        }
        server.attachReplicator(replicatorId, this);
        server.newThread(new Runnable() {
            public void run() {
                receive();
            }
        }, "replication master receiver " + replicatorId).start();
        server.newThread(this, "replication master " + replicatorId).start();
    }

    /** Send the log to the replica until replication ends. */
    @Override
    public void run() {
        byte[] chunk = new byte[18 + 2 * server.getPageSize()];
        try {
            while (state != 2) {
                sendFileRequests();
                long lsn = nextLsn;
                long next = server.getLogManager().readChunk(lsn, chunk);
                int length = Page.readShort(chunk, 0);
                if (length > 0) {
                    synchronized (output) {
                        output.writeByte(1);
                        output.write(chunk, 0, 18 + length);
                        output.flush();
                    }
                }
                nextLsn = next;
                if (state == 1 && length == 0) {
                    // the whole log up to the final checkpoint has been sent
                    synchronized (output) {
                        output.writeByte(5);
                        output.flush();
                    }
                    break;
                }
            }
        } catch (IOException e) {
            if (state == 0) {
                logger.log(Level.WARNING, "Replication to " + replicatorId + " ended", e);
            }
        } catch (MinetraException e) {
            if (state == 0) {
                logger.log(Level.WARNING, "Replication to " + replicatorId + " ended", e);
            }
        } finally {
            close();
        }
    }

    /** Read the replica's answers. */
    private void receive() {
        try {
            while (true) {
                int kind = input.read();
                if (kind < 0) {
                    break;
                }
                switch (kind) {
                    case 3: {
                        String id = input.readUTF();
                        int fileno = input.readInt();
                        server.setOpenLogFile(id, fileno, false);
                        break;
                    }
                    case 4: {
                        long lsn = input.readLong();
                        synchronized (this) {
                            if (lsn > lastLsn) {
                                lastLsn = lsn;
                            }
                            notifyAll();
                        }
                        server.getReplicationState().update(lsn);
                        break;
                    }
                    default:
                        throw new IOException("Unknown replication record " + kind);
                }
            }
        } catch (IOException e) {
            if (state == 0) {
                logger.log(Level.FINE, "Replica " + replicatorId + " disconnected", e);
            }
        } finally {
            close();
        }
    }

    private void sendFileRequests() throws IOException {
        while (true) {
            RecordWriter request;
            synchronized (fileRequests) {
                request = fileRequests.poll();
            }
            if (request == null) {
                return;
            }
            synchronized (output) {
                request.writeTo(output);
                output.flush();
            }
        }
    }

    /** Tell the replica which log file the given replicator has open. */
    public void queueFileRequest(String id, int fileno) {
        synchronized (fileRequests) {
            fileRequests.add(RecordWriter.fileRecord(id, fileno));
        }
    }

    public void queueFileRequest(String id, Integer fileno) {
        queueFileRequest(id, fileno.intValue());
    }

    /** The last checkpoint LSN the replica has applied, or 0. */
    public synchronized long getLastLsn() {
        return lastLsn;
    }

    /**
     * Wait until the replica has applied the checkpoint at the given LSN.
     *
     * @throws MinetraException if the replica disconnects first
     */
    public synchronized void waitForLsn(long lsn) {
        boolean interrupted = false;
        while (lastLsn < lsn) {
            if (state == 2) {
                throw new MinetraException(MinetraException.IO_ERROR,
                        new IOException("Replicator " + replicatorId + " disconnected"));
            }
            try {
                wait(1000);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Send the rest of the log, then end replication. */
    public void terminate() {
        if (state == 0) {
            state = 1;
        }
    }

    /** End replication at once. */
    public void shutdown() {
        state = 2;
        close();
    }

    private void close() {
        boolean first;
        synchronized (this) {
            first = state != 2 || !socket.isClosed();
            state = 2;
            notifyAll();
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        if (first && replicatorId != null) {
            try {
                server.detachReplicator(replicatorId, this);
            } catch (MinetraException e) {
                // the federation is closing
            }
        }
    }
}
