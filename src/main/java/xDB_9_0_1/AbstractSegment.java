package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.SegmentType;

import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for segments. create picks the concrete subclass from the segment version. Datafiles
 * are kept oldest first, and their list index equals their sequence number in the segment.
 */
public abstract class AbstractSegment {
  /**
   * The segment id.
   */
  private final String segmentId;

  /**
   * The associated database.
   */
  private final ServerDatabase database;

  /**
   * True if this is a temporary segment.
   */
  private final boolean temp;

  /**
   * The segment version.
   */
  private final int segmentVersion;

  /**
   * The segment usage.
   */
  private MinetraSegmentIf.SegmentUsage usage;

  /**
   * The segment state.
   */
  private MinetraSegmentIf.SegmentState state;

  /**
   * The datafiles, in the order they were added (oldest first).
   */
  private List<DataFile> datafiles = new CopyOnWriteArrayList<DataFile>();

  /**
   * This is the datafile that last yielded an extent, so findExtent tries it first. It stays null
   * until a scan over all datafiles succeeds.
   */
  private DataFile lastDatafile;

  /**
   * Creates a new segment.
   * @param database the database
   * @param segId the segment id
   * @param temp true if this is a temporary segment
   * @param segmentVersion the segment version
   * @param segmentState the segment state
   * @param usage the segment usage
   */
  public AbstractSegment(ServerDatabase database, String segId, boolean temp, int segmentVersion, SegmentState segmentState, SegmentUsage usage) {
    this.segmentId = segId;
    this.database = database;
    this.temp = temp;
    this.segmentVersion = segmentVersion;
    this.state = segmentState;
    this.usage = usage;
  }

  /**
   * Creates a new segment object.
   * @param database the database
   * @param segId the segment id
   * @param temp true if this is a temporary segment
   * @param segmentVersion the segment version
   * @param segmentState the segment state
   * @param usage the segment usage
   * @return the segment object
   */
  public static AbstractSegment create(ServerDatabase database, String segId, boolean temp, int segmentVersion, SegmentState segmentState, SegmentUsage usage) {
    // Version 0 maps to RecoveryLog and version 1 to LogSegment. Any other version throws 8000.
    switch (segmentVersion) {
      case 0:
        return new RecoveryLog(database, segId, temp, segmentVersion, segmentState, usage);
      case 1:
        return new LogSegment(database, segId, temp, segmentVersion, segmentState, usage);
      default:
        throw new MinetraException(8000, "Unknown segment version type " + segmentVersion);
    }
  }

  /**
   * This only appends to the list. It neither locks nor saves the configuration; attachDatafile
   * does both and rolls back on failure.
   */
  public final void addDatafile(DataFile datafile) {
    datafiles.add(datafile);
  }

  /**
   * Returns the server which owns this segment.
   * @return the server
   */
  public final DatabaseServer getServer() {
    return database.getServer();
  }

  /**
   * Returns the database to which this segment belongs.
   * @return the database
   */
  public final ServerDatabase getDatabase() {
    return database;
  }

  /**
   * Returns the segment id.
   * @return the segment id
   */
  public final String getId() {
    return segmentId;
  }

  /**
   * True if this is a temporary segment.
   * @return <code>true</code> if this is a temporary segment; <code>false</code> otherwise
   */
  public final boolean isTemporary() {
    return temp;
  }

  /**
   * Returns the segment usage.
   * @return the segment usage
   */
  public final MinetraSegmentIf.SegmentUsage getUsage() {
    return usage;
  }

  /**
   * Returns the segment state.
   * @return the segment state
   */
  public final MinetraSegmentIf.SegmentState getState() {
    return state;
  }

  /**
   * Returns an unmodifiable view on the datafiles for this segment.
   * @return the list of datafiles
   */
  public final Collection<DataFile> getDatafiles() {
    return Collections.unmodifiableCollection(datafiles);
  }

  /**
   * Returns the first datafile.
   * @return the first datafile
   */
  public final DataFile getFirstDatafile() {
    // Throws IndexOutOfBoundsException when the segment has no datafiles, and so does
    // getSuperPageId.
    return datafiles.get(0);
  }

  /**
   * Returns the number of datafiles.
   * @return the number of datafiles
   */
  public final int getDatafileCount() {
    return datafiles.size();
  }

