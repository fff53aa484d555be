/*
 * Holds the per-thread state of a database session: which thread may use it, its connection
 * identity, its page-operation depth and a per-session cache of Page objects. It supplies the
 * fixed lifecycle that concrete sessions fill in through abstract hooks. Public entry points run a
 * chain of check methods first and then delegate: begin calls onBegin, commit runs prepareCommit
 * then doCommit, and rollback invalidates and empties the page cache before onRollback and
 * doCommit(false, 0). Pages are looked up or created through getPage and createPage, which share a
 * weakly referenced hash table, while dirty buffer frames queue in pendingPages until
 * flushPendingPages. A transaction counts as open while openPageId is nonzero, and most state
 * changes require the caller to be the joined thread.
 */
package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.plugin.interfaces.CompositePostingNode;
import com.minetra.plugin.interfaces.MinetraExternalIndexIf;
import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.util.interfaces.IterableIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;
import javax.transaction.xa.Xid;

public abstract class AbstractSession implements MinetraSessionIf {
  /**
   * Starts as the thread that constructed the session, so the creator is joined without calling
   * join; null means no thread holds the session.
   */
  private Thread joinedThread = Thread.currentThread();
  /**
   * Bucket array of the page cache; its length starts at 16 and only doubles, so it stays a power
   * of two and id & (length - 1) is always a valid bucket index.
   */
  private CacheEntry[] pageCache = new CacheEntry[16];
  /**
   * Counts chained entries, including those whose Page was already collected but not yet purged
   * from collectedQueue.
   */
  private int pageCacheCount;
  /**
   * Receives cache entries whose Page was garbage collected; purgeCollectedEntries drains it to
   * unlink them.
   */
  private final ReferenceQueue<Page> collectedQueue = new ReferenceQueue<>();
  /**
   * Nesting depth of page operations; any nonzero value makes isRollbackOnly true and blocks
   * checkpoint and commit.
   */
  private int updateDepth;
  private boolean readOnly;
  /**
   * Zero means no transaction is open; isOpen reads only this value.
   */
  private long openPageId;
  private boolean interrupted;
  /**
   * Buffer frames registered through registerPage and not yet flushed; temporary pages are never
   * added.
   */
  private final BufferFrameList pendingPages = new BufferFrameList();
  private boolean connected;
  private long dbPage;
  private int userId;
  private int[] groupIds;
  private String userName;
  private String currentDatabaseName;
  /**
   * Source of temporary page ids, reset to zero by begin.
   */
  private int tempPageCounter;
  private ClassLoader userClassLoader;
  public Object[] userData;
  /**
   * Maintained by incrementJoinCount and decrementJoinCount; reaching zero releases the joined
   * thread.
   */
  private int joinCount;
  private RemoteRequestReceiver stackTraceReceiver;

  /**
   * Returns the session to a disconnected default state. A pending interrupt is handled first, so
   * its rollback-only marking and abortSessionState run before rollback. disconnect and
   * setReadOnlyMode both throw while the session is open, so they come after rollback.
   */
  public final void resetSession() {
    if (this.interrupted) {
      this.cleanupAfterInterrupt();
    }

    this.rollback();
    this.disconnect();
    this.setReadOnlyMode(false);
    this.setUserClassLoader(null);
    this.setWaitOption(-1);
    this.setSessionName(null);
    this.releaseResources();
  }

  public abstract void releaseResources();

  /**
   * Clears the interrupt flag and, only when a transaction is open, marks it rollback-only; it
   * does not roll back by itself, and setRollbackOnly there also requires the caller to be the
   * joined thread.
   */
  public final void clearInterruptAndRollback() {
    this.interrupted = false;
    if (this.isOpen()) {
      this.setRollbackOnly();
    }

  }

  public abstract void abortSessionState();

  /**
   * Always throws, after clearing the interrupt flag, marking an open transaction rollback-only
   * and calling abortSessionState.
   */
  public final void throwInterrupted() {
    this.cleanupAfterInterrupt();
    throw new MinetraInterruptedException();
  }

  private void cleanupAfterInterrupt() {
    this.clearInterruptAndRollback();
    this.abortSessionState();
  }

  /**
   * Throws only when interrupt() has set the flag since the last clear; the flag is reset before
   * the exception leaves.
   */
  public final void checkInterrupted() {
    if (this.interrupted) {
      this.throwInterrupted();
    }

  }

  /**
   * A session is terminated once getStorage returns null.
   */
  public final void checkNotTerminated() {
    if (this.isTerminated()) {
      throw new MinetraException(8007);
    }
  }

  /**
   * Only the joined thread passes; while joinedThread is null, every caller fails.
   */
  public final void checkJoined() {
    if (!this.isJoined()) {
      throw new MinetraException(407);
    }
  }

