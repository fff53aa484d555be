package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * A segment as seen from a session: on the server a {@link DetachableSegment} on the segment
 * object itself, on a client a reference that the server resolves.
 */
public abstract class Segment implements MinetraSegmentIf {

    /** The session the segment is used in. */
    public abstract AbstractSession getSession();

    /** The segment object of the server; a client reference has none. */
    public abstract AbstractSegment getSegment();

    /** True for a segment of a server in this process. */
    public abstract boolean isLocal();

    /** Adds a data file at the given path, limited to maxSize bytes (0 for no limit). */
    public abstract FileBase addFile(String path, long maxSize);

    /** The first data file of the segment. */
    public abstract FileBase getSegmentFile();

    public abstract IterableIterator<? extends FileBase> getFiles();

    /** The number of pages of the segment. */
    public abstract long getSegmentSize();

    public abstract void setUsage(MinetraSegmentIf.SegmentUsage usage);

    public abstract void setState(MinetraSegmentIf.SegmentState state);

    /** Marks the segment as a detach point, or removes the mark. */
    public abstract void setDetachPoint(boolean isDetachPoint);

    /** Detaches the segment; requireDetachPoint demands that it is a detach point. */
    public abstract void detach(boolean requireDetachPoint);

    /**
     * Checks that a library may be created on the segment and updates the segment's usage.
     */
    public abstract void updateDetachState(boolean detachable, boolean isParentDetachable,
            boolean isParentOnDetachableSeg, boolean inParent, boolean notInAncestor);

    /**
     * Checks that the segment may be assigned to a library and updates the segment's usage.
     */
    public abstract void validateDetachState(boolean detachable, boolean isOnDetachableSeg,
            boolean inSelf, boolean hasAncestor, boolean inAncestor);

    /** The database the segment belongs to. */
    public abstract Database resolveNode();

    /** Writes the reference to the segment, as read back by the server. */
    public abstract void write(DataOutput output) throws IOException;

    /**
     * Detaches the segment at the end of the transaction that asked for it (server side): its
     * files are closed and its state becomes DETACH_POINT or DETACHED.
     */
    public void completeDetach(boolean isDetachPoint) {
        AbstractSegment segment = getSegment();
        segment.detach(isDetachPoint, false);
        segment.setDetached(isDetachPoint, false);
    }

    public Database getDatabase() {
        return resolveNode();
    }

    /**
     * The page of the segment's root library: the topmost library of the database that is stored
     * in this segment or stores its children here (libraries are searched level by level from the
     * root), or 0 when none is.
     */
    public long getRootPageId() {
        String id = getId();
        ArrayDeque<Library> pending = new ArrayDeque<Library>();
        pending.add(getDatabase().getRoot());
        while (!pending.isEmpty()) {
            Library lib = pending.poll();
            if (id.equals(lib.getSegmentNode().getId()) || id.equals(lib.getChildSegmentId())) {
                return lib.getPageId();
            }
            for (LibraryNode c = lib.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Library) {
                    pending.add((Library) c);
                }
            }
        }
        return 0L;
    }

    public FileBase getDefaultFile() {
        return getSegmentFile();
    }
}