  /**
   * Writes a DOM view on this segment.
   * @param databaseDesc the database to which it belongs
   */
  public final void writeTo(DatabaseType databaseDesc) {
    SegmentType segmentDesc = databaseDesc.addNewSegment();
    segmentDesc.setId(segmentId);
    segmentDesc.setTemp(temp);
    segmentDesc.setVersion(segmentVersion);
    // State and usage are stored as lowercase enum names.
    segmentDesc.setState(state.toString().toLowerCase());
    segmentDesc.setUsage(usage.toString().toLowerCase());
    for (DataFile datafile : datafiles) {
      datafile.writeTo(segmentDesc);
    }
  }

  /**
   * Creates a new data file for this segment.
   * @param session the session which requests the creation
   * @param path the absolute path of the data file
   * @param numPagesToAllocate the number of pages to create
   * @return the data file
   */
  public final DataFile createDatafile(final ServerSession session, final String path, final long numPagesToAllocate) {
    // Server and segment writability are both checked before the monitor is taken.
    DatabaseServer server = getServer();
    server.checkWritable();
    checkWritable();
    final DataFile datafile;
    synchronized (server.getDatabaseMonitor()) {
      // The sequence number is taken under the database monitor, so concurrent creations cannot
      // get the same number. It also matches the index the file gets when it is added.
      int numInSegment = datafiles.size();
      final byte[] log = BootstrapLog.attachSegmentRecord(numInSegment, getDatabase().getName(), getId(), path);
      datafile = server.createDataFile(false, this, path, numInSegment);
      datafile.runLocked(new Runnable() {
        public void run() {
          // The file is attached and the configuration saved before it is initialized or grown. If
          // the save fails, the file is removed again before any pages exist. A page count of 0
          // skips allocation.
          attachDatafile(datafile, log);
          datafile.initialize(session);
          if (numPagesToAllocate != 0) {
            datafile.allocatePages(session, numPagesToAllocate);
          }
        }
      });
    }
    return datafile;
  }

  /**
   * Redoes the creation of a data file.
   * @param path the path of the data file.
   * @param redoNumInSegment the sequence number of the data file in its segment
   */
  public final void redoCreateDatafile(final String path, final int redoNumInSegment) {
    DatabaseServer server = getServer();
    server.checkWritable();
    synchronized (server.getDatabaseMonitor()) {
      // Only the record whose number equals the current datafile count is replayed. For example,
      // with 3 files a redo for number 2 is skipped, so replaying a record twice adds no
      // duplicate.
      if (redoNumInSegment != datafiles.size()) {
        return;
      }
      checkWritable();
      final DataFile datafile = server.createDataFile(true, this, path, redoNumInSegment);
      // A null log means redo writes no new bootstrap record.
      attachDatafile(datafile, null);
    }
  }

  private void attachDatafile(final DataFile datafile, final byte[] log) {
    addDatafile(datafile);
    // The file is added first so that the saved configuration includes it. On a failed save it is
    // removed from both the list and the server before the exception is rethrown.
    MinetraException exc = getServer().saveConfiguration(log);
    if (exc != null) {
      datafiles.remove(datafile);
      getServer().removeDataFile(datafile);
      throw exc;
    }
  }

  /**
   * Returns the page id of the super page.
   * @return the page id of the super page
   */
  public final long getSuperPageId() {
    // The super page is the first page of the first datafile.
    return getFirstDatafile().getFirstPageId();
  }

  /**
   * Writes the super page. Does nothing if this is a temporary segment.
   * @param session the session
   */
  public final void writeSuperPage(ServerSession session) {
    if (!temp) {
      DatabaseServer server = session.getStorage();
      long superId = getSuperPageId();
      BufferFrame superPage = session.getBufferPool().getPageForUpdate(server, superId);
      // Write-ahead order: the log is flushed up to the record's LSN before the page, stamped
      // with that LSN, reaches disk. Temporary segments write nothing.
      long lsn = PageRedoLogRecord.createRecord(session, superId);
      session.getLogManager().flushTo(lsn);
      superPage.setPageLsn(lsn);
      writePage(superId, superPage.getData());
      superPage.release(server);
    }
  }

