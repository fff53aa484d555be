/*
 * Gives a server session its view of one AbstractSegment: most queries and changes pass straight
 * to the wrapped segment, data files come back wrapped in handles bound to the session, and detach
 * settings are recorded through SegmentDetachManager for that session. Adding a file and deleting
 * the segment first call the session's read-only check. Two views are equal only when they wrap
 * the same segment object in the same session object.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

/**
 * A segment of this server as used in a server session: the session's view on an
 * {@link AbstractSegment}.
 */
public final class DetachableSegment extends Segment {

    private final AbstractSegment segment;

    private final ServerSession session;

    public DetachableSegment(AbstractSegment segment, ServerSession session) {
        this.segment = segment;
        this.session = session;
    }

    @Override
    public AbstractSession getSession() {
        return session;
    }

    @Override
    public AbstractSegment getSegment() {
        return segment;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    public String getId() {
        return segment.getId();
    }

    @Override
    public Database resolveNode() {
        // The database is looked up in the session by the page id that the segment's database
        // reports from nextPageId.
        return session.getDatabaseAt(segment.getDatabase().nextPageId());
    }

    /** Written as kind 1: the database page id and the segment id. */
    @Override
    public void write(DataOutput output) throws IOException {
        // Order matters: the kind byte, then the page id as a long, then the segment id in
        // modified UTF-8, and a reader must take them in that order.
        output.writeByte(1);
        output.writeLong(resolveNode().getPageId());
        output.writeUTF(segment.getId());
    }

    @Override
    public FileBase addFile(String path, long maxSize) {
        // The file is created with size 0, and a maximum is set only for a positive maxSize, so
        // zero or a negative value leaves it unset.
        session.checkNotReadOnly();
        DataFile file = segment.createDatafile(session, path, 0L);
        if (maxSize > 0) {
            file.setMaxSize(session, maxSize);
        }
        return new DataFileHandle(file, session);
    }

    @Override
    public FileBase getSegmentFile() {
        return new DataFileHandle(segment.getFirstDatafile(), session);
    }

    @Override
    public IterableIterator<DataFileHandle> getFiles() {
        // The underlying iterator is taken once; each next wraps the following data file in a new
        // DataFileHandle for this session, so handles are not reused.
        final Iterator<DataFile> files = segment.getDatafiles().iterator();
        return new IterableIteratorBase<DataFileHandle>() {
            public boolean hasNext() {
                return files.hasNext();
            }

            public DataFileHandle next() {
                return new DataFileHandle(files.next(), session);
            }
        };
    }

    public int getFileCount() {
        return segment.getDatafileCount();
    }

    @Override
    public long getSegmentSize() {
        // Reported as the segment's page count, not in bytes.
        return segment.getPageCount();
    }

    public long getFreeSpace() {
        return segment.getFreeSpace();
    }

    public MinetraSegmentIf.SegmentState getState() {
        return segment.getState();
    }

    public MinetraSegmentIf.SegmentUsage getUsage() {
        return segment.getUsage();
    }

    public boolean isTemporary() {
        return segment.isTemporary();
    }

    public void delete() {
        session.checkNotReadOnly();
        segment.removeSegment(false);
    }

    @Override
    public void setUsage(MinetraSegmentIf.SegmentUsage usage) {
        segment.setUsage(usage, false);
    }

    @Override
    public void setState(MinetraSegmentIf.SegmentState state) {
        segment.setState(state, false);
    }

    /** Records in the session that the segment becomes (or stops being) a detach point. */
    @Override
    public void setDetachPoint(boolean isDetachPoint) {
        // The session's database is handed to SegmentDetachManager first, then the segment id is
        // recorded with the flag.
        SegmentDetachManager.setDatabase(resolveNode(), session);
        SegmentDetachManager.updateSegment(isDetachPoint, segment.getId(), session);
    }

    /**
     * Records in the session that the segment is to be detached; with requireDetachPoint the
     * segment must be a detach point.
     */
    @Override
    public void detach(boolean requireDetachPoint) {
        // Passing false for alreadyDetached means the state check in setDetachPointState always
        // runs for this call.
        setDetachPointState(requireDetachPoint, false);
    }

    /**
     * Records the detach of the segment in the session. A segment already detached needs nothing
     * more; otherwise it must be a detach point when requireDetachPoint is set.
     */
    public void setDetachPointState(boolean requireDetachPoint, boolean alreadyDetached) {
        if (alreadyDetached) {
            return;
        }
        MinetraSegmentIf.SegmentState state = segment.getState();
        // With requireDetachPoint false the state is not checked, so a segment in any state
        // passes.
        if (requireDetachPoint && state != MinetraSegmentIf.SegmentState.DETACH_POINT) {
            throw new MinetraException(100, "Segment " + segment.getId() + " is not a detach point");
        }
        // requireDetachPoint doubles as the flag given to updateSegment, so a detach that did not
        // require a detach point records false.
        SegmentDetachManager.updateSegment(requireDetachPoint, segment.getId(), session);
    }

    @Override
    public void updateDetachState(boolean detachable, boolean isParentDetachable,
            boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor) {
        segment.createLibrary(session, detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor);
    }

    @Override
    public void validateDetachState(boolean detachable, boolean isOnDetachableSeg,
            boolean inSelf, boolean hasAncestor, boolean inAncestor) {
        segment.assignSegmentToLibrary(session, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor);
    }

    @Override
    public int hashCode() {
        // Combines both hashes so that equal views, which share segment and session objects, hash
        // alike.
        return segment.hashCode() * 31 + session.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetachableSegment)) {
            return false;
        }
        DetachableSegment other = (DetachableSegment) o;
        // Identity comparison, not equals: views of distinct segment objects or distinct sessions
        // are unequal even if those objects compare equal.
        return other.segment == segment && other.session == session;
    }

    @Override
    public String toString() {
        return "DetachableSegment(" + segment.getId() + ")";
    }
}
