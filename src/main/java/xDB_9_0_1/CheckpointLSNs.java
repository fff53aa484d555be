package xDB_9_0_1;

/**
 * The LSNs of the last completed checkpoint: the LSN of the checkpoint record and the system redo
 * LSN, where redo has to start after a crash. Both are read and set together.
 */
public final class CheckpointLSNs {

    private long checkpointLSN;

    private long systemRedoLSN;

    public CheckpointLSNs() {
    }

    public synchronized void set(long checkpointLSN, long systemRedoLSN) {
        this.checkpointLSN = checkpointLSN;
        this.systemRedoLSN = systemRedoLSN;
    }

    public synchronized long getCheckpointLSN() {
        return checkpointLSN;
    }

    public synchronized long getSystemRedoLSN() {
        return systemRedoLSN;
    }

    /** A copy holding a consistent pair of values. */
    public synchronized CheckpointLSNs copy() {
        CheckpointLSNs copy = new CheckpointLSNs();
        copy.checkpointLSN = checkpointLSN;
        copy.systemRedoLSN = systemRedoLSN;
        return copy;
    }
}