  /**
   * Redoes a superpage write.
   * @param session the session used for redo
   * @param superId the page id of the superpage
   * @param lsn the corresponding lsn
   */
  public final void redoSuperPage(ServerSession session, long superId, long lsn) {
    assert (!temp);
    assert (superId == getSuperPageId());
    assert (lsn != 0);
    DatabaseServer server = session.getStorage();
    BufferFrame superPage = session.getBufferPool().getPageForRedo(server, superId, lsn);
    long pageLSN = superPage.getPageLsn();
    assert (pageLSN != 0);
    // The page is rewritten only when the record is newer than the page. This makes replaying the
    // same record harmless.
    if (lsn > pageLSN) {
      superPage.setPageLsn(lsn);
      writePage(superId, superPage.getData());
    }
    superPage.release(server);
  }

  /**
   * Writes the temporary header page to disk. Only for temporary segments.
   * @param headerData the data to write
   * @param headerId the page id
   */
  public final void writeTempHeader(byte[] headerData, long headerId) {
    assert (isTemporary());
    writePage(headerId, headerData);
  }

  /**
   * Writes a page to disk.
   * @param pageId the page id
   * @param data the content to write
   */
  public abstract void writePage(long pageId, byte[] data);

  public final Extent allocateExtent(ServerSession session, int desiredSize, int maxSize) {
    // The subclass free space is tried first. Otherwise findExtent with reserve false grows a
    // datafile, or throws 7002 when none has room.
    Extent extent = findFreeExtent(session, desiredSize, maxSize);
    if (extent == null) {
      extent = findExtent(session, false, desiredSize);
    }
    return extent;
  }

  public final long allocatePage(ServerSession session) {
    long pageid = getFreePage(session);
    // getFreePage returns 0 when no free page exists. In that case a one-page extent is taken,
    // with reserve true, so this call does not throw 7002.
    if (pageid == 0) {
      Extent extent = findExtent(session, true, 1);
      assert (extent.getNumPages() == 1);
      pageid = extent.getFirstPage();
    }
    // Local page id 0 is the datafile header and must never be handed out.
    checkNotFileHeader(pageid);
    return pageid;
  }

  public final void checkNotFileHeader(long newId) {
    long localId = DatabaseServer.getLocalPageId(newId);
    if (localId == 0) {
      throw new MinetraException(2, "Allocated file header page " + Long.toHexString(newId));
    }
  }

  private Extent findExtent(ServerSession session, boolean reserve, int numPages) {
    Extent extent;
    // The cached datafile is tried first, then all files oldest first. Any success updates the
    // cache. If all fail, reserve retries the first datafile with false as the second argument,
    // and otherwise the call throws 7002.
    DataFile datafile = lastDatafile;
    if ((datafile != null) && (extent = datafile.allocateExtent(session, true, numPages)) != null) {
      return extent;
    }
    for (Iterator<DataFile> iter = datafiles.iterator(); iter.hasNext();) {
      datafile = iter.next();
      if ((extent = datafile.allocateExtent(session, true, numPages)) != null) {
        lastDatafile = datafile;
        return extent;
      }
    }
    if (reserve) {
      datafile = getFirstDatafile();
      return datafile.allocateExtent(session, false, numPages);
    } else {
      throw new MinetraException(7002);
    }
  }

  public abstract long getFreePage(ServerSession session);

  public abstract Extent findFreeExtent(ServerSession session, int desiredSize, int maxSize);

  public abstract void releaseExtent(ServerSession session, long firstPage, int numPages, long lsn);

  public final void freeExtent(ServerSession session, Extent extent) {
    freeRange(session, extent.firstPage, extent.numPages);
  }

  public abstract void freeRange(ServerSession session, long firstPage, int numPages);

  public abstract void moveExtent(ServerSession session, long firstPage, int numPages, long lsn);

  /**
   * Attaches the segment to the server.
   * @param redo if true the method is executed during redo
   */
  public final void attach(boolean redo) {
    // Outside redo, a checkpoint runs before the subclass hook, in both attach and detach.
    if (!redo) {
      DatabaseServer server = getServer();
      server.getCheckpointer().checkpoint(server);
    }
    onAttach(redo);
  }

  public abstract void onAttach(boolean redo);

  public final void removeSegment(boolean redo) {
    // only check when not in redo
    if (!redo && (getState() != MinetraSegmentIf.SegmentState.DETACHED && getState() != MinetraSegmentIf.SegmentState.DETACH_POINT)) {
      verifyPageCount();
    }
    getDatabase().deleteSegment(this, redo);
  }

