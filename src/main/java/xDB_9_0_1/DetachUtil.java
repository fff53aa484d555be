/*
 * Static front over one shared SegmentStateStore that keeps, per session, collections of segment
 * ids under the DETACH_POINT and DETACHED states. Callers record and query segments through the
 * static methods. The recorded states change segments and indexes only when the session downgrades
 * its locks or closes; at those points every index of each detach-point segment is marked DETACHED
 * and the segments' detach-point flags are set. A session flush drops the recorded entries without
 * applying them.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Map;

public class DetachUtil extends SegmentStateStore {
    /**
     * The single instance that every static method delegates to, so its per-session state is
     * shared by all callers.
     */
    private static final DetachUtil INSTANCE = new DetachUtil();

    public static void applySegment(boolean isDetachPoint, String segment, AbstractSession session) {
        INSTANCE.addSegment(isDetachPoint, segment, session);
    }

    public static void applySegments(boolean isDetachPoint, Collection<String> allSegments, AbstractSession session) {
        INSTANCE.addSegments(isDetachPoint, allSegments, session);
    }

    /**
     * Delegates to removeSegment and returns whatever the store reports.
     */
    public static boolean applySegmentState(boolean isDetachPoint, String segmentId, AbstractSession session) {
        return INSTANCE.removeSegment(isDetachPoint, segmentId, session);
    }

    public static boolean isSegmentAttachable(String segmentId, AbstractSession session) {
        return INSTANCE.containsSegment(segmentId, session);
    }

    public static boolean isSegmentDetachable(String segmentId, AbstractSession session) {
        return INSTANCE.isDetached(segmentId, session);
    }

    public static boolean isSegmentLocked(String segmentId, AbstractSession session) {
        return INSTANCE.isDetachPoint(segmentId, session);
    }

    /**
     * Applies in a fixed order: index states for every detach point first, then detach-point
     * flags, then reset, so a later session event finds nothing left to apply again.
     */
    private void applySegmentStates(AbstractSession session) {
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = getLocal(session);
        if (segmentMap != null) {
            Collection<String> detachPointSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);
            Collection<String> detachedSet = segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED);
            for (String detachPoint : detachPointSet) {
                // Each detach-point segment's library is read from slot 0 of that segment's root
                // page.
                Library lib = Library.forPage(session.getPage(session.getDatabase().getSegment(detachPoint).getRootPageId()), 0);
                for (AbstractIndex i : lib.getIndexes()) {
                    // Every index's concurrent index is cast to ExternalIndex; any other type
                    // raises ClassCastException.
                    ExternalIndex externalIndex = (ExternalIndex) i.getConcurrentIndex();
                    externalIndex.setIndexState(MinetraSegmentIf.SegmentState.DETACHED);
                }
            }
            // Flags change only after the indexes of every detach point have been set to DETACHED.
            for (String detachPoint : detachPointSet) {
                session.getDatabase().getSegment(detachPoint).setDetachPoint(true);
            }
            // Segments recorded as DETACHED have their detach-point flag cleared.
            for (String detached : detachedSet) {
                session.getDatabase().getSegment(detached).setDetachPoint(false);
            }

            reset(session);
        }
    }

    @Override
    public void onDowngradeLocks(AbstractSession session, boolean downgradeLocks) {
        applySegmentStates(session);
    }

    @Override
    public void onSessionClose(AbstractSession session) {
        applySegmentStates(session);
    }

    @Override
    public void onSessionFlush(AbstractSession session) {
        // A null map means nothing was recorded for this session; otherwise the entries are
        // discarded unapplied.
        Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap = getLocal(session);
        if (segmentMap == null) {
            return;
        }
        reset(session);
    }
}