  public final void checkOpen() {
    if (!this.isOpen()) {
      throw new MinetraException(400);
    }
  }

  public final void checkNotOpen() {
    if (this.isOpen()) {
      throw new MinetraException(408);
    }
  }

  private void checkConnected() {
    if (!this.isConnected()) {
      throw new MinetraException(302);
    }
  }

  /**
   * Despite the name, checks only that the session is connected and has no database page (dbPage
   * zero).
   */
  public final void checkNoTransaction() {
    this.checkConnected();
    if (this.dbPage != 0L) {
      throw new MinetraException(102);
    }
  }

  /**
   * Passes only for a connected session with userId zero.
   */
  public final void checkNoUserId() {
    this.checkConnected();
    if (this.userId != 0) {
      throw new MinetraException(102);
    }
  }

  /**
   * Passes only for a connected session with a nonzero dbPage.
   */
  public final void checkDatabaseOpen() {
    this.checkConnected();
    if (this.dbPage == 0L) {
      throw new MinetraException(102);
    }
  }

  /**
   * Passes only when connected, userId is zero and dbPage is nonzero, that is when both
   * checkNoUserId and checkDatabaseOpen would pass.
   */
  public final void checkUserSession() {
    this.checkConnected();
    if (this.userId != 0 || this.dbPage == 0L) {
      throw new MinetraException(102);
    }
  }

  public final void checkNotReadOnly() {
    if (this.getReadOnlyMode()) {
      throw new MinetraException(8005);
    }
  }

  public abstract AbstractFederation getStorage();

  public final int getPageSize() {
    return this.getStorage().getPageSize();
  }

  public final BufferPool getBufferPool() {
    return this.getStorage().getBufferPool();
  }

  /**
   * Cache entry that chains within one bucket and holds its Page weakly, so the cache alone does
   * not keep a page alive; hash keeps the low 32 bits of the page id so the entry can be
   * rebucketed or unlinked after its Page is gone.
   */
  private static final class CacheEntry extends WeakReference<Page> {
    public CacheEntry next;
    public final int hash;

    public CacheEntry(Page page, ReferenceQueue<Page> queue, CacheEntry next, int hash) {
      super(page, queue);
      this.next = next;
      this.hash = hash;
    }

    /**
     * Invalidates the Page if it is still reachable, then clears the reference; clearing this way
     * does not enqueue the entry, so the callers unlink it themselves.
     */
    public void invalidate() {
      Page page = this.get();
      if (page != null) {
        page.invalidate();
      }

      this.clear();
    }
  }

  /**
   * Walks one bucket chain, skipping collected entries and entries of other ids that share the
   * bucket; returns null on a miss. Example with 16 buckets: id 0x100000013 casts to int 19 and
   * lands in bucket 19 & 15 = 3.
   */
  private Page findCachedPage(long id) {
    for(CacheEntry entry = this.pageCache[(int)id & this.pageCache.length - 1]; entry != null; entry = entry.next) {
      Page page = entry.get();
      if (page != null && page.getPageId() == id) {
        return page;
      }
    }

    return null;
  }

  /**
   * Purges collected entries first so their count drops before the size check; once the count
   * reaches the table length the table doubles. The new entry goes at the head of its chain.
   */
  private void addToCache(long id, Page page) {
    this.purgeCollectedEntries();
    if (this.pageCacheCount >= this.pageCache.length) {
      this.resizeCache();
    }

    int fullHash = (int)id;
    int hash = fullHash & this.pageCache.length - 1;
    CacheEntry entry = new CacheEntry(page, this.collectedQueue, this.pageCache[hash], fullHash);
    this.pageCache[hash] = entry;
    ++this.pageCacheCount;
  }

  /**
   * Unlinks each entry the collector has enqueued, recomputing its bucket from the stored hash
   * against the current length; an entry no longer found in its chain is passed over without
   * changing the count.
   */
  private void purgeCollectedEntries() {
    Reference<? extends Page> ref;
    while((ref = this.collectedQueue.poll()) != null) {
      CacheEntry collected = (CacheEntry)ref;
      int hash = collected.hash & this.pageCache.length - 1;
      CacheEntry prev = null;

      for(CacheEntry current = this.pageCache[hash];
          current != null;
          current = current.next) {
        CacheEntry next = current.next;
        if (current == collected) {
          if (prev == null) {
            this.pageCache[hash] = next;
          } else {
            prev.next = next;
          }

          --this.pageCacheCount;
          break;
        }

        prev = current;
      }
    }

  }