  /*
   * Checks that the page count of the segment matches the pages of its datafiles.
   */
  public void verifyPageCount() {
    long totalPages = 0;
    for (DataFile file : this.datafiles) {

      long pages = file.getPageCount();
      // Each datafile's first page is not counted. For example, files of 100 and 50 pages require
      // a segment page count of 148.
      totalPages += pages - 1; // first page not counted
    }
    if (this.getPageCount() != totalPages) {
      throw new MinetraException(7008, this.getId());
    }
  }

  /**
   * Returns the number of pages in this segment.
   * @return the number of pages in this segment
   */
  public abstract long getPageCount();

  /**
   * Returns the amount of free space of this segment in bytes.
   * @return the amount of free space
   */
  public final long getFreeSpace() {
    // For example, 10 free pages at a page size of 8192 gives 81920 bytes. The product is computed
    // as a long.
    return getFreePageCount() * getServer().getPageSize();
  }

  /**
   * Returns the number of free pages.
   * @return the number of free pages
   */
  public abstract long getFreePageCount();

  /**
   * Returns the BitSet containing the allocation status of the pages in the single datafile.
   * Bits 1 up to the page count are set first, then the subclass marks the pages.
   * @return the BitSet containing the allocation bits
   */
  public final BitSet getPageBits() {
    // Only valid for a segment with a single datafile. BitSet.set excludes the upper bound, so a
    // file of 5 pages sets bits 1 to 4 and bit 0, the header, stays clear. The set and the
    // subclass marking both run under the file lock.
    assert (datafiles.size() == 1);
    final DataFile file = getFirstDatafile();
    final BitSet bits = new BitSet();
    file.runLocked(new Runnable() {
      public void run() {
        int pages = (int) file.getPageCount();
        bits.set(1, pages);
        int fileid = file.getFileId();
        markPages(bits, fileid);
      }
    });
    return bits;
  }

  public abstract void markPages(BitSet bits, int fileId);

  public abstract void clearCache();

  /**
   * Detaches the datafiles belonging to this segment.
   * @param isDetachPoint whether the segment is set as a detach point
   * @param redo flag that the method is invoked during redo
   */
  public final void detach(boolean isDetachPoint, boolean redo) {
    if (!redo) {
      DatabaseServer server = getServer();
      server.getCheckpointer().checkpoint(server);
    }
    onDetach(isDetachPoint, redo);
  }

  /**
   * Detaches the datafiles belonging to this segment.
   * @param isDetachPoint whether the segment is set as a detach point
   * @param redo flag that the method is invoked during redo
   */
  public abstract void onDetach(boolean isDetachPoint, boolean redo);

  /**
   * @param isDetachPoint whether the segment is set as a detach point
   * @param redo flag that the method is invoked during redo
   */
  public final void setDetached(final boolean isDetachPoint, final boolean redo) {
    setState(isDetachPoint ? SegmentState.DETACH_POINT : SegmentState.DETACHED, redo);
  }

  /**
   * @param redo flag that the method is invoked during redo
   */
  public final void setReadOnly(final boolean redo) {
    setState(SegmentState.READ_ONLY, redo);
  }

  /**
   * @param redo flag that the method is invoked during redo
   */
  public final void setReadWrite(final boolean redo) {
    setState(SegmentState.READ_WRITE, redo);
  }

  /**
   * @param newUsage the new segment usage
   * @param redo flag that the method is invoked during redo
   */
  public final void setUsage(final MinetraSegmentIf.SegmentUsage newUsage, final boolean redo) {
    // An unchanged usage returns before the writability check and writes no log record.
    if (usage == newUsage) {
      return;
    }

    DatabaseServer server = getServer();
    server.checkWritable();
    synchronized (server.getDatabaseMonitor()) {
      final MinetraSegmentIf.SegmentUsage oldUsage = usage;
      byte[] log;
      if (newUsage == MinetraSegmentIf.SegmentUsage.NON_DETACHABLE) {
        log = redo ? null : BootstrapLog.nonDetachableSegmentRecord(getDatabase().getName(), segmentId);
      } else if (newUsage == MinetraSegmentIf.SegmentUsage.DETACHABLE) {
        log = redo ? null : BootstrapLog.detachableSegmentRecord(getDatabase().getName(), segmentId);
      } else if (newUsage == MinetraSegmentIf.SegmentUsage.UNUSED) {
        log = redo ? null : BootstrapLog.unusedSegmentRecord(getDatabase().getName(), segmentId);
      } else {
        throw new MinetraException(2, "Unknown segment usage status " + newUsage);
      }
      // Usage is changed before the save so that the saved configuration holds it. It is restored
      // if the save fails.
      usage = newUsage;

      MinetraException exc = getServer().saveConfiguration(log);
      if (exc != null) {
        usage = oldUsage;
        throw exc;
      }
    }
  }

