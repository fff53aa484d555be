package com.minetra.error;

import java.util.Map;

/**
 * A {@link MinetraLockNotGrantedException} raised when granting a lock would
 * close a cycle of transactions waiting for each other. The transaction that
 * receives it should roll back and may then be retried.
 */
public class MinetraDeadlockException extends MinetraLockNotGrantedException {

    public MinetraDeadlockException(long id, Map<Long, StackTraceElement[]> owners) {
        super(id, owners);
    }
}
