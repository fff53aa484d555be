package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads records from the replicated log and applies the changes to the database
 */
public final class RedoWorker implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(RedoWorker.class.getName());

    private final ReplicationSlave replicationSlave;
    private final HashMap<Long, ServerSession> transactionTable;
    private final LogFiles.ReplicatedLogReader logReader;
    private long lastAppliedLsn;
    /**
     * The state is written by terminate and resume from other threads and read in the redo loop,
     * hence volatile. A value of 2 means stop; it starts at 0 and resume sets 1.
     */
    private volatile int state;

    /**
     * Create a redo worker
     *
     * @param replicationSlave
     * @param transactionTable
     * @param lsn
     */
    public RedoWorker(ReplicationSlave replicationSlave, HashMap<Long, ServerSession> transactionTable, long lsn) {
        this.replicationSlave = replicationSlave;
        this.transactionTable = transactionTable;

        // Transactions recreated from the bootstrap log are still attached.
        for (ServerSession session : transactionTable.values()) {
            // Sessions are left here so that run can join them on the redo thread itself.
            session.leave();
        }

        // Start at the specified lsn
        this.logReader = this.getServer().getLogManager().new ReplicatedLogReader(lsn);
        this.lastAppliedLsn = lsn;
    }

    /**
     * Get the database server of the replication slave
     *
     * @return
     */
    private DatabaseServer getServer() {
        return this.replicationSlave.getServer();
    }

    /**
     * Redo thread.
     */
    @Override
    public void run() {
        try {
            for (ServerSession session : this.transactionTable.values()) {
                session.join();
            }

            // Do redo until requested to stop
            while (this.state != 2) {
                this.redoNextRecord();
            }
        } catch (MinetraException xe) {
            // Error 8001 ends the thread quietly. Any other MinetraException propagates.
            if (xe.getErrorCode() == 8001) {
                // Acceptable error: must stop
            } else {
                // Unacceptable
                throw xe;
            }
        } catch (RuntimeException rte) {
            // Runtime failures are logged here before rethrowing, so they are recorded even if
            // nothing else reports the thread's death.
            LOGGER.log(Level.SEVERE, "RuntimeException in redo", rte);
            throw rte;
        } catch (Error err) {
            LOGGER.log(Level.SEVERE, "Error in redo", err);
            throw err;
        }
    }

    /**
     * Redo the next log record
     */
    private void redoNextRecord() {
        byte[] record = this.logReader.readRecord();

        if (record == null) {
            // The state is captured before terminate overwrites it with 2. Only state 0 turns a
            // null read into error 2; state 1 ends quietly.
            int oldThreadState = this.state;
            this.terminate();
            if (oldThreadState == 0) {
                // Read was interrupted but the thread was not asked to stop
                throw new MinetraException(
                        2,
                        "Blocking read of log record for replication returned null");
            }
        }

        if (this.state == 2) {
            // No error, but asked to stop instead of having reached the end of the log
            return;
        }

        // Apply the log record
        this.applyRecord(this.logReader.getRecordLSN(), record);
    }

    /**
     * Apply a single log record read at the given lsn.
     *
     * @param lsn
     * @param record
     */
    private void applyRecord(long lsn, byte[] record) {
        int type = LogRecordHandler.readType(record);
        switch (type) {
            case 1: {
                // The checkpoint is applied locally before the master is told that it was
                // processed.
                this.applyCheckpoint(lsn, record);

                // Notify master that checkpoint was processed on slave
                RecordWriter request = RecordWriter.lsnRecord(lsn);
                this.replicationSlave.notifyMaster(request);
                break;
            }
            case 17:
                try {
                    // Apply the inline bootstrap.
                    BootstrapLog.replay(this.getServer(), record, this.replicationSlave.getPathMapper());
                } catch (IOException ioe) {
                    throw new MinetraException(2006, ioe, new Object[0]);
                }
                this.truncateLog(lsn);
                break;

            default: {
                // Redo the record.
                long id = LogRecordHandler.readTransactionId(record);
                Long idObj = id;

                ServerSession session = this.transactionTable.get(idObj);

                // Transactions that didn't exist when the redo worker started must be started
                if (session == null) {
                    // A transaction first seen here starts at this record's lsn.
                    session = new ServerSession(this.getServer(), id, lsn, lsn);
                    this.transactionTable.put(idObj, session);
                }

                boolean end = session.redoRecord(lsn, record);
                if (end) {
                    // Remove a transaction from the TransactionTable when it is completed.
                    this.transactionTable.remove(idObj);

                    // The log is reclaimed only when a transaction ends, and only up to that
                    // record.
                    this.truncateLog(lsn);
                }
                break;
            }
        }
        // This is updated under the monitor because getLastAppliedLsn and waitForLsn read it while
        // synchronized.
        synchronized (this) {
            // This stores the reader's read position, not the record lsn. waitForLsn succeeds only
            // when this is strictly greater than the requested lsn.
            this.lastAppliedLsn = this.logReader.getCurrentLSN();
            // Wake up threads blocked in waitForLsn
            this.notifyAll();
        }
    }

    /**
     * Passes the specified lsn on to the log manager.
     *
     * @param lsn
     */
    private void truncateLog(long lsn) {
        LogFiles logManager = this.getServer().getLogManager();
        logManager.deleteOldLogFiles(lsn);
        logManager.setHighWaterLSN(lsn);
    }

    /**
     * Apply a checkpoint record.
     *
     * @param checkpointLSN
     * @param record
     */
    private void applyCheckpoint(long checkpointLSN, byte[] record) {
        // The redo lsn is the long stored at offset 1 of the record.
        long systemRedoLSN = Page.readLong(record, record[1] == (byte) 0xff ? 3 : 1);

        DatabaseServer server = this.getServer();
        server.getBufferPool().setRedoLsn(systemRedoLSN);
        server.getLogManager().completeCheckpoint(checkpointLSN, systemRedoLSN);
    }

    /**
     * Return the lsn that was last applied to the database.
     *
     * @return lsn
     */
    public synchronized long getLastAppliedLsn() {
        return this.lastAppliedLsn;
    }

    /**
     * Blocks the redo till further notice, so the database no longer
     * changes.
     */
    public void pause() {
        this.logReader.pause();
    }

    /**
     * Terminates this thread.
     */
    public void terminate() {
        // The state is set before the reader is released, so the loop sees the stop request as
        // soon as the current read returns.
        this.state = 2;

        // Unblock the Thread if it doesn't see the state change
        this.logReader.terminate();

        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Block until the given lsn has been applied to the database. If the lsn was already applied
     * or the thread was killed in the meantime the thread will return immediately. A timeout of
     * zero waits without limit.
     *
     * @param lsn
     * @param timeout
     * @return true if the lsn was applied
     */
    public synchronized boolean waitForLsn(long lsn, long timeout) {
        // A negative timeout never blocks and only reports the current result.
        if (this.state == 2 || this.lastAppliedLsn > lsn || timeout < 0) {
            // No blocking necessary
            return this.lastAppliedLsn > lsn;
        }

        boolean interrupted = false;
        long lastTime = timeout == 0 ? 0 : System.currentTimeMillis();
        while (true) {
            try {
                // An interrupt does not end the wait; it is remembered and restored on return.
                this.wait(timeout);
            } catch (InterruptedException ie) {
                interrupted = true;
            }
            if (this.state == 2 || this.lastAppliedLsn > lsn) {
                break;
            }
            if (timeout <= 0) {
                // Wait without limits
                continue;
            }
            long now = System.currentTimeMillis();
            // The elapsed time is subtracted from the budget. For example, 1000 ms minus a 300 ms
            // wake-up leaves 700 ms.
            timeout -= now - lastTime;
            if (timeout <= 0) {
                // No more time left
                break;
            }
            lastTime = now;
        }
        if (interrupted) {
            // Reset the thread's interruption flag
            Thread.currentThread().interrupt();
        }
        return this.lastAppliedLsn > lsn;
    }

    /**
     * Resumes redo.
     */
    public void resume() {
        this.state = 1;
        this.logReader.resume();
    }

    /**
     * Return the transaction table.
     *
     * @return the transaction table
     */
    public HashMap<Long, ServerSession> getTransactionTable() {
        // The table should only be taken after termination; the assert is checked only when
        // assertions are enabled.
        assert (this.state == 2);
        return this.transactionTable;
    }
}
