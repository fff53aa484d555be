package com.minetra.error;

import java.util.Map;

/**
 * An MinetraException which indicates that a lock was requested but not granted.
 */
public class MinetraLockNotGrantedException extends MinetraException {

    private final long id; // id of the lock that was denied

    /**
     * The map is kept as passed, not copied, and may be null.
     */
    private final Map<Long, StackTraceElement[]> owners;

    public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners) {
        // The hex form of the id fills {0} of the LOCK_NOT_GRANTED text, so id 4096 prints as
        // "1000". getId still returns the numeric value.
        super(LOCK_NOT_GRANTED, Long.toHexString(id));
        this.id = id;
        this.owners = owners;
    }

    public MinetraLockNotGrantedException(long id, Map<Long, StackTraceElement[]> owners,
            Throwable wrappedException) {
        super(LOCK_NOT_GRANTED, wrappedException, Long.toHexString(id));
        this.id = id;
        this.owners = owners;
    }

    /**
     * The id of the lock we tried to obtain.
     * @return the id
     */
    public long getId() {
        return id;
    }

    public Map<Long, StackTraceElement[]> getOwners() {
        return owners;
    }


}
