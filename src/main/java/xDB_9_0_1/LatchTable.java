package xDB_9_0_1;

import java.util.HashMap;
import java.util.Map;

/**
 * Short-term latches on pages, keyed by page id. A shared latch is held by a reader while it
 * inspects a page and takes its snapshot copy; latches are never held across a transaction.
 */
public final class LatchTable {

    private static final class Latch {
        int shared;
    }

    private final Map<Long, Latch> latches = new HashMap<Long, Latch>();

    public LatchTable() {
    }

    public synchronized void acquireShared(long pageId) {
        Latch latch = latches.get(pageId);
        if (latch == null) {
            latch = new Latch();
            latches.put(pageId, latch);
        }
        latch.shared++;
    }

    public synchronized void releaseShared(long pageId) {
        Latch latch = latches.get(pageId);
        if (latch == null || latch.shared == 0) {
            throw new IllegalStateException("page " + Long.toHexString(pageId) + " is not latched");
        }
        latch.shared--;
        release(pageId, latch);
    }

    private void release(long pageId, Latch latch) {
        if (latch.shared == 0) {
            latches.remove(pageId);
        }
    }
}
