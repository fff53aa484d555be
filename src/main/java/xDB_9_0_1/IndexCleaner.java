/*
 * Queues index pages for freeing and frees them one at a time. schedulePage adds a page to an
 * insertion-ordered set, so a duplicate page keeps its first position. getNextKey hands out the
 * oldest pending page without removing it. cleanPage frees that page through BTree.freePage and
 * only then drops it from the set.
 */
package xDB_9_0_1;

import java.util.LinkedHashSet;

/**
 * Daemon that frees scheduled index pages.
 */
public final class IndexCleaner extends AbstractDaemon<Long> {
    private final LinkedHashSet<Long> pendingPages = new LinkedHashSet<Long>();

    public IndexCleaner(DatabaseServer server) {
        super(server, "index cleaner");
    }

    private synchronized void addPending(long pageid) {
        pendingPages.add(pageid);
        // Wakes any thread waiting on this object's monitor now that work is available.
        notifyAll();
    }

    private synchronized void removePending(long pageid) {
        pendingPages.remove(pageid);
    }

    @Override
    public Long getNextKey(DatabaseServer server) {
        // The caller must hold this object's lock, because the set is only guarded by synchronized
        // methods.
        assert Thread.holdsLock(this);

        if (pendingPages.isEmpty()) {
            return null;
        }
        return pendingPages.iterator().next();
    }
    
    /**
     * Frees the page and removes it from the pending pages.
     */
    @Override
    public void cleanPage(ServerSession session, Long object) {
        
        long pageid = object.longValue();
        
        BTree.freePage(session, pageid);
        
        removePending(pageid);
         
    }
    public synchronized void clearPending() {
        pendingPages.clear();
    }


    public static void schedulePage(ServerSession session, long pageid) {
        IndexCleaner cleaner = session.getStorage().getCleaner();
        // A page scheduled while no cleaner is alive is not queued at all.
        if (cleaner != null && cleaner.isAlive()) {
            cleaner.addPending(pageid);
        }
    }

    public static void unschedulePage(ServerSession session, long pageid) {
        IndexCleaner cleaner = session.getStorage().getCleaner();
        // Unscheduling does not check isAlive, so a queued page can be withdrawn even after the
        // cleaner has stopped.
        if (cleaner != null) {
            cleaner.removePending(pageid);
        }
    }

}
