package xDB_9_0_1;

/**
 * Collects information about the replication of a federation: the last LSN that was sent to or
 * received from the other side and the time at which that happened.
 */
public final class ReplicationState {
    private long lastLsn;
    private long lastUpdate;

    public ReplicationState() {
    }

    /** Record that replication reached the given LSN. */
    public synchronized void update(long lsn) {
        if (lsn > lastLsn) {
            lastLsn = lsn;
        }
        lastUpdate = System.currentTimeMillis();
    }

    /** The highest LSN that replication reached, or 0. */
    public synchronized long getLastLsn() {
        return lastLsn;
    }

    /** The time of the last update in milliseconds, or 0. */
    public synchronized long getLastUpdate() {
        return lastUpdate;
    }
}
