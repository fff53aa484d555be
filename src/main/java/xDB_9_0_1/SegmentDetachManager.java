/*
 * Tracks, through one shared instance, which segments each session has marked as detach points or
 * as detached, and finishes their detach when the session's work ends. The static helpers forward
 * to that instance's session-local store. onSessionClose snapshots a session's record into a
 * pending task. detachSegments later runs that task, or, if there is none, detaches straight from
 * the live record and then resets it. onDowngradeLocks instead returns the external indexes of
 * detach-point segments still in use to read/write and resets the record.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Keeps track per session of segments that reached the detach point or are detached, and
 * completes their detach.
 */
public class SegmentDetachManager extends SegmentStateStore
{

	private static final SegmentDetachManager INSTANCE= new SegmentDetachManager();

	/** The database of the segments a session detaches: a superuser session has no current one. */
	private static final SessionLocal<Database> DATABASE= new SessionLocal<Database>();

	public static SegmentDetachManager getInstance()
	{
		return INSTANCE;
	}

	public static void updateSegment(boolean isDetachPoint, String segmentId, AbstractSession session)
	{
		INSTANCE.addSegment(isDetachPoint, segmentId, session);
	}

	public static void updateSegments(boolean isDetachPoint, Collection<String> segmentIds, AbstractSession session)
	{
		INSTANCE.addSegments(isDetachPoint, segmentIds, session);
	}

	public static void setDatabase(Database database, AbstractSession session)
	{
		DATABASE.setLocal(session, database);
	}

	/**
	 * Falls back to the session's own database when setDatabase was never called for this session.
	 */
	private static Database getDatabase(AbstractSession session)
	{
		Database database= DATABASE.getLocal(session);
		return database != null ? database : session.getDatabase();
	}

	public static boolean isDetachable(boolean isDetachPoint, String segmentId, AbstractSession session)
	{
		return INSTANCE.removeSegment(isDetachPoint, segmentId, session);
	}

	public static boolean isUnused(String segmentId, AbstractSession session)
	{
		return INSTANCE.containsSegment(segmentId, session);
	}

	@Override
	public void onDowngradeLocks(AbstractSession session, boolean downgradeLocks)
	{
		// The downgradeLocks flag is not consulted, so every call refreshes the locks and resets
		// the session's record.
		refreshSegmentLocks(session);
	}

	/** Per committing session, the detach of its recorded segments, run once the commit has ended. */
	private final Map<AbstractSession, Runnable> committing= Collections.synchronizedMap(new IdentityHashMap<AbstractSession, Runnable>());

	@Override
	public void onSessionClose(AbstractSession session)
	{
		// the commit still writes to the segments: detachSegments detaches them after it
		Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap= getLocal(session);
		// With no recorded segments nothing stays pending, and any task left from an earlier close
		// of this session is dropped.
		if (segmentMap == null)
			committing.remove(session);
		else
		{
			// The database is resolved here and captured by the task, so the task uses the
			// database in effect at close.
			Database database= getDatabase(session);
			// The sets are copied so that later changes to the session's live record do not alter
			// what the pending task detaches.
			Map<MinetraSegmentIf.SegmentState, Collection<String>> recorded= new HashMap<MinetraSegmentIf.SegmentState, Collection<String>>();
			for (Map.Entry<MinetraSegmentIf.SegmentState, Collection<String>> entry : segmentMap.entrySet())
				recorded.put(entry.getKey(), new LinkedHashSet<String>(entry.getValue()));
			committing.put(session, () -> completeDetach(database, recorded));
		}
	}

	public void detachSegments(AbstractSession session)
	{
		// Removing the task before running it means a pending task runs at most once. Without a
		// task, the live record is detached directly and then reset.
		Runnable committed= committing.remove(session);
		if (committed != null)
			committed.run();
		else if (getLocal(session) != null)
		{
			completeDetach(getDatabase(session), getLocal(session));
			reset(session);
		}
		session.userData= null;
	}

	/** Detaches the recorded segments as their transaction ends. */
	private void completeDetach(Database database, Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap)
	{
		// Detach points are completed first with true, then detached segments with false.
		for (String detachPoint : segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT))
			database.getSegment(detachPoint).completeDetach(true);
		for (String detached : segmentMap.get(MinetraSegmentIf.SegmentState.DETACHED))
			database.getSegment(detached).completeDetach(false);
	}

	private void refreshSegmentLocks(AbstractSession session)
	{
		@SuppressWarnings("unchecked")
		Map<MinetraSegmentIf.SegmentState, Collection<String>> segmentMap= getLocal(session);
		if (segmentMap == null)
			return;
		Collection<String> detachPointSet= segmentMap.get(MinetraSegmentIf.SegmentState.DETACH_POINT);

		// the indexes of detach-point segments still in use are set back to read/write
		for (String detachPoint : detachPointSet)
			if (getDatabase(session).getSegment(detachPoint).getUsage() != MinetraSegmentIf.SegmentUsage.UNUSED)
			{
				// The library is read from the segment's root page. Only indexes whose concurrent
				// index is an ExternalIndex are changed.
				Library lib= Library.forPage(session.getPage(getDatabase(session).getSegment(detachPoint).getRootPageId()), 0);
				for (AbstractIndex i : lib.getIndexes())
					if (i.getConcurrentIndex() instanceof ExternalIndex)
						((ExternalIndex) i.getConcurrentIndex()).setIndexState(MinetraSegmentIf.SegmentState.READ_WRITE);
			}
		// The record is reset after the loop whether or not any index was changed.
		reset(session);
	}

}
