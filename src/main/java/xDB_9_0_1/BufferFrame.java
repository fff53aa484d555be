package xDB_9_0_1;

/**
 * A buffer frame: the bytes of one page as held by the {@link BufferPool}, or a private copy of
 * them that a {@link Page} handle changes before it is written back. The page LSN is kept in the
 * page bytes (see {@link Page#getPageLsn(byte[])}).
 * <p>A frame is in at most one list at a time, linked through next and previous: the session's
 * queue of changed pages ({@link BufferFrameList}) holds private copies, the cache lists of
 * {@link PageCacheImpl} hold shared frames. The age byte and the referenced bit belong to the cache.</p>
 */
public final class BufferFrame {

    private final long pageId;

    private byte[] data;

    /** The pool the frame belongs to. */
    private final BufferPool owner;

    /** The handle a private copy belongs to, null for a shared frame. */
    private final Page page;

    private BufferFrame next;

    private BufferFrame previous;

    /** True while in a session's queue of changed pages. */
    private boolean linked;

    private byte age;

    private boolean referenced;

    /** True when the contents differ from the page on disk. */
    private boolean dirty;

    /** True when the frame was changed after the last write to disk began. */
    private boolean modified;

    /** The LSN of the first change since the frame was last written to disk. */
    private long recoveryLsn;

    /** The number of users changing the frame in place. */
    private int pins;

    /** For a snapshot copy: the LSN of the page version it shows, 0 for the current one. */
    private long copyLsn;

    BufferFrame(BufferPool owner, long pageId, byte[] data, Page page) {
        this.owner = owner;
        this.pageId = pageId;
        this.data = data;
        this.page = page;
    }

    public long getPageId() {
        return pageId;
    }

    public byte[] getData() {
        return data;
    }

    /** The handle owning this private copy, or null for a frame of the pool. */
    public Page getPage() {
        return page;
    }

    public BufferPool getOwner() {
        return owner;
    }

    // ---------------------------------------------------------------- LSNs

    public long getPageLsn() {
        return Page.getPageLsn(data);
    }

    public void setPageLsn(long lsn) {
        Page.setPageLsn(data, lsn);
    }

    public void setCopyLsn(long lsn) {
        this.copyLsn = lsn;
    }

    /** Prepares the contents for sending or writing: stamps the checksum. */
    public void prepareWrite() {
        Page.updateChecksum(data);
    }

    // ---------------------------------------------------------------- links

    public BufferFrame getNext() {
        return next;
    }

    public void setNext(BufferFrame next) {
        this.next = next;
    }

    public BufferFrame getPrevious() {
        return previous;
    }

    public void setPrevious(BufferFrame previous) {
        this.previous = previous;
    }

    public void setLinked(boolean linked) {
        this.linked = linked;
    }

    /** True while the frame is queued in a session for write back. */
    public boolean isQueued() {
        return linked;
    }

    // ---------------------------------------------------------------- cache state

    public byte getAge() {
        return age;
    }

    public void setAge(byte age) {
        this.age = age;
    }

    public boolean isReferenced() {
        return referenced;
    }

    public void setReferenced() {
        this.referenced = true;
    }

    public void clearReferenced() {
        this.referenced = false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isModified() {
        return modified;
    }

    /** True while a session changes the frame in place or holds it in its queue. */
    public boolean isInUse() {
        return pins > 0 || linked;
    }

    public boolean isUnpinned() {
        return pins == 0 && !linked;
    }

    long getRecoveryLsn() {
        return recoveryLsn;
    }

    /** Records a change logged at lsn. */
    void markDirty(long lsn) {
        if (!dirty || recoveryLsn == 0 || (lsn != 0 && lsn < recoveryLsn)) {
            recoveryLsn = lsn;
        }
        dirty = true;
        modified = true;
    }

    /** Records that the contents were written to disk. */
    void markClean() {
        dirty = false;
        modified = false;
        recoveryLsn = 0;
    }

    void pin() {
        pins++;
    }

    /** Gives back a frame taken for changing in place (see BufferPool.getWritablePage). */
    public void release(DatabaseServer server) {
        owner.releaseWritable(this);
    }

    void unpin() {
        if (pins > 0) {
            pins--;
        }
    }

    /** Writes the frame to disk through its pool. */
    public void wash() {
        owner.wash(this);
    }

    /** Removes the frame from its pool. */
    public void evict() {
        owner.evict(this);
    }

    /** Drops the contents of an evicted frame. */
    public void discardContents() {
        this.data = null;
    }

    @Override
    public String toString() {
        return "BufferFrame(" + Long.toHexString(pageId) + (dirty ? ", dirty" : "") + ")";
    }
}