  /**
   * Doubles the table and relinks every entry, live or collected, by its stored hash, leaving the
   * count unchanged. Example: hash 19 moves from bucket 3 of 16 to bucket 19 of 32.
   */
  private void resizeCache() {
    int newLength = this.pageCache.length * 2;
    CacheEntry[] newCache = new CacheEntry[newLength];

    for(int i = 0; i < this.pageCache.length; ++i) {
      CacheEntry next;
      for(CacheEntry entry = this.pageCache[i];
          entry != null;
          entry = next) {
        next = entry.next;
        int hash = entry.hash & newLength - 1;
        entry.next = newCache[hash];
        newCache[hash] = entry;
      }
    }

    this.pageCache = newCache;
  }

  /**
   * Invalidates and unlinks the first live entry for the id; collected entries in the chain are
   * left for purgeCollectedEntries, and a miss does nothing.
   */
  private void removeFromCache(long id) {
    int fullHash = (int)id;
    int hash = fullHash & this.pageCache.length - 1;
    CacheEntry prev = null;

    CacheEntry next;
    for(CacheEntry entry = this.pageCache[hash];
        entry != null;
        entry = next) {
      next = entry.next;
      Page page = entry.get();
      if (page != null && page.getPageId() == id) {
        entry.invalidate();
        if (prev == null) {
          this.pageCache[hash] = next;
        } else {
          prev.next = next;
        }

        --this.pageCacheCount;
        return;
      }

      prev = entry;
    }

  }

  /**
   * Invalidates every cached Page and empties all buckets, then drains collectedQueue, since any
   * queued entries belonged to chains that no longer exist.
   */
  private void clearCache() {
    for(int i = 0; i < this.pageCache.length; ++i) {
      for(CacheEntry entry = this.pageCache[i];
          entry != null;
          entry = entry.next) {
        entry.invalidate();
      }

      this.pageCache[i] = null;
    }

    this.pageCacheCount = 0;

    while(this.collectedQueue.poll() != null) {
    }

  }

  // Temporary pages live in the reserved file number 1048575.
  public static final boolean isTemporaryPageId(long pageId) {
    return AbstractFederation.getFileNumber(pageId) == 1048575;
  }

  /**
   * Returns the cached Page for the id, or creates and caches a new one, so callers share one Page
   * object per id while it stays reachable. Id zero is rejected by an assertion.
   */
  public final Page getPage(long id) {
    assert id != 0L;

    Page page = this.findCachedPage(id);
    if (page == null) {
      page = new Page(this, id);
      this.addToCache(id, page);
    }

    return page;
  }

  /**
   * Flushes pending page changes before asking the buffer pool for a fresh frame. It then replaces
   * any cached Page for the id, invalidating the old object, so later getPage calls return this
   * one.
   */
  public final Page createPage(long id) {
    this.flushPendingPages();
    Page page = new Page(this, id);
    BufferFrame pageImpl = this.getBufferPool().createPageImpl(id, page);
    page.setImpl(pageImpl);
    this.removeFromCache(id);
    this.addToCache(id, page);
    return page;
  }

  /**
   * Temporary ids are offsets from the start of the reserved temporary file; the counter restarts
   * at zero on each begin, so ids repeat across transactions.
   */
  private long nextTempPageId() {
    long tempPage = (long)(this.tempPageCounter++);
    return PageIds.fileStart(1048575) + tempPage;
  }

  public abstract long allocatePageId(long ownerId, boolean temporaryPage);

  // An exception before endPageOperation leaves the session rollback-only.
  public final Page newPage(long ownerId, int pageType) {
    // Page type 1 marks a temporary page, which is exempt from the read-only check.
    boolean temporaryPage = pageType == 1;
    if (!temporaryPage) {
      this.checkNotReadOnly();
    }

    this.beginPageOperation();
    // A page owned by a temporary page takes its id from the temporary counter; otherwise the
    // subclass allocates one.
    long pageId = isTemporaryPageId(ownerId) ? this.nextTempPageId() : this.allocatePageId(ownerId, temporaryPage);
    Page page = this.createPage(pageId);
    page.setOwnerId(ownerId);
    page.setPageType(pageType);
    this.endPageOperation();
    return page;
  }

  public abstract long allocateSegmentPageId(Segment segment, boolean temporaryPage);

  /**
   * Works like newPage, but the id comes from the segment and the new page records its own id as
   * owner. A temporary segment accepts only page type 1; any other type is rejected with the
   * segment id.
   */
  public final Page newSegmentPage(Segment segment, int pageType) {
    boolean temporaryPage = pageType == 1;
    if (!temporaryPage) {
      this.checkNotReadOnly();
      if (segment.isTemporary()) {
        throw new MinetraException(7009, segment.getId());
      }
    }

    this.beginPageOperation();
    long pageId = segment.isTemporary() ? this.nextTempPageId() : this.allocateSegmentPageId(segment, temporaryPage);
    Page page = this.createPage(pageId);
    page.setOwnerId(page.getPageId());
    page.setPageType(pageType);
    this.endPageOperation();
    return page;
  }