  /**
   * @param newState the new segment state
   * @param redo flag that the method is invoked during redo
   */
  public final void setState(final MinetraSegmentIf.SegmentState newState, final boolean redo) {
    if (state == newState) {
      return;
    }

    DatabaseServer server = getServer();
    server.checkWritable();
    synchronized (server.getDatabaseMonitor()) {
      final MinetraSegmentIf.SegmentState oldState = state;
      byte[] log;
      if (newState == SegmentState.DETACH_POINT) {
        log = redo ? null : BootstrapLog.activateSegmentRecord(getDatabase().getName(), segmentId);
      } else if (newState == SegmentState.DETACHED) {
        log = redo ? null : BootstrapLog.deactivateSegmentRecord(getDatabase().getName(), segmentId);
      } else if (newState == SegmentState.READ_ONLY) {
        log = redo ? null : BootstrapLog.lockSegmentRecord(getDatabase().getName(), segmentId);
      } else if (newState == SegmentState.READ_WRITE) {
        log = redo ? null : BootstrapLog.unlockSegmentRecord(getDatabase().getName(), segmentId);
      } else {
        throw new MinetraException(2, "Unknown segment state " + newState);
      }
      // Leaving either detached state reopens the datafiles before the state changes. This
      // includes a move between DETACHED and DETACH_POINT.
      if (oldState == SegmentState.DETACH_POINT || oldState == SegmentState.DETACHED) {
        for (DataFile datafile : getDatafiles()) {
          datafile.reopen();
        }
      }
      state = newState;
      MinetraException exc = getServer().saveConfiguration(log);
      if (exc != null) {
        state = oldState;
        throw exc;
      }
    }
    // This runs outside the monitor and only after a successful save. Entering either detached
    // state drops the cached pages of each file and then closes the file.
    if (newState == SegmentState.DETACH_POINT || newState == SegmentState.DETACHED) {
      for (DataFile datafile : getDatafiles()) {
        getServer().getBufferPool().removeFile(datafile.getFileId());
        getDatabase().getServer().closeDataFile(datafile);
      }
    }
  }

  public final void checkCanAssignDetachable() {
    // The page count is checked first, so a mismatch throws 7008 before the temporary and usage
    // checks run.
    verifyPageCount();
    if (isTemporary()) {
      throw new MinetraException(7009, "Cannot assign a temporary segment to a library created on detachable segment");
    }
    if (usage != SegmentUsage.UNUSED) {
      throw new MinetraException(9101, "Detachable library can only be assign unused segment "
          + "while non-detachable library (but on detachable segment) can only be assigned unused segment "
          + "and the segment used by its nearest detachable ancestor");
    }
  }

  public final void checkNotDetached() {
    if (state == SegmentState.DETACHED || state == SegmentState.DETACH_POINT) {
      throw new MinetraException(9109, "Cannot access a detached segment");
    }
  }

  public final void checkWritable() {
    if (state == SegmentState.DETACHED || state == SegmentState.DETACH_POINT) {
      throw new MinetraException(9109, "Cannot access a detached segment");
    }
    if (state == SegmentState.READ_ONLY) {
      throw new MinetraException(9112, "Cannot modify a read-only segment");
    }
  }

