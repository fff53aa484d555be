package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Keeps, per session, the ids of segments that are detach points and of segments that are detached.
 */
public abstract class SegmentStateStore extends SessionLocal<Map<SegmentState, Collection<String>>> {
  /**
   * Add a segment to the tracked segments of the session. If the segment is already tracked
   * in the same state, this method has no effect.
   * 
   * @param isDetachPoint
   * <ul>
   * <li>true if the segment added is a detach point.</li>
   * <li>false if the segment added is detached.</li>
   * </ul>
   * @param segmentId the id of the segment to add.
   * @param session the session whose segments are tracked.
   */
  public synchronized void addSegment(boolean isDetachPoint,
                                      String segmentId,
                                      AbstractSession session) {
    // The per-session map is created lazily on the first add, so every reader treats a null map as
    // nothing tracked.
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    if (segmentMap == null) {
      segmentMap = createStateMap();
      setLocal(session, segmentMap);
    }
    // The set ignores an id already tracked in this state. The other state is left alone, so a
    // segment can be tracked in both states at once.
    segmentMap.get(isDetachPoint ? SegmentState.DETACH_POINT : SegmentState.DETACHED)
        .add(segmentId);
  }

  /**
   * Add several segments to the tracked segments of the session. Already tracked segments are not 
   * removed.
   * 
   * @param isDetachPoint
   * <ul>
   * <li>true if the segments added are detach points.</li>
   * <li>false if the segments added are detached.</li>
   * </ul>
   * @param segmentIds the ids of the segments to add.
   * @param session the session whose segments are tracked.
   */
  public synchronized void addSegments(boolean isDetachPoint,
                                       Collection<String> segmentIds,
                                       AbstractSession session) {
    // Same lazy creation as addSegment. Duplicate ids, whether inside segmentIds or already
    // tracked, are ignored by the set.
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    if (segmentMap == null) {
      segmentMap = createStateMap();
      setLocal(session, segmentMap);
    }
    segmentMap.get(isDetachPoint ? SegmentState.DETACH_POINT : SegmentState.DETACHED)
        .addAll(segmentIds);
  }

  /**
   * Remove a segment from the tracked segments of the session. 
   * @param isDetachPoint true to remove it from the detach points, false from the detached segments.
   * @param segmentId the id of the segment to remove.
   * @param session the session whose segments are tracked.
   * @return
   * <ul>
   * <li>true if the segment existed and was removed.</li>
   * <li>false otherwise.</li>
   * </ul>
   */
  public synchronized boolean removeSegment(boolean isDetachPoint,
                                            String segmentId,
                                            AbstractSession session) {
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    // A null map means nothing was added since creation or the last reset, so there is nothing to
    // remove.
    if (segmentMap == null) {
      return false;
    }
    return segmentMap.get(isDetachPoint ? SegmentState.DETACH_POINT : SegmentState.DETACHED)
        .remove(segmentId);
  }

  /**
   * Is the segment tracked in either state?
   * @param segmentId the id of the segment to test.
   * @param session the session whose segments are tracked.
   * @return
   * <ul>
   * <li>true if the segment is tracked.</li>
   * <li>false otherwise.</li>
   * </ul>
   */
  public synchronized boolean containsSegment(String segmentId, AbstractSession session) {
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    if (segmentMap == null) {
      return false;
    }
    // Both sets are checked because adding to one state never removes the id from the other.
    return segmentMap.get(SegmentState.DETACH_POINT).contains(segmentId)
        || segmentMap.get(SegmentState.DETACHED).contains(segmentId);
  }

  /**
   * Is the segment tracked as detached?
   * @param segmentId the id of the segment to test.
   * @param session the session whose segments are tracked.
   * @return
   * <ul>
   * <li>true if the specified segment is tracked as detached.</li>
   * <li>false otherwise.</li>
   * </ul>
   */
  public synchronized boolean isDetached(String segmentId, AbstractSession session) {
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    if (segmentMap == null) {
      return false;
    }
    return segmentMap.get(SegmentState.DETACHED).contains(segmentId);
  }

  /**
   * Is the segment tracked as a detach point? 
   * @param segmentId the id of the segment to test.
   * @param session the session whose segments are tracked.
   * @return
   * <ul>
   * <li>true if the segment is tracked as a detach point.</li>
   * <li>false otherwise.</li>
   * </ul>
   */
  public synchronized boolean isDetachPoint(String segmentId, AbstractSession session) {
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    if (segmentMap == null) {
      return false;
    }
    return segmentMap.get(SegmentState.DETACH_POINT).contains(segmentId);
  }

  /**
   * A map created here always holds both states, so get on either state never returns null while
   * the map is set. Insertion order is kept within each state.
   */
  private Map<SegmentState, Collection<String>> createStateMap() {
    Map<SegmentState, Collection<String>> segmentMap = new HashMap<>();
    segmentMap.put(SegmentState.DETACH_POINT, new LinkedHashSet<String>());
    segmentMap.put(SegmentState.DETACHED, new LinkedHashSet<String>());
    return segmentMap;
  }

  /**
   * Clear all tracked segments of the session. 
   * @param session the session whose segments are tracked.
   */
  public void reset(AbstractSession session) {
    // Both sets are emptied and both keys are removed before the session entry is set to null. The
    // next add then builds a fresh map.
    Map<SegmentState, Collection<String>> segmentMap = getLocal(session);
    if (segmentMap != null) {
      segmentMap.get(SegmentState.DETACH_POINT).clear();
      segmentMap.get(SegmentState.DETACHED).clear();
      segmentMap.remove(SegmentState.DETACH_POINT);
      segmentMap.remove(SegmentState.DETACHED);
      setLocal(session, null);
    }
  }
}