  public abstract void freePage(long id);

  /**
   * In read-only mode nothing happens, not even page.release(). Temporary pages are released but
   * never passed to freePage.
   */
  public final void releasePage(Page page) {
    if (this.getReadOnlyMode()) {
      return;
    }

    page.release();
    long id = page.getPageId();
    if (isTemporaryPageId(id)) {
      return;
    }

    this.freePage(id);
  }

  /**
   * Works like releasePage but by id: the page is released only if it is in the cache, while
   * freePage runs either way for non-temporary ids.
   */
  public final void releasePageById(long id) {
    if (this.getReadOnlyMode()) {
      return;
    }

    Page page = this.findCachedPage(id);
    if (page != null) {
      page.release();
    }

    if (isTemporaryPageId(id)) {
      return;
    }

    this.freePage(id);
  }

  public abstract BufferFrame readPageImpl(long id, int mode);

  public abstract boolean hasPage(long id, int mode);

  public abstract void writePage(BufferFrame pageImpl, boolean flag);

  public abstract Segment getSegmentRef(long id);

  public abstract Segment createSegment(Database database, String name, boolean flag);

  public abstract FileBase getSegmentInfo(long id);

  public abstract IterableIterator<? extends Segment> listSegments(Database database);

  public abstract String getDatabaseName(Database database);

  public abstract void setDatabaseName(Database database, String name);

  /**
   * Must be called with the buffer pool locked, for a frame not yet queued. Temporary pages stay
   * out of the pending list, so flushPendingPages never handles them.
   */
  public final void registerPage(BufferFrame pageImpl) {
    assert this.getBufferPool().isLocked();

    assert !pageImpl.isQueued();

    if (!isTemporaryPageId(pageImpl.getPageId())) {
      this.pendingPages.append(pageImpl);
    }

  }

  /**
   * Counterpart of registerPage; the frame must currently be queued.
   */
  public final void unregisterPage(BufferFrame pageImpl) {
    assert this.getBufferPool().isLocked();

    assert pageImpl.isQueued();

    this.pendingPages.remove(pageImpl);
  }

  /**
   * Repeats on the list head, so each flushChanges call must take its frame off pendingPages, as
   * unregisterPage does, or this loop does not end.
   */
  public final void flushPendingPages() {
    BufferFrame pageImpl;
    while((pageImpl = this.pendingPages.getHead()) != null) {
      Page page = pageImpl.getPage();
      assert page.getSession() == this;

      page.flushChanges();
    }

  }

  public final long getOpenPageId() {
    return this.openPageId;
  }

  public final void setOpenPageId(long id) {
    this.openPageId = id;
  }

  /**
   * Calls must pair with endPageOperation; a nonzero depth at checkpoint or commit raises an
   * error.
   */
  public final void beginPageOperation() {
    ++this.updateDepth;
  }

  public final void endPageOperation() {
    --this.updateDepth;
  }

  public final boolean isRollbackOnly() {
    return this.updateDepth != 0;
  }

  /**
   * Sets the depth to Integer.MAX_VALUE so later balanced begin/end pairs cannot bring it back to
   * zero: a begin wraps it to Integer.MIN_VALUE and the matching end restores MAX_VALUE. Only
   * begin and rollback reset it.
   */
  public final void setRollbackOnly() {
    this.checkJoined();
    this.checkOpen();
    this.updateDepth = Integer.MAX_VALUE;
  }

  public abstract void onBegin();

  /**
   * The checks run in a fixed order, so a terminated session reports that before any thread or
   * state error. The temporary counter and depth are reset only after onBegin returns.
   */
  public final void begin() {
    this.checkNotTerminated();
    this.getStorage().checkRunning();
    this.checkJoined();
    this.checkInterrupted();
    this.checkNotOpen();
    this.checkConnected();
    this.onBegin();
    this.tempPageCounter = 0;
    this.updateDepth = 0;
  }

  /**
   * Temporary pages are fully unlocked, while other cached pages keep a downgraded lock. The
   * pending list must already be empty at this point.
   */
  private void downgradePages() {
    for(int i = 0; i < this.pageCache.length; ++i) {
      for(CacheEntry entry = this.pageCache[i];
          entry != null;
          entry = entry.next) {
        Page page = entry.get();
        if (page != null) {
          if (isTemporaryPageId(page.getPageId())) {
            page.unlock();
          } else {
            page.downgradeLock();
          }
        }
      }
    }

    assert this.pendingPages.isEmpty();

  }