  /**
   * Checks that a child library may be created on this segment and updates the segment usage,
   * throwing MinetraException otherwise.
   */
  public synchronized final void createLibrary(final ServerSession session, final boolean detachable, final boolean isParentDetachable,
      final boolean isParentOnDetachableSeg, final boolean inParent, final boolean notInAncestor) {
    // The checks run in this order, which decides the error code reported when several rules fail.
    if (isTemporary()) {
      throw new MinetraException(7009, "Cannot create libraries on temporary segment");
    }
    if (isParentDetachable && !inParent && getUsage() != SegmentUsage.UNUSED) {
      throw new MinetraException(9102, "A detachable library cannot create a child library on a segment used by others");
    }
    if (isParentOnDetachableSeg && notInAncestor && getUsage() != SegmentUsage.UNUSED) {
      throw new MinetraException(9102, "An on-detachable-segment library cannot create a child library" + " on a segment used by the nodes other than its detachable ancestor");
    }
    if (!isParentOnDetachableSeg && getUsage() == SegmentUsage.DETACHABLE) {
      throw new MinetraException(9101, "A library on non-detachable segment cannot create libraries on a used detachable segment");
    }
    if (detachable && getUsage() != SegmentUsage.UNUSED) {
      throw new MinetraException(9101, "Cannot create a detachable library on a used segment");
    }

    // A detachable library, or one whose parent is on a detachable segment, makes the segment
    // DETACHABLE; otherwise it becomes NON_DETACHABLE. setUsage does nothing if the usage is
    // already the same.
    if (detachable) {
      setUsage(SegmentUsage.DETACHABLE, false);
    } else if (isParentOnDetachableSeg) {
        setUsage(SegmentUsage.DETACHABLE, false);
    } else {
      setUsage(SegmentUsage.NON_DETACHABLE, false);
    }
  }

  public synchronized final void assignSegmentToLibrary(final ServerSession session, final boolean detachable, final boolean isOnDetachableSeg,
      final boolean inSelf, final boolean hasAncestor, final boolean inAncestor) {
    // A non-detachable library on a detachable segment needs its detachable ancestor. It leaves a
    // segment already used by that ancestor unchanged, and otherwise requires an unused segment. A
    // plain non-detachable library refuses DETACHABLE segments and claims UNUSED ones.
    if (!detachable) {
      if (isOnDetachableSeg) {
        if (!hasAncestor) {
          throw new MinetraException(9101, "Cannot assign a segment to an on-detachable-segment "
              + "non-detachable library while it is not yet appended to its detachable ancestor");
        }
        if (!inAncestor) {
          checkCanAssignDetachable();
          setUsage(SegmentUsage.DETACHABLE, false);
        }
      } else {
        if (getUsage() == SegmentUsage.DETACHABLE) {
          throw new MinetraException(9101, "Cannot assign a detachable segment to" + " the current library");
        }
        if (getUsage() == MinetraSegmentIf.SegmentUsage.UNUSED) {
          setUsage(MinetraSegmentIf.SegmentUsage.NON_DETACHABLE, false);
        }
      }
    } else {
      // A segment the detachable library already uses is left unchanged.
      if (!inSelf) {
        checkCanAssignDetachable();
        setUsage(SegmentUsage.DETACHABLE, false);
      }
    }
  }

  /**
   * Immutable run of consecutive page ids, from firstPage up to but excluding firstPage +
   * numPages.
   */
  static class Extent {
    private final long firstPage;

    private final int numPages;

    public Extent(long firstPage, int numPages) {
      this.firstPage = firstPage;
      this.numPages = numPages;
    }

    public long getFirstPage() {
      return firstPage;
    }

    public int getNumPages() {
      return numPages;
    }

    public boolean isEmpty() {
      return numPages == 0;
    }

    /**
     * The id must lie outside the extent. For example, (0x10,4) grows to (0x10,5) with 0x14 and to
     * (0xf,5) with 0xf, and gives null with 0x16. It also returns null at Integer.MAX_VALUE pages
     * so that the count cannot overflow.
     */
    public Extent extendBy(long id) {
      assert (id < firstPage || id >= firstPage + numPages);
      if (numPages == Integer.MAX_VALUE) {
        return null;
      }

      long newFirstPage;
      if (id == firstPage + numPages) {
        newFirstPage = firstPage; // extend it to the tail
      } else if (id == firstPage - 1) {
        newFirstPage = id; // extend it to the head
      } else {
        return null;
      }
      return new Extent(newFirstPage, numPages + 1);
    }

    /**
     * For example, (0x10,4) becomes (0x11,3). The extent must not be empty.
     */
    public Extent dropFirstPage() {
      assert (numPages > 0);
      return new Extent(firstPage + 1, numPages - 1);
    }

    @Override
    public String toString() {
      return '(' + Long.toHexString(firstPage) + ',' + Integer.toHexString(numPages) + ')';
    }
  }
}
