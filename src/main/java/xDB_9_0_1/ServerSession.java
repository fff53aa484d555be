/*
 * Runs one server-side database session: it hands out and frees pages through extents cached per
 * segment, reads pages either live under page locks or as snapshot copies rebuilt by undoing log
 * records, and logs each non-temporary page write. A transaction starts in onBegin, which fixes
 * oldestLsn and registers with the transaction manager; logRecord then chains each new record to
 * the previous one through recentLsn, and finishTransaction releases the cached extents, writes a
 * commit record with an optional flush and resets the LSNs, while onRollback walks the chain
 * backwards instead. The session also supports XA prepare, parks its joined thread during waits,
 * syncs JAAS users and groups, and forwards external index calls to plugins, wrapping each logged
 * call in startIndexLog and endIndexLog.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraDeadlockException;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginIf;
import com.minetra.plugin.interfaces.MinetraIndexQueryIf;
import com.minetra.plugin.interfaces.MinetraIndexQueryResultIf;
import com.minetra.plugin.interfaces.MinetraIndexSessionIf;
import com.minetra.plugin.interfaces.MinetraReadonlyTransactionIf;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintWriter;
import java.nio.channels.WritableByteChannel;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public final class ServerSession extends AbstractSession {
    private final DatabaseServer server;
    /**
     * Snapshot of transactions taken in onBegin when in read-only mode, or shared from a source
     * session by copyStateFrom; needsUndo reads it, so snapshot reads need it to be set.
     */
    private TransactionTable snapshot;
    /**
     * Passed to every lock request in hasPage; it stays -1 until setWaitOption or copyStateFrom
     * changes it.
     */
    private int waitOption = -1;
    public final LockConfig.SessionLockInfo lockInfo;
    /**
     * Lower LSN bound for this transaction's view: log records below it are never undone by the
     * snapshot readers, and finishTransaction resets it to 0.
     */
    private long oldestLsn;
    /**
     * LSN of the last record this transaction logged, or 0 when it has logged nothing;
     * finishTransaction and doPrepare use 0 to skip writing records, and each new record stores it
     * as its previous LSN.
     */
    private volatile long recentLsn;
    private volatile long lastLsn;
    /**
     * Set through closeStore; while true, hasPendingWork reports true, doCommit cancels the
     * timeout task and copyStateFrom refuses to clone the session.
     */
    private boolean xaMode;
    private Xid transactionXid;
    private long timeout;
    private ScheduledFuture<?> timeoutTask;
    /**
     * Shared scratch buffer for building log records, sized once from the server page size; a
     * record built in it must be appended before the next one is built.
     */
    private final byte[] recordBuffer;
    /**
     * Wake-up flag: unparkThread sets it before unparking and resumeParked clears it, so a wake-up
     * that comes before the thread parks is not lost.
     */
    private volatile boolean parked;
    /**
     * Interrupts not yet handled: onInterrupt increments it, abortSessionState decrements it, and
     * resumeParked throws while it is above zero.
     */
    private final AtomicInteger interruptCount = new AtomicInteger();
    /**
     * Unused free pages handed out by takeSegmentPage, one extent per segment; they go back to the
     * segment at commit or prepare and are dropped on rollback.
     */
    private final Map<AbstractSegment, AbstractSegment.Extent> freeExtents = new HashMap<AbstractSegment, AbstractSegment.Extent>();
    /**
     * Pages freed by this transaction, gathered one extent per segment so that consecutive frees
     * cost one releaseExtent call instead of many.
     */
    private final Map<AbstractSegment, AbstractSegment.Extent> modifiedExtents = new HashMap<AbstractSegment, AbstractSegment.Extent>();
    private IndexSessionManager indexCache;
    private ServerDatabase currentDatabase;
    private String sessionName;
    /**
     * Set by startIndexLog so that the next finishTransaction forces the commit option that
     * flushes and syncs the log.
     */
    private boolean pendingIndexLog;
    /**
     * LSN given to the plugin call in progress, published while the session is registered with the
     * log manager, and 0 when no index operation is running.
     */
    private volatile long indexLsn;

    /**
     * Shared by all constructors; lockInfo is null when the lock manager does not exist yet, so a
     * session built that early cannot keep per-session lock data.
     */
    private ServerSession( DatabaseServer server, boolean readonly ) {
        this.server = server;
        this.lockInfo = createLockInfo();
        this.recordBuffer = new byte[LogRecordHandler.bufferSizeFor(server.getPageSize())];
        setReadOnlyFlag( readonly );
    }

    /**
     * Sessions on a replica server start in read-only mode.
     */
    public ServerSession( DatabaseServer server ) {
        this( server, server.isReplica() );
    }

    /**
     * Builds a session that replays log records: it takes over the given transaction id and LSN
     * bounds instead of calling onBegin, then registers itself with the transaction manager.
     */
    public ServerSession( DatabaseServer server, long id, long oldest, long recent ) {
        this( server, false );
        setSessionName( "redo session (recovery/replication)" );
        setOpenPageId( id );
        this.oldestLsn = oldest;
        this.recentLsn = recent;
        getTxManager().addTransaction( this, false );
    }

    @Override
    public void releaseResources() {
        getLockManager().releaseSession( this );
    }

    private LockConfig.SessionLockInfo createLockInfo() {
        LockConfig lockManager = getLockManager();
        if( lockManager == null ) {
            return null; // lock manager not available yet
        }
        return lockManager.newSessionLockInfo();
    }

    /**
     * Reverses one onInterrupt: it clears the lock manager interrupt and lowers the counter, so a
     * later resumeParked no longer throws for that interrupt.
     */
    @Override
    public void abortSessionState() {
        getLockManager().clearInterrupt( this );
        interruptCount.decrementAndGet();
    }

    @Override
    public DatabaseServer getStorage() {
        return server;
    }

    private TransactionManager getTxManager() {
        return server.getTransactionManager();
    }

    private LockConfig getLockManager() {
        return server.getLockConfig();
    }

    public LogFiles getLogManager() {
        return server.getLogManager();
    }

    /**
     * Take the left page from an extent, never modifies the current extent,
     * rather returns a new value.
     */
    private long takeSegmentPage( AbstractSegment segment ) {
        // Rejects the call up front, before any extent is allocated from the segment.
        server.checkWritable();
        AbstractSegment.Extent oldExtent = freeExtents.get( segment );
        if ( oldExtent == null ) {
            // Asks for 8 pages. The returned extent may be shorter; a later call allocates again
            // once it is used up.
            oldExtent = segment.allocateExtent( this, 8, Integer.MAX_VALUE ); // take 8 free pages if possible
            if ( segment.isTemporary() ) {
                // For temporary segments the new extent goes straight back to the segment, yet its
                // pages are still handed out from the cached copy below; releaseExtents later
                // skips temporary segments.
                segment.releaseExtent( this, oldExtent.getFirstPage(), oldExtent.getNumPages(), getRecentLsn() );
            }
        } else {
            assert ( !oldExtent.isEmpty() );
        }

        // Worked example: a cached extent starting at page 40 with 8 pages returns 40 and leaves
        // 41 to 47 cached; after eight calls the extent is empty, its entry is removed, and the
        // next call allocates a new extent.
        long id = oldExtent.getFirstPage();
        AbstractSegment.Extent newExtent = oldExtent.dropFirstPage();
        if ( newExtent.isEmpty() ) {
            freeExtents.remove( segment );
        } else {
            freeExtents.put( segment, newExtent );
        }
        return id;
    }

    @Override
    public long allocatePageId( long ownerId, boolean temporaryPage ) {
        // Owner id 0 is not allowed because the owner's data file decides which segment the page
        // comes from.
        assert ownerId != 0;
        AbstractSegment segment = server.getDataFile( ownerId ).getSegment();
        long pageid = takeSegmentPage( segment );

        // Permanent pages are entered in the lock table with their owner; writePage removes the
        // entry again on the first, non-updating write of the page.
        if ( !temporaryPage ) {
            server.getLockTable().put( pageid, ownerId );
        }
        return pageid;
    }

    @Override
    public long allocateSegmentPageId( Segment segmentRef, boolean temporaryPage ) {
        AbstractSegment segment = segmentRef.getSegment();
        // Only temporary pages may come from a temporary segment, and no permanent segment may
        // grow on a replica; both cases throw before any page is taken.
        if ( segment.isTemporary() ) {
            if ( !temporaryPage ) {
                // Operation only allowed for temporary pages
                throw new MinetraException( 7009, segment.getId() );
            }
        } else {
            if ( server.isReplica() ) {
                // Permanent segments can not be modified on a replica
                throw new MinetraException( 8005 );
            }
        }
        long pageid = takeSegmentPage( segment );

        if ( !temporaryPage ) {
            // A segment page is its own owner in the lock table and is locked at once with lock
            // type 1, which also checks that the segment is writable.
            server.getLockTable().put( pageid, pageid );
            hasPage( pageid, 1 );
        }
        return pageid;
    }

    @Override
    public void freePage( long id ) {
        AbstractSegment segment = server.getDataFile( id ).getSegment();
        // Freed pages of temporary segments are not tracked at all; permanent ones are held until
        // commit, so a rollback can drop them without releasing them.
        if ( !segment.isTemporary() ) {
            recordFreedPage( segment, id );

            // Remove from transaction lock table
            server.getLockTable().remove( id );
        }
    }

    private void recordFreedPage( AbstractSegment segment, long id ) {
        AbstractSegment.Extent oldExtent = modifiedExtents.get( segment );
        // Tries to add the page to the segment's cached extent of freed pages; when extendBy
        // returns null, the old extent is released to the segment and a new one-page extent
        // starts.
        if ( oldExtent != null ) {
            AbstractSegment.Extent modExtent = oldExtent.extendBy( id );
            if ( modExtent != null ) {
                modifiedExtents.put( segment, modExtent );
                return;
            } else {
                segment.releaseExtent( this, oldExtent.getFirstPage(), oldExtent.getNumPages(), getRecentLsn() );
            }
        }
        AbstractSegment.Extent newExtent = new AbstractSegment.Extent( id, 1 );
        modifiedExtents.put( segment, newExtent );
    }


    /**
     * Rebuilds the page as of oldestLsn. A page last changed before that bound is returned as is;
     * otherwise a private copy is taken and the page's own log chain is followed back, undoing
     * each record that needsUndo selects.
     */
    public BufferFrame readPageAsOf( final long pageid ) {
        final BufferFrame pageImpl = getBufferPool().getPage( server, pageid );
        byte[] data = pageImpl.getData();
        BTree.validatePage( this, data, pageid );
        long lsn = Page.getPageLsn( data );
        if ( lsn < this.oldestLsn ) {
            return pageImpl;
        }
        final BufferFrame copy = getBufferPool().copyPage( pageid, pageImpl, null );
        copy.setCopyLsn( 0 );
        data = copy.getData();
        // Worked example: with oldestLsn 100 and page LSN 150, whose record links to 120 and then
        // to 90, records 150 and 120 are read and checked for undo, and the loop stops at 90.
        do {
            byte[] log = getLogManager().readLogRecord( lsn );
            if ( needsUndo( lsn, log ) ) {
                LogRecordHandler.undoRecord( lsn, log, data );
            }
            lsn = PageLogRecordType.getPrevPageLsn( log );
        } while ( lsn >= this.oldestLsn );
        return copy;
    }

    /**
     * Rebuilds the page as of this session's snapshot: the live page is returned when no record
     * needs undo, otherwise a copy is made and rolled back.
     */
    private BufferFrame readPageReadOnly( final long pageid ) {
        assert ( getReadOnlyMode() );
        final LatchTable latchManager = server.getPageMapper();
        // The shared latch is held only while the chain is inspected and the page copied, so the
        // slower undo runs on the private copy after the latch is released.
        latchManager.acquireShared( pageid );
        long pageLSN;
        byte[] log;
        BufferFrame copy;
        try {
            final BufferFrame pageImpl = getBufferPool().getPage( server, pageid );

            // Use page LSN to determine if page is up to date.
            pageLSN = pageImpl.getPageLsn();
            do {
                if ( pageLSN < this.oldestLsn ) {
                    return pageImpl;
                }

                log = getLogManager().readLogRecord( pageLSN );
                if ( !needsUndo( pageLSN, log ) ) {
                    return pageImpl;
                }

                // Steps to the next undo LSN with a null buffer, so the walk only looks at records
                // and changes no page data.
                pageLSN = LogRecordHandler.lookupUndoLsn( log, null );
                if ( pageLSN == 0 ) {
                    // Be very graceful when this was a database consistency test.
                    assert ( "debug".equals( getSessionName() ) );
                    return pageImpl;
                }

            } while ( pageLSN != -1 );
            copy = getBufferPool().copyPage( pageid, pageImpl, null );
        } finally {
            latchManager.releaseShared( pageid );
        }

        // Undo any page changes which are newer than the snapshot, on the copy
        do {
            // The copy's data is passed here, so the undo works on the copy and never on the
            // shared page in the buffer pool.
            pageLSN = LogRecordHandler.lookupUndoLsn( log, copy.getData() );
            if ( pageLSN == 0 ) {
                // Be very graceful when this was a database consistency test.
                assert ( "debug".equals( getSessionName() ) );
                return copy;
            }
            // The copy is stamped with the LSN it has been rolled back to, so it records the state
            // it now shows.
            copy.setCopyLsn( pageLSN );
            if ( pageLSN < this.oldestLsn ) {
                return copy;
            }

            // Apply another undo
            log = getLogManager().readLogRecord( pageLSN );
        } while ( needsUndo( pageLSN, log ) );
        return copy;
    }

    /**
     * A record is undone when it was written at or after the snapshot's last LSN, or by a
     * transaction that was active in the snapshot. Example: snapshot last LSN 500; a record at 520
     * is undone, a record at 480 from a listed transaction is undone, and one from an unlisted
     * transaction is kept.
     */
    private boolean needsUndo( final long pageLSN, byte[] log ) {
        return pageLSN >= this.snapshot.getLastLsn() || this.snapshot.containsId( LogRecordHandler.readTransactionId( log ) );
    }

    @Override
    public BufferFrame readPageImpl( final long pageid, final int lockType ) {
        BufferFrame p;
        // Checks that the page's segment is not detached before any of the three read paths runs;
        // temporary page ids are skipped.
        prepareSegmentForPage( pageid );
        // A read-only server takes no locks; read-only mode reads through the snapshot; otherwise
        // the page owner read from the page is locked first.
        if ( server.isReadOnly() ) {
            p = getBufferPool().getPage( server, pageid );
        } else if ( getReadOnlyMode() ) {
            p = readPageReadOnly( pageid );
        } else {
            p = getBufferPool().getPage( server, pageid );
            final long ownerId = Page.getOwnerId( p.getData() );
            // When the lock call reports true the page is read again, because its contents may
            // have changed while this session was waiting.
            if ( hasPage( ownerId, lockType ) ) {
                // Read again, the page may have been updated while locking
                p = getBufferPool().getPage( server, pageid );
            }
        }
        return p;
    }

    private void prepareSegmentForPage( final long pageid ) {
        if ( !isTemporaryPageId( pageid ) ) {
            AbstractSegment segment = server.getDataFile( pageid ).getSegment();
            segment.checkNotDetached();
        }
    }

    @Override
    public void writePage( final BufferFrame pageImpl, final boolean updated ) {
        final long pageid = pageImpl.getPageId();
        byte[] data = pageImpl.getData();

        final int type = Page.getPageType( data );
        // Page type 1 marks a temporary page, which is written to the pool without a log record
        // and without an LSN update.
        final boolean temporaryPage = type == 1;
        boolean hasUndoRecord;
        if ( temporaryPage ) {
            hasUndoRecord = false; // No undo support for temporary pages
        } else {
            getBufferPool().prepareWrite( this, pageImpl, 0L );

            long lsn;
            if ( updated ) {
                // The pool's current copy is fetched before putPage replaces it, because the diff
                // record needs the old bytes next to the new ones.
                final BufferFrame oldpage = getBufferPool().getPage( server, pageid );
                lsn = logPageDiff( pageid, data, oldpage.getData() );
            } else {
                // A page written for the first time is logged as a full image, packed by encoding
                // runs of zero bytes.
                lsn = logPageUpdate( pageid, data );
            }
            pageImpl.setPageLsn( lsn );
            // Only diff records carry old data, so only updated pages are marked as having an undo
            // record.
            hasUndoRecord = updated;
        }
        getBufferPool().putPage( this, pageid, pageImpl, hasUndoRecord );
        // The first write of a permanent page removes the lock-table entry added when the page was
        // allocated; the assertion requires that such an entry exists.
        if ( !updated && !temporaryPage ) {
            // Remove from transaction lock table
            final PageOwnerMap ownerCache = server.getLockTable();
            final boolean removed = ownerCache.remove( pageid );
            assert removed : "pageid = " + pageid + " ownerCache = " + ownerCache;
        }
    }

    @Override
    public Segment getSegmentRef( long pageid ) {
        final AbstractSegment segment = server.getDataFile( pageid ).getSegment();
        return new DetachableSegment( segment, this );
    }

    /**
     * Resolves the database through the data file that holds the reference's page and that file's
     * segment; a null reference gives null.
     */
    private ServerDatabase getServerDatabase( final Database dbRef ) {
        if ( dbRef == null ) {
            return null;
        }
        final long dbPage = dbRef.getPageId();
        final DataFile datafile = server.getDataFile( dbPage );
        final AbstractSegment segment = datafile.getSegment();
        return segment.getDatabase();
    }

    @Override
    public DetachableSegment createSegment( Database database, String id, boolean useDefault ) {
        final ServerDatabase db = getServerDatabase( database );
        // An unknown segment id falls back to the database's first segment only when useDefault is
        // set; otherwise it throws.
        AbstractSegment segment = db.getSegmentById( id );
        if ( segment == null ) {
            if ( !useDefault ) {
                throw new MinetraException( 7007, id );
            }
            segment = db.getFirstSegment();
        }
        return new DetachableSegment( segment, this );
    }

    @Override
    public FileBase getSegmentInfo( long pageid ) {
        final DataFile file = server.getDataFile( pageid );
        return new DataFileHandle( file, this );
    }

    @Override
    public IterableIterator<DetachableSegment> listSegments( Database database ) {
        final ServerDatabase db = getServerDatabase( database );
        final Collection<AbstractSegment> segments;
        // Only fetching the collection happens under the database monitor; iteration runs later
        // without it, and each next() wraps the segment in a new DetachableSegment.
        synchronized ( server.getDatabaseMonitor() ) {
            segments = db.getSegments();
        }
        final Iterator<AbstractSegment> iterator = segments.iterator();
        return new IterableIteratorBase<DetachableSegment>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public DetachableSegment next() {
                return new DetachableSegment( iterator.next(), ServerSession.this );
            }
        };
    }

    @Override
    public String getDatabaseName( Database database ) {
        final ServerDatabase db = getServerDatabase( database );
        return db.getName();
    }

    @Override
    public void setDatabaseName( Database database, String newDatabaseName ) {
        final ServerDatabase db = getServerDatabase( database );
        db.rename( newDatabaseName, false );
    }

    public long getOldestLsn() {
        return oldestLsn;
    }

    public long getRecentLsn() {
        return recentLsn;
    }

    private void setRecentLsn( long lsn ) {
        recentLsn = lsn;
    }

    public void setCurrentDatabase( ServerDatabase db ) {
        currentDatabase = db;
    }

    @Override
    public void onBegin() {
        // Takes a use count on the current database, which finishTransaction gives back.
        if ( currentDatabase != null ) {
            currentDatabase.acquireUse();
        }
        // Cleared so that finishTransaction can tell a transaction that logged nothing and skip
        // its commit record.
        recentLsn = 0;
        if ( server.isReadOnly() ) {
            // A read-only server gets the fixed id 1 and is never registered with the transaction
            // manager.
            setOpenPageId( 1L ); // Dummy transaction id
        } else {
            if ( getReadOnlyMode() ) {
                // Read-only mode takes a snapshot and reads as of its minimum LSN; a writing
                // transaction reads from the next LSN the log will give out.
                snapshot = getTxManager().createCheckpointInfo();
                this.oldestLsn = snapshot.getMinLsn();
            } else {
                this.oldestLsn = getLogManager().getNextLSN();
            }
            getTxManager().addTransaction( this, true );
        }
    }

    private void finishTransaction( boolean committed, int commitOption ) {
        // Cached and freed extents are released while recentLsn still holds this transaction's
        // last LSN, which releaseExtent receives.
        freeCachedPages(); // Before write commit records
        if ( pendingIndexLog ) {
            // Index operations always need a synchronous commit
            commitOption = 2;
            pendingIndexLog = false;
        }
        boolean weaklyCommitted;
        // Worked example: with recentLsn 700 and commit option 0, a commit record is written with
        // no flush and the transaction counts as weakly committed; option 1 also flushes when
        // buffered, option 2 flushes, syncs and counts as fully committed.
        if ( this.recentLsn == 0 ) {
            weaklyCommitted = false; // Avoid writing commit records for 'empty' transactions.
        } else {
            long nextLSN = CommitLogRecord.writeCommitRecord( this, committed );
            if ( commitOption == 2 ) {
                getLogManager().flushTo( nextLSN );
                getLogManager().sync();
                weaklyCommitted = false;
            } else {
                if ( commitOption == 1 ) {
                    getLogManager().flushIfBuffered( nextLSN );
                }
                weaklyCommitted = true;
            }
        }
        // On a read-only server the session never registered, so there is nothing to remove from
        // the transaction manager.
        if ( !server.isReadOnly() ) {
            logCommit( weaklyCommitted );
        }
        // Clears the LSN bounds and the transaction id so the session reads as having no open
        // transaction until the next begin.
        setRecentLsn( 0 );
        oldestLsn = 0;
        setOpenPageId( 0 );
        if ( currentDatabase != null ) {
            currentDatabase.releaseUse();
        }
    }

    public void logCommit( boolean weakly ) {
        getTxManager().removeTransaction( this, weakly );
    }

    @Override
    public void doCheckpoint( boolean downgradeLocks, int commitOption ) {
        finishTransaction( true, commitOption );
        commitHooks();
        if ( downgradeLocks && !server.isReadOnly() ) {
            getLockManager().downgradeLocks( this );
        }
        server.transactionCheckpoints++;
        begin();
    }

    @Override
    public void doCommit( boolean commit, int commitOption ) {
        // A pending timeout task is cancelled only in XA mode, and only when one has been set.
        if ( hasPendingWork() && timeoutTask != null ) {
            timeoutTask.cancel( false );
        }
        // The transaction id is read before finishTransaction sets it to 0, because the lock
        // release below needs it.
        final long id = getOpenPageId();
        finishTransaction( commit, commitOption );
        snapshot = null;
        setLastLsn( 0 );
        // Leaves XA mode; closeStore first checks that the session is joined.
        closeStore( false );
        if ( commit ) {
            commitHooks();
        } else {
            rollbackHooks();
        }
        if ( !server.isReadOnly() ) {
            getLockManager().releaseLocks( this, id );
        }
        if ( commit ) {
            server.transactionCommits++;
        } else {
            server.transactionRollbacks++;
        }
    }

    private void freeCachedPages() {
        releaseExtents( freeExtents );
        releaseExtents( modifiedExtents );
    }

    /**
     * Returns each cached extent of a permanent segment and then empties the map, so the same
     * pages are never released twice.
     */
    private void releaseExtents( final Map<AbstractSegment, AbstractSegment.Extent> freePages ) {
        for ( Map.Entry<AbstractSegment, AbstractSegment.Extent> entry : freePages.entrySet() ) {
            final AbstractSegment segment = entry.getKey();

            // Don't do this for temporary segments
            if ( !segment.isTemporary() ) {
                final AbstractSegment.Extent extent = entry.getValue();
                segment.releaseExtent( this, extent.getFirstPage(), extent.getNumPages(), getRecentLsn() );
            }
        }
        freePages.clear();
    }

    /**
     * Loops because LockSupport.park can return without an unpark; only the flag set by
     * unparkThread ends the wait.
     */
    public void park() {
        checkJoined();
        while ( !parked ) {
            LockSupport.park();
        }
    }

    /**
     * Returns the time left, 0 or less on timeout. Example: 200 ms requested and woken after 50 ms
     * returns about 150; with no wake-up it returns a value of 0 or below once the deadline
     * passes.
     */
    public long parkMillis( final long millis ) {
        checkJoined();
        final long deadline = System.currentTimeMillis() + millis;
        long milli = millis;
        while ( !parked && milli > 0 ) {
            LockSupport.parkUntil( deadline );
            milli = deadline - System.currentTimeMillis();
        }
        return milli;
    }

    public void unparkThread() {
        // The flag is set before the unpark, so a thread that has not yet parked sees it and does
        // not block.
        parked = true;
        LockSupport.unpark( getJoinedThread() );
    }

    public void resumeParked() {
        checkJoined();
        // Clears the wake-up flag for the next wait, then turns any unhandled interrupt into an
        // exception.
        parked = false;
        if ( interruptCount.get() > 0 ) {
            throwInterrupted();
        }
    }

    @Override
    public void openConnection( String userName, String password, String databaseName, boolean prechecked ) {
        server.authenticate( userName, password, databaseName, this, prechecked );
    }

    /**
     * Authenticates through JAAS, using the callback handler to obtain the login details, and
     * synchronizes the user and its groups in the database.
     */
    @Override
    public String authenticateUser( String databaseName, CallbackHandler callbackHandler ) {
        final Configuration configuration = server.getJaasConfiguration();
        final String entry = server.getJaasEntry();
        // The subject carries the database name as a principal and this session as a public
        // credential, so login modules can reach both.
        final Subject subject = new Subject();
        final MinetraDatabasePrincipal principal = new MinetraDatabasePrincipal( databaseName );
        subject.getPrincipals().add( principal );
        subject.getPublicCredentials().add( this );
        try {
            final LoginContext context = new LoginContext( entry, subject, callbackHandler, configuration );
            context.login();
        } catch ( LoginException le ) {
            throw new MinetraException( 304, le );
        }

        // The name handler is fetched only after login succeeds; without one, the call fails
        // before any user data is touched.
        final MinetraNameHandlerIf handler = server.getNameHandler();
        if ( handler == null ) {
            throw new MinetraException( 100, "JAAS not enabled on this server" );
        }
        final String userName = handler.getUserName( subject );
        final Set<String> groupNames = handler.getGroupNames( subject );

        final ServerDatabase db = server.getDatabase( databaseName );
        final long databasePage = db.nextPageId();
        // The user and group update runs in the server's own session, not in this one.
        final ServerSession session = server.getServerInfo();
        session.setSessionName( "JAAS login" );
        session.setConnection( databasePage, 0, null );
        boolean deadlock;
        // The whole update is retried after a deadlock; the finally block rolls back any
        // transaction still open, so each retry starts clean.
        do {
            deadlock = false;
            session.begin();
            try {
                final Database dbRef = session.getRootDatabase();
                final UserList userlist = dbRef.getUserList();
                MinetraUserIf user = userlist.getUser( userName );
                if ( user == null ) {
                    user = userlist.addUser( userName, "JAASuser" );
                }
                // Worked example: JAAS groups {a, b} and current groups {b, c}; c is removed, b
                // stays, and a is added, being created first if the database lacks it. A null
                // group set leaves the groups unchanged.
                if ( groupNames != null ) {
                    // Add the JAAS identified names to the user
                    LinkedHashSet<String> desired = new LinkedHashSet<String>( groupNames );
                    // Remove unwanted groups from the user
                    final Iterator<? extends MinetraGroupIf> groups = user.groups();
                    while ( groups.hasNext() ) {
                        final MinetraGroupIf group = groups.next();
                        if ( !desired.remove( group.getName() ) ) {
                            groups.remove();
                        }
                    }
                    if ( !desired.isEmpty() ) {
                        // Add the missing groups to the user
                        final GroupList grouplist = dbRef.getGroupList();
                        for ( String groupName : desired ) {
                            MinetraGroupIf group = grouplist.getGroup( groupName );
                            if ( group == null ) {
                                group = grouplist.addGroup( groupName );
                            }
                            user.addGroup( group );
                        }
                    }
                }
                session.commit();
            } catch ( MinetraDeadlockException xe ) {
                // Retry the transaction
                deadlock = true;
            } finally {
                if ( session.isOpen() ) {
                    session.rollback();
                }
            }
        } while ( deadlock );

        // Logs this session in with an empty password and the prechecked flag set, since JAAS has
        // already checked the credentials.
        server.authenticate( userName, "", databaseName, this, true );
        return userName;
    }

    @Override
    public boolean hasPage( final long id, final int lockType ) {
        // Lock type 0 returns false at once on a read-only server; types 1 and 2 require both the
        // server and the page's segment to be writable; any other value throws.
        switch ( lockType ) {
            case 0: {
                if ( server.isReadOnly() ) {
                    return false;
                }
                break;
            }
            case 1:
                // Fall through
            case 2: {
                server.checkWritable();
                checkWritableForPage( id );
                break;
            }
            default: {
                throw new MinetraException( 100, "Lock mode = " + lockType );
            }
        }

        return getLockManager().lock( this, id, lockType, this.waitOption );
    }

    /**
     * Temporary page ids are not checked, because they belong to no segment that could be
     * read-only.
     */
    private void checkWritableForPage( final long pageid ) {
        if ( !isTemporaryPageId( pageid ) ) {
            final AbstractSegment segment = server.getDataFile( pageid ).getSegment();
            segment.checkWritable();
        }
    }

    public void releaseLocks() {
        getLockManager().releaseLocks( this, getOpenPageId() );
    }

    /**
     * Needs an open transaction. It stamps the record with the transaction id and advances
     * recentLsn to the appended LSN, which the next record stores as its previous LSN.
     */
    public long logRecord( final byte[] record, final int length ) {
        final long transId = getOpenPageId();
        assert ( transId != 0 );
        LogRecordHandler.writeTransactionId( record, transId );
        long lsn = getLogManager().append( record, length );
        setRecentLsn( lsn );
        return lsn;
    }

    private long logPageUpdate( final long pageid, final byte newdata[] ) {
        final byte[] record = this.recordBuffer;
        // Each record points to this transaction's previous record, forming the backward chain
        // that onRollback follows.
        LogRecordHandler.writePrevLSN( record, this.recentLsn );
        LogRecord.writePageId( record, pageid );
        final int length = PageDataRedoRecord.encodeZeroRuns( record, newdata );
        return logRecord( record, length );
    }

    private long logPageDiff( final long pageid, byte[] newdata, byte[] olddata ) {
        final byte[] record = this.recordBuffer;
        LogRecordHandler.writePrevLSN( record, this.recentLsn );
        LogRecord.writePageId( record, pageid );
        final int length = PageUpdateLogRecord.createUpdateRecord( record, newdata, olddata );
        return logRecord( record, length );
    }

    /**
     * Sizes that fit are served from the shared record buffer; larger ones get a new array that is
     * not kept, so the next large request allocates again.
     */
    public byte[] getRecordBuffer( final int size ) {
        if ( size <= this.recordBuffer.length ) {
            return this.recordBuffer;
        }
        return new byte[size];
    }

    @Override
    public void onRollback() {
        // Cached extents are only dropped: the freed pages stay in use because their changes are
        // being undone.
        freeExtents.clear(); // Do not actually free the extents because we're rolling back
        modifiedExtents.clear();
        long undoLSN = this.recentLsn;
        // Walks the transaction's records from newest to oldest through each record's previous
        // LSN, stopping at 0 or at the first record of type 5.
        while ( undoLSN != 0 ) {
            final byte[] record = getLogManager().readLogRecord( undoLSN );
            final long id = LogRecordHandler.readTransactionId( record );
            // Each record on the chain must carry this transaction's id; any other id stops the
            // rollback with an error.
            if ( id != getOpenPageId() ) {
                // Sanity check: the record must belong to this transaction
                throw new MinetraException( 2, "Log record " + Long.toHexString( undoLSN ) + " has transaction id " + id + " expected " + getOpenPageId() );
            }
            if ( LogRecordHandler.readType( record ) == 5 ) {
                break;
            }
            final long prevLSN = LogRecordHandler.readPrevLSN( record );
            try {
                LogRecordHandler.rollbackRecord( this, record, prevLSN );
                undoLSN = prevLSN; // Advance to next log record
            } catch ( Exception e ) {
                throw new MinetraException( 2, e, "Corrupt log record at lsn " + Long.toHexString( undoLSN ) );
            }
        }
    }

    @Override
    public int doPrepare( final Xid xid ) {
        // The xid is stored even when the transaction turns out to be read-only.
        transactionXid = xid;
        freeCachedPages();
        // Per XA, a branch that logged nothing answers XA_RDONLY and writes no prepare record.
        if ( recentLsn == 0 ) {
            return XAResource.XA_RDONLY;
        }
        // The prepare record is flushed before XA_OK is returned, and its LSN is kept as lastLsn.
        final long lsn = XaPrepareLogRecord.logPrepare( this, xid );
        setLastLsn( lsn );
        getLogManager().flushTo( lsn );
        return XAResource.XA_OK;
    }

    @Override
    public void closeStore( final boolean x ) {
        checkJoined();
        xaMode = x;
    }

    @Override
    public boolean hasPendingWork() {
        return xaMode;
    }

    public void setLastLsn( final long lsn ) {
        this.lastLsn = lsn;
    }

    public long getLastLsn() {
        return this.lastLsn;
    }

    public Xid getTransactionXid() {
        return transactionXid;
    }

    public void setTransactionXid( final Xid xid ) {
        transactionXid = xid;
    }

    @Override
    public void setSnapshotTime( final long timeout ) {
        this.timeout = timeout;
    }

    @Override
    public long getSnapshotTime() {
        return timeout;
    }

    public void setTimeoutTask( ScheduledFuture<?> task ) {
        timeoutTask = task;
    }

    public boolean redoRecord( final long lsn, final byte[] record ) {
        // recentLsn is set to the record's LSN before replay, so any work done during redo sees
        // this position; failures are wrapped with the LSN.
        setRecentLsn( lsn );
        try {
            LogRecordHandler.redoRecord( this, record, lsn );
            return LogRecordHandler.checkRecord( this, record, lsn );
        } catch ( Exception e ) {
            throw new MinetraException( 2, e, "Corrupt log record at lsn " + lsn );
        }
    }

    /**
     * Fails before creating anything on a read-only server, on a replica, or without an open
     * transaction; the named create and open calls differ only in the temporary flag.
     */
    private Segment createSegmentInternal( Database database, String id, String path, long maxSize, boolean temporary ) {
        server.checkWritable();
        server.checkNotReplica();
        checkOpen();
        final ServerDatabase db = getServerDatabase( database );
        final AbstractSegment segment = db.createSegment( this, id, path, maxSize, temporary, false );
        return new DetachableSegment( segment, this );
    }

    @Override
    public Segment createNamedSegment( Database database, String id, String path, long maxSize ) {
        return createSegmentInternal( database, id, path, maxSize, false );
    }

    @Override
    public Segment openNamedSegment( Database database, String id, String path, long maxSize ) {
        return createSegmentInternal( database, id, path, maxSize, true );
    }

    public void dumpSession( PrintWriter pw, AbstractSession printSession ) {
        pw.println( "Session " + getSessionName() );
        final RemoteRequestReceiver receiver = getStackTraceReceiver();
        if ( receiver != null ) {
            receiver.printSessionInformation( pw );
        }
        pw.println( "Connected as " + getUserName() + " to " + getCurrentDatabaseName() );
        final Thread joinedThread = getJoinedThread();
        pw.println( joinedThread == null ? "Not joined by a thread" : "Joined by thread " + joinedThread );
        pw.println( "Transaction id = " + getOpenPageId() );
        // Locks are printed only outside read-only mode, because read-only sessions take none.
        final boolean romode = getReadOnlyMode();
        if ( romode ) {
            pw.println( "read only mode (no locks)" );
        } else {
            LockConfig.printLocks( this, pw, printSession, getBufferPool() );
        }
    }

    @Override
    public void copyStateFrom( AbstractSession sourceSession ) {
        // Copy state fields only, the session is not joined.
        final ServerSession source = (ServerSession) sourceSession;

        // XA sessions cannot be cloned; the check runs before any state is copied.
        if ( source.xaMode ) {
            throw new MinetraException( 2, "The clone operation is not allowed for XA transactions" );
        }
        setReadOnlyFlag( source.getReadOnlyMode() );
        waitOption = source.waitOption;
        currentDatabase = source.currentDatabase;
        sessionName = source.sessionName;

        // For an open source the clone takes its own database use count and, on a writable server,
        // shares the source snapshot and lower LSN bound and registers as an active transaction.
        // recentLsn is not copied, so the clone starts with no records of its own.
        if ( source.isOpen() ) {

            if ( currentDatabase != null ) {
                currentDatabase.acquireUse();
            }

            if ( !server.isReadOnly() ) {
                // Share the snapshot of the source session
                snapshot = source.snapshot;
                oldestLsn = source.oldestLsn;
                getTxManager().addTransaction( this, true );
            }
        }
    }

    @Override
    public AdminBase getFederation() {
        // Only allowed when no transaction is open.
        checkNoTransaction();
        return new DatabaseAdministration( this );
    }

    public int getWaitOption() {
        return waitOption;
    }

    public void setWaitOption( final int option ) {
        checkJoined();
        waitOption = option;
    }

    @Override
    public boolean applyReadOnlyMode( final boolean mode ) {
        // A replica always forces read-only mode, whatever mode is asked for.
        return mode || server.isReplica();
    }

    public void terminate() {
        checkNotOpen();
    }

    @Override
    public void onInterrupt() {
        // Interrupts any lock wait first, then counts the interrupt and wakes a parked thread, so
        // resumeParked sees the count and throws.
        getLockManager().interrupt( this );
        this.interruptCount.incrementAndGet();
        unparkThread();
    }

    public MinetraSessionIf.TimeStamp getUpdateTimeStamp() {
        // The timestamp is the next LSN the log will give out; waitForTimeStamp later waits until
        // the server reaches that LSN or the timeout runs out.
        final long lsn = getLogManager().getNextLSN();
        return new TimeStampImpl( lsn );
    }

    public boolean waitForTimeStamp( MinetraSessionIf.TimeStamp timeStamp, long timeout ) {
        final TimeStampImpl ts = (TimeStampImpl) timeStamp;
        final long lsn = ts.longValue();
        return server.waitForLsn( lsn, timeout );
    }

    @Override
    public long createBTree( final Segment segmentRef, final int valuesize, final int options ) {
        checkNotReadOnly();
        final AbstractSegment segment = segmentRef.getSegment();
        return BTree.create( this, segment, valuesize, options );
    }

    @Override
    public AbstractBTree openBTree( final long rootpage ) {
        return new BTree( this, rootpage );
    }

    @Override
    public long[] getSegmentPageIds( final Segment segmentRef ) {
        checkNotReadOnly();
        final AbstractSegment segment = segmentRef.getSegment();
        return BTreeCursor.create( this, segment );
    }

    @Override
    public ValueCursor getPageBuffer( final long rootpage ) {
        return new BTreeCursor( this, rootpage );
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName( String name ) {
        sessionName = name;
    }

    /**
     * Run the database consistency checker in a transaction that is rolled back afterwards.
     */
    @Override
    public void setEventLogging( final boolean objectLevel ) {
        // Flushes the cache and requires that no transaction is active before the checker begins
        // its own transaction.
        server.getCheckpointer().flushCache( server );
        if ( server.getTransactionManager().hasActiveTransactions() ) {
            throw new MinetraException( 2, "Active transaction in cleanliness checker" );
        }
        final DatabaseChecker checker = new DatabaseChecker( this );
        begin();
        try {
            checker.check( objectLevel );
        } finally {
            rollback();
        }
    }

    public IndexSessionManager getIndexCache() {
        // Created on first use; the commit and rollback hooks do nothing when it was never
        // created.
        if ( indexCache == null ) {
            indexCache = new IndexSessionManager( this );
        }
        return indexCache;
    }

    public void rollbackHooks() {
        if ( indexCache == null ) {
            return;
        }
        indexCache.rollbackAll();
    }

    public void commitHooks() {
        if ( indexCache == null ) {
            return;
        }
        indexCache.commitAll();
    }

    /**
     * Returns a handle to the index in the plugin, obtained through the index session
     * of the plugin.
     */
    public MinetraExternalIndexIf getExternalIndex( String pluginFactoryClassname, String pluginName, String indexName ) {
        final MinetraIndexSessionIf extIndexSession = getIndexSession( pluginFactoryClassname, pluginName );
        final MinetraExternalIndexIf index = extIndexSession.getIndex( indexName );
        if ( index == null ) {
            throw new MinetraException( 1902, new String[] { pluginFactoryClassname, pluginName, indexName } );
        }
        return index;
    }

    public MinetraIndexSessionIf getIndexSession( String pluginFactoryClassname, String pluginFederation ) {
        final Set<PluginHandle> configuredIndexPlugins = server.getIndexPlugins();
        // Scans the configured plugins for one matching both the factory class name and the name;
        // an index session is opened through the cache, and no match throws.
        for ( PluginHandle indexPlugin : configuredIndexPlugins ) {
            final MinetraIndexPluginConfigurationIf configuration = indexPlugin.getConfiguration();
            if ( pluginFactoryClassname.equals( configuration.getFactoryClassname() ) && pluginFederation.equals( configuration.getName() ) ) {
                final MinetraIndexPluginIf plugin = indexPlugin.getPlugin();
                return getIndexCache().openSession( plugin );
            }
        }
        // Otherwise: no called plugin found
        throw new MinetraException( 1900, new String[] { pluginFactoryClassname, pluginFederation } );
    }

    public MinetraReadonlyTransactionIf getReadonlyTransaction() {
        // Outside read-only mode there is no snapshot to expose, so null is returned.
        if ( getReadOnlyMode() ) {
            return new ReadOnlyTransactionSet( snapshot );
        } else {
            return null;
        }
    }

    /**
     * Creates an external index in the plugin and logs its creation.
     */
    @Override
    public String getIndexName( MinetraExternalIndexOptionsIf options ) {
        final MinetraIndexPluginConfigurationIf pluginConfiguration = options.getPluginConfiguration();
        String pluginFactoryClassname = pluginConfiguration.getFactoryClassname();
        String pluginName = pluginConfiguration.getName();
        final MinetraIndexSessionIf indexSession = getIndexSession( pluginFactoryClassname, pluginName );
        String indexName;
        // The plugin gets the LSN from startIndexLog, and the options record is logged after the
        // index exists; the finally block ends the index log even when creation fails.
        long lsn = startIndexLog();
        try {
            final MinetraExternalIndexIf index = indexSession.createIndex( lsn, options );
            indexName = index.getName();

            ExternalIndexOptionsRecord.write( this, pluginFactoryClassname, pluginName, indexName, options );
        } finally {
            endIndexLog();
        }
        return indexName;
    }

    /**
     * Helper method during redo of index creation.
     */
    public void redoCreateIndex( final long lsn, String pluginFactoryClassname, final String pluginName, String indexName, MinetraExternalIndexOptionsIf options ) {
        final MinetraIndexSessionIf indexSession = getIndexSession( pluginFactoryClassname, pluginName );
        indexSession.redoCreateIndex( lsn, options, indexName );
    }

    /**
     * Physically drop the index. Does not throw in case the index does not exist.
     */
    @Override
    public void dropExternalIndex( String pluginFactoryClassname, String pluginName, String indexName ) {
        final MinetraIndexSessionIf extIndexSession = getIndexSession( pluginFactoryClassname, pluginName );
        final MinetraExternalIndexIf index = extIndexSession.getIndex( indexName );
        // A missing index is ignored, so nothing is logged and no index log is started.
        if ( index != null ) {
            long lsn = startIndexLog();
            try {
                index.deleteIndex( lsn );
                IndexDeleteRecord.write( this, pluginFactoryClassname, pluginName, indexName, false );
            } finally {
                endIndexLog();
            }
        }
    }

    @Override
    public boolean hasIndex( String pluginFactoryClassname, String pluginName, String indexName ) {
        final MinetraExternalIndexIf index = getExternalIndex( pluginFactoryClassname, pluginName, indexName );
        return index.canRemoveByValue();
    }

    /**
     * Adds an entry to the index and logs it.
     */
    @Override
    public void addIndexPosting( String pluginFactoryClassname, String pluginName, String indexName, CompositePostingNode tree, long postingValue ) {
        MinetraExternalIndexIf index = getExternalIndex( pluginFactoryClassname, pluginName, indexName );
        // The plugin entry is added first and then logged in this transaction; endIndexLog runs
        // even when either step throws.
        long lsn = startIndexLog();
        try {
            index.addEntry( lsn, tree, postingValue );
            ExternalIndexEntryRecord.writeRecord( this, pluginFactoryClassname, pluginName, indexName, tree, postingValue, true );
        } finally {
            endIndexLog();
        }
    }

    @Override
    public long getIndexEntryCount( String pluginFactoryClassname, String pluginName, String indexName ) {
        return getExternalIndex( pluginFactoryClassname, pluginName, indexName ).getNumberOfKeys();
    }

    @Override
    public long getIndexSize( String pluginFactoryClassname, String pluginName, String indexName ) {
        return getExternalIndex( pluginFactoryClassname, pluginName, indexName ).getNumberOfValues();
    }

    @Override
    public void optimizeIndex( String pluginFactoryClassname, String pluginName, String indexName ) {
        MinetraExternalIndexIf index = getExternalIndex( pluginFactoryClassname, pluginName, indexName );
        long lsn = startIndexLog();
        try {
            // Removes all entries from the index and logs the delete record with its last flag set
            // to true.
            index.deleteAllEntries( lsn );
            IndexDeleteRecord.write( this, pluginFactoryClassname, pluginName, indexName, true );
        } finally {
            endIndexLog();
        }
    }

    @Override
    public IndexResult queryIndex( String pluginFactoryClassname, String pluginName, String indexName, List<?> keys, boolean needScore ) {
        MinetraExternalIndexIf index = getExternalIndex( pluginFactoryClassname, pluginName, indexName );
        // The anonymous query reads the method's parameters directly; a null plugin result gives
        // null instead of a cursor.
        MinetraIndexQueryResultIf res = index.query( new MinetraIndexQueryIf() {
            public List<?> getKeys() {
                return keys;
            }

            public boolean needScore() {
                return needScore;
            }
        } );
        if ( res == null ) {
            return null;
        }
        return new IndexQueryResultCursor( res );
    }

    @Override
    public long getIndexVersion( String pluginFactoryClassname, String pluginName, String indexName ) {
        return getExternalIndex( pluginFactoryClassname, pluginName, indexName ).getStorageSize();
    }

    /**
     * Remove the specified entry from the index.
     */
    @Override
    public void removeIndexPosting( String pluginFactoryClassname, String pluginName, String indexName, CompositePostingNode removableNode, long postingValue ) {
        final MinetraExternalIndexIf index = getExternalIndex( pluginFactoryClassname, pluginName, indexName );
        // Mirrors addIndexPosting, except that the entry record is written with its last flag set
        // to false.
        final long lsn = startIndexLog();
        try {
            index.removeEntry( lsn, removableNode, postingValue );
            ExternalIndexEntryRecord.writeRecord( this, pluginFactoryClassname, pluginName, indexName, removableNode, postingValue, false );
        } finally {
            endIndexLog();
        }
    }

    public void backupExternalIndex( String pluginFactoryClassname, String pluginName, String indexName, WritableByteChannel channel ) {
        getExternalIndex( pluginFactoryClassname, pluginName, indexName ).backupIndex( channel );
    }

    public long getIndexLsn() {
        return indexLsn;
    }

    /**
     * Forces a synced commit for this transaction, publishes the next LSN as indexLsn, and
     * registers the session with the log manager until endIndexLog runs.
     */
    private long startIndexLog() {
        pendingIndexLog = true;
        final LogFiles logManager = getLogManager();
        final long nextLSN = logManager.getNextLSN();
        indexLsn = nextLSN;
        logManager.addSession( this );
        return nextLSN;
    }

    /**
     * Always paired with startIndexLog in a finally block; it deregisters the session and sets
     * indexLsn back to 0.
     */
    private void endIndexLog() {
        final LogFiles logManager = getLogManager();
        logManager.removeSession( this );
        indexLsn = 0;
    }

    @Override
    public Set<MinetraIndexPluginConfigurationIf> getPluginConfigurations() {
        return new PluginConfigurationSet( server );
    }

    @Override
    public Iterator<List<?>> getIndexKeys( String pluginFactoryClassName, String pluginName, String nameOnPlugin,
            List<?> startKeys, List<?> endKeys, EnumSet<MinetraExternalIndexIf.GetKeysOptions> options ) {
        return getExternalIndex( pluginFactoryClassName, pluginName, nameOnPlugin ).getKeysInRange(
                startKeys, endKeys, options );
    }

    @Override
    public void dumpToChannel( final Library library, final WritableByteChannel out ) {
        // Collects the database name, segment ids and external indexes from the library and passes
        // them to the server backup with this session.
        final String database = library.getDatabase().getName();
        final Collection<String> segmentIdSet = library.getAllSegmentIds();
        final Collection<AbstractIndex> externalIndexSet = library.getExternalIndexes();
        server.backupDatabase( out, database, this, segmentIdSet, externalIndexSet );
    }

    @Override
    public void setIndexState( String pluginFactoryClassname, String pluginName, String indexName, MinetraSegmentIf.SegmentState state ) {
        getExternalIndex( pluginFactoryClassname, pluginName, indexName ).setSegmentState( state );
    }

    @Override
    public MinetraExternalIndexIf.OrderedBy getIndexOrder( String pluginFactoryClassname, String pluginName, String indexName ) {
        return getExternalIndex( pluginFactoryClassname, pluginName, indexName ).getOrdering();
    }
}