  public abstract void doCheckpoint(boolean downgradeLocks, int commitOption);

  public final void checkpoint() {
    this.checkpoint(false);
  }

  public final void checkpoint(boolean downgradeLocks) {
    this.checkpoint(downgradeLocks, 2);
  }

  /**
   * In read-only mode it returns after the join, interrupt and open checks, without touching locks
   * or pages. An unbalanced page-operation depth stops the checkpoint before any lock is
   * downgraded.
   */
  public final void checkpoint(boolean downgradeLocks, int commitOption) {
    this.checkJoined();
    this.checkInterrupted();
    this.checkOpen();
    if (this.readOnly) {
      return;
    }

    if (this.updateDepth != 0) {
      throw new MinetraException(8008);
    }

    SessionLocal.downgradeLocksAll(this, downgradeLocks);
    this.downgradePages();
    this.doCheckpoint(downgradeLocks, commitOption);
  }

  public abstract void doCommit(boolean commit, int commitOption);

  /**
   * Shared by commit and prepare. After the same checks as checkpoint, the session-local state is
   * closed, pages are downgraded and the cache is emptied, all before the subclass commits or
   * prepares.
   */
  private void prepareCommit() {
    this.checkJoined();
    this.checkInterrupted();
    this.checkOpen();
    if (this.updateDepth != 0) {
      throw new MinetraException(8008);
    }

    SessionLocal.closeSession(this);
    this.downgradePages();
    this.clearCache();
  }

  public final void commit() {
    this.commit(2);
  }

  /**
   * A read-only session is rolled back instead of committed. Server sessions detach segments only
   * after doCommit returns.
   */
  public final void commit(int commitOption) {
    if (this.readOnly) {
      this.rollback();
    } else {
      this.prepareCommit();
      this.doCommit(true, commitOption);
      if (this instanceof ServerSession) {
        SegmentDetachManager.getInstance().detachSegments(this);
      }
    }
  }

  /**
   * Despite the name, invalidates every reachable cached Page; rollback then empties the cache.
   */
  private void unlockPages() {
    for(int i = 0; i < this.pageCache.length; ++i) {
      for(CacheEntry entry = this.pageCache[i];
          entry != null;
          entry = entry.next) {
        Page page = entry.get();
        if (page != null) {
          page.invalidate();
        }
      }
    }

    assert this.pendingPages.isEmpty();

  }

  /**
   * A session with no open transaction returns quietly, but a non-joined thread still gets the
   * join error. The cache is invalidated and emptied before onRollback and doCommit(false, 0). The
   * depth is reset last, so it keeps its value if an earlier step throws.
   */
  public final void rollback() {
    this.checkJoined();
    if (!this.isOpen()) {
      return;
    }

    SessionLocal.flushSession(this);
    this.unlockPages();
    this.clearCache();
    this.onRollback();
    if (this instanceof ServerSession) {
      SegmentDetachManager.getInstance().detachSegments(this);
    }

    this.doCommit(false, 0);
    this.updateDepth = 0;
  }

  public final boolean isOpen() {
    return this.getOpenPageId() != 0L;
  }

  public final boolean isJoined() {
    return Thread.currentThread() == this.joinedThread;
  }

  public Thread getJoinedThread() {
    return this.joinedThread;
  }

  /**
   * Takes the session for the calling thread if no live thread holds it, including when the
   * previous holder has died. A re-join by the holder does nothing, and any other caller fails at
   * once.
   */
  public final synchronized void join() {
    this.checkNotTerminated();
    this.getStorage().checkRunning();
    if (this.joinedThread != null && this.joinedThread.isAlive()) {
      if (this.joinedThread == Thread.currentThread()) {
        return;
      }

      throw new MinetraException(409);
    } else {
      this.joinedThread = Thread.currentThread();
    }
  }

  /**
   * Blocking variant of join. Each loop pass starts a helper thread that waits for the current
   * holder to die and then notifies, while leave() notifies on a voluntary release. The loop
   * re-checks because either event can wake it. The helper is interrupted once this thread wakes,
   * so it stops waiting. An interrupt during the wait is remembered and re-raised on the calling
   * thread after it has joined.
   */
  public final synchronized void waitedJoin() {
    this.checkNotTerminated();
    this.getStorage().checkRunning();
    Thread current = Thread.currentThread();
    if (this.joinedThread == current) {
      return;
    } else {
      boolean wasInterrupted = false;

      while(this.joinedThread != null && this.joinedThread.isAlive()) {
        final Thread oldJoinedThread = this.joinedThread;
        // Wakes this session up once the previously joined thread has died.
        Thread deathNotifier = new Thread() {
          @Override
          public void run() {
            try {
              oldJoinedThread.join();
              synchronized(AbstractSession.this) {
                AbstractSession.this.notify();
              }
            } catch (InterruptedException ie) {
            }

          }
        };
        deathNotifier.start();

        try {
          this.wait();
        } catch (InterruptedException ie) {
          wasInterrupted = true;
        } finally {
          deathNotifier.interrupt();
        }
      }

      if (wasInterrupted) {
        current.interrupt();
      }

      this.joinedThread = current;
    }
  }

  /**
   * Only the joined thread may leave; notify wakes one thread blocked in waitedJoin.
   */
  public final synchronized void leave() {
    this.checkJoined();
    this.joinedThread = null;
    this.notify();
  }

  public final boolean isConnected() {
    return this.connected;
  }

  /**
   * Stores the connection identity and marks the session connected, with no checks of its own.
   */
  public final void setConnection(long dbPage, int uid, int[] gid) {
    this.dbPage = dbPage;
    this.userId = uid;
    this.groupIds = gid;
    this.connected = true;
  }

  public abstract void openConnection(String userName, String password, String databaseName, boolean prechecked);

  /**
   * The name fields are stored only after openConnection returns, so a failed connect leaves them
   * unchanged.
   */
  public void doConnect(String userName, String password, String databaseName, boolean prechecked) {
    this.openConnection(userName, password, databaseName, prechecked);
    this.userName = userName;
    this.currentDatabaseName = databaseName;
  }

  /**
   * A second connect is rejected; databaseName may be null here, unlike userName and password.
   */
  public final void connect(String userName, String password, String databaseName) {
    this.checkNotTerminated();
    this.checkJoined();
    if (this.isConnected()) {
      throw new MinetraException(312);
    } else {
      Assert.paramNotNull(userName, "userName");
      Assert.paramNotNull(password, "password");
      this.doConnect(userName, password, databaseName, false);
    }
  }

  public abstract String authenticateUser(String databaseName, CallbackHandler callbackHandler);

  /**
   * Records the name returned by authenticateUser rather than a caller-supplied one; unlike the
   * password overload, this path does not go through doConnect.
   */
  public final void connect(String databaseName, CallbackHandler callbackHandler) {
    this.checkNotTerminated();
    this.checkJoined();
    if (this.isConnected()) {
      throw new MinetraException(312);
    } else {
      Assert.paramNotNull(databaseName, "databaseName");
      String authenticatedUser = this.authenticateUser(databaseName, callbackHandler);
      this.userName = authenticatedUser;
      this.currentDatabaseName = databaseName;
    }
  }

  /**
   * Allowed only with no open transaction; clears every connection field, so later checks that
   * call checkConnected fail.
   */
  public final void disconnect() {
    this.checkJoined();
    this.checkNotOpen();
    this.connected = false;
    this.dbPage = 0L;
    this.userId = 0;
    this.groupIds = null;
    this.userName = null;
    this.currentDatabaseName = null;
  }

  public final long getDbPage() {
    return this.dbPage;
  }

  public final int getUserId() {
    return this.userId;
  }

  public final int[] getGroupIds() {
    return this.groupIds;
  }

  /**
   * Builds a new Database over the cached Page for the given id on each call.
   */
  public final Database getDatabaseAt(long dbPage) {
    Page page = this.getPage(dbPage);
    return new Database(page, 0);
  }

  /**
   * Returns null when no database page is set, as before connect or after disconnect.
   */
  public final Database getRootDatabase() {
    if (this.dbPage == 0L) {
      return null;
    } else {
      return this.getDatabaseAt(this.dbPage);
    }
  }

  public final String getUserName() {
    return this.userName;
  }

  public final String getCurrentDatabaseName() {
    return this.currentDatabaseName;
  }

  public abstract void onRollback();

  public final synchronized void incrementJoinCount() {
    ++this.joinCount;
  }

  /**
   * When the count drops to zero the joined thread is released, but unlike leave() no waiting
   * thread is notified.
   */
  public final synchronized void decrementJoinCount() {
    --this.joinCount;
    if (this.joinCount == 0) {
      this.joinedThread = null;
    }

  }

  public abstract int doPrepare(Xid xid);

  /**
   * A read-only session returns 3 without the commit checks or doPrepare; otherwise the same
   * preparation as commit runs first.
   */
  public final int prepare(Xid xid) {
    if (this.readOnly) {
      return 3;
    } else {
      this.prepareCommit();
      return this.doPrepare(xid);
    }
  }

  public abstract void closeStore(boolean flag);

  public abstract boolean hasPendingWork();

  public abstract void setSnapshotTime(long time);

  public abstract long getSnapshotTime();

  public abstract Segment createNamedSegment(Database database, String name, String path, long size);

  public abstract Segment openNamedSegment(Database database, String name, String path, long size);

  /**
   * The clone comes from the storage and takes this session's connection identity, the state
   * copied by copyStateFrom and the explicit class loader, but it has its own page cache.
   */
  public final AbstractSession cloneSession() {
    this.checkNotTerminated();
    this.checkJoined();
    AbstractSession clone = this.getStorage().newSession();
    clone.setConnection(this.dbPage, this.userId, this.groupIds);
    clone.copyStateFrom(this);
    clone.userClassLoader = this.userClassLoader;
    return clone;
  }

  public abstract void copyStateFrom(AbstractSession source);

  /**
   * Null maps to null; both this session and the object's owning session must be read-only, which
   * is checked only when assertions are enabled.
   */
  public <T extends PersistentNode> T copyObject(T object) {
    if (object == null) {
      return null;
    } else {
      assert this.readOnly;

      assert object.getPageSession().readOnly;

      return (T) object.cloneFor(this);
    }
  }

  public final Database getDatabase() {
    this.checkNotTerminated();
    this.checkJoined();
    this.checkOpen();
    return this.getRootDatabase();
  }

  public final int getCacheMaximumPages() {
    return this.getBufferPool().getCachePages();
  }

  public abstract AdminBase getFederation();

  /**
   * Requires a connection; returns null when no database page is set.
   */
  public final MinetraUserIf getUser() {
    this.checkConnected();
    return this.dbPage == 0L ? null : new SessionUser(this, this.userName);
  }

  public final boolean getReadOnlyMode() {
    return this.readOnly;
  }

  public final void setReadOnlyFlag(boolean mode) {
    this.readOnly = mode;
  }

  public abstract boolean applyReadOnlyMode(boolean mode);

  /**
   * Only allowed between transactions, and only acts on a change. applyReadOnlyMode may return a
   * different mode than requested, and the returned mode is what gets stored.
   */
  public final void setReadOnlyMode(boolean mode) {
    this.checkJoined();
    this.checkNotOpen();
    if (mode != this.readOnly) {
      mode = this.applyReadOnlyMode(mode);
      this.setReadOnlyFlag(mode);
    }

  }

  public final boolean isTerminated() {
    return this.getStorage() == null;
  }

  public final void setUserClassLoader(ClassLoader classLoader) {
    this.checkJoined();
    this.userClassLoader = classLoader;
  }

  /**
   * Creates and initializes a document in the root database's temporary segment; needs the joined
   * thread, an open transaction and a database page.
   */
  public final StoredDocument createTemporaryDocument() {
    this.checkJoined();
    this.checkOpen();
    this.checkDatabaseOpen();
    int options = 8;
    Database database = this.getRootDatabase();
    Segment segment = database.getTemporarySegment();
    StoredDocument document = StoredDocument.create(segment, null, 0L, options);
    document.initialize();
    return document;
  }

  /**
   * Has the same preconditions and uses the same segment as createTemporaryDocument, but creates a
   * blob.
   */
  public final Blob createTemporaryBlob() {
    this.checkJoined();
    this.checkOpen();
    this.checkDatabaseOpen();
    int options = 8;
    Database database = this.getRootDatabase();
    Segment segment = database.getTemporarySegment();
    Blob blob = Blob.create(segment, null, 0L, options);
    blob.initialize();
    return blob;
  }

  public TemporaryDOMImplementation getTemporaryDOMImplementation() {
    return new TemporaryDOMImplementation(this);
  }

  public abstract void onInterrupt();

  /**
   * Does not check the joined thread, so another thread may call it; checkInterrupted,
   * interrupted() and resetSession act on the flag later.
   */
  public final void interrupt() {
    this.interrupted = true;
    this.onInterrupt();
  }

  /**
   * Reports and consumes the interrupt: when the flag is set it is cleared, an open transaction is
   * marked rollback-only and abortSessionState runs before true is returned.
   */
  public final boolean interrupted() {
    this.checkJoined();
    if (this.interrupted) {
      this.cleanupAfterInterrupt();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Reads the flag without clearing it or checking the thread.
   */
  public final boolean isInterrupted() {
    return this.interrupted;
  }

  public final MinetraDriverIf getDriver() {
    this.checkNotTerminated();
    return this.getStorage().getDriver();
  }

  public final void waitForTimeStamp(MinetraSessionIf.TimeStamp timeStamp) {
    this.waitForTimeStamp(timeStamp, 0L);
  }

  /**
   * Falls back from the explicit loader to the storage's loader, then to findDefaultClassLoader.
   */
  public final ClassLoader getUserClassLoader() {
    ClassLoader loader = this.userClassLoader;
    if (loader != null) {
      return loader;
    } else {
      loader = this.getStorage().getClassLoader();
      return loader != null ? loader : findDefaultClassLoader();
    }
  }

  // Uses the context class loader only when the xDB classes are visible through it.
  public static ClassLoader findDefaultClassLoader() {
    ClassLoader context = Thread.currentThread().getContextClassLoader();
    ClassLoader minetra = MinetraDriverFactory.class.getClassLoader();
    if (context == null) {
      return minetra;
    } else {
      ClassLoader parent;
      // Walks up the parent chain from the context loader. Reaching this library's loader means
      // the library is visible, so the context loader is used; a chain that ends first (null or
      // self parent) falls back to the library's loader. Example: context C with parent P whose
      // parent is the library loader returns C.
      for(ClassLoader ancestor = context; ancestor != minetra; ancestor = parent) {
        parent = ancestor.getParent();
        if (parent == null || parent == ancestor) {
          return minetra;
        }
      }

      return context;
    }
  }

  public MinetraXQueryCompilerIf getXQueryCompiler() {
    return new QueryConfig(this);
  }

  /**
   * Resolves and initializes the class through getUserClassLoader's fallback chain.
   */
  public final Class<?> classForName(String className) throws ClassNotFoundException {
    ClassLoader customClassLoader = this.getUserClassLoader();
    return Class.forName(className, true, customClassLoader);
  }

  public final int getUserIdValue() {
    return this.userId;
  }

  /**
   * Uses binary search, so groupIds must be sorted ascending; meaningful only while connected.
   */
  public final boolean isMemberOfGroup(int groupId) {
    return Arrays.binarySearch(this.groupIds, groupId) >= 0;
  }

  public abstract long createBTree(Segment segment, int valueSize, int options);

  public abstract AbstractBTree openBTree(long id);

  public abstract long[] getSegmentPageIds(Segment segment);

  public abstract ValueCursor getPageBuffer(long id);

  public final RemoteRequestReceiver getStackTraceReceiver() {
    return this.stackTraceReceiver;
  }

  public final void setStackTraceReceiver(RemoteRequestReceiver receiver) {
    this.stackTraceReceiver = receiver;
  }

  /**
   * With no receiver set, returns the calling thread's stack as captured here, including this
   * method's own frame.
   */
  public final StackTraceElement[] getStackTrace() {
    return this.getStackTraceReceiver() == null ? (new Throwable()).getStackTrace() : this.getStackTraceReceiver().getStackTrace();
  }

  public abstract void setEventLogging(boolean enabled);

  public abstract String getIndexName(MinetraExternalIndexOptionsIf options);

  public abstract void dropExternalIndex(String first, String second, String third);

  public abstract long getIndexEntryCount(String first, String second, String third);

  public abstract long getIndexSize(String first, String second, String third);

  public abstract void addIndexPosting(String first, String second, String third, CompositePostingNode node, long id);

  public abstract boolean hasIndex(String first, String second, String third);

  public abstract void optimizeIndex(String first, String second, String third);

  public abstract long getIndexVersion(String first, String second, String third);

  public abstract void setIndexState(String first, String second, String third, MinetraSegmentIf.SegmentState state);

  public abstract MinetraExternalIndexIf.OrderedBy getIndexOrder(String first, String second, String third);

  public abstract IndexResult queryIndex(String first, String second, String third, List<?> keys, boolean flag);

  public abstract void removeIndexPosting(String first, String second, String third, CompositePostingNode node, long id);

  public abstract Iterator<List<?>> getIndexKeys(String first, String second, String third, List<?> lowerKeys, List<?> upperKeys, EnumSet<MinetraExternalIndexIf.GetKeysOptions> options);

  /**
   * Immutable wrapper of a long for the TimeStamp interface.
   */
  static class TimeStampImpl implements MinetraSessionIf.TimeStamp {
    public final long value;

    public TimeStampImpl(long value) {
      this.value = value;
    }

    public long longValue() {
      return this.value;
    }
  }

  /**
   * Throws code 1900, with the factory class name and configuration name as parameters, when the
   * configuration is not in the set from getPluginConfigurations.
   */
  public void checkPluginConfiguration(MinetraIndexPluginConfigurationIf pluginConfiguration) {
    if (!this.getPluginConfigurations().contains(pluginConfiguration)) {
      throw new MinetraException(1900, new String[]{pluginConfiguration.getFactoryClassname(), pluginConfiguration.getName()});
    }
  }

  public abstract Set<MinetraIndexPluginConfigurationIf> getPluginConfigurations();

  public abstract void dumpToChannel(Library library, WritableByteChannel channel);
}
