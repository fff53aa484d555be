/*
 * Segment whose operations are nearly all forwarded to the RemoteSession given at construction,
 * each call passing this segment so the session can tell which segment is meant. isLocal is fixed
 * to false and getSegment always throws, since no local segment object exists. Detach handling
 * combines the session with DetachUtil and SegmentDetachManager: getState first checks DetachUtil
 * for this segment id before asking the session for its stored state, and setDetachPoint updates
 * the session and then SegmentDetachManager.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

/*
 * Collection of methods, redirecting calls from resources to equivalent functions in Session (which may be remote)
 */
public abstract class RemoteSegmentBase extends Segment
{
    /**
     * Target of every delegating call; fixed at construction, so the segment stays bound to one
     * session.
     */
    private final RemoteSession session;

    public RemoteSegmentBase(RemoteSession ses)
    {
        this.session = ses;
    }

    public final RemoteSession getSessionImpl()
    {
        return session;
    }

    @Override
    final public AbstractSession getSession()
    {
        return session;
    }

    @Override
    public final AbstractSegment getSegment()
    {
        // A remote reference has no local segment behind it, so this always throws rather than
        // returning null.
        throw new MinetraException( 2,
                                            "No segment in remote segment reference");
    }

    @Override
    public final boolean isLocal()
    {
        return false;
    }
    
    @Override
    public final FileBase addFile( String path, long maxSize )
    {
        return session.createFileAtPath( this, path, maxSize );
    }
    
    @Override
    public final FileBase getSegmentFile()
    {
        return session.createFile( this );
    }
    
    @Override
    public final IterableIterator<SessionFile> getFiles()
    {
        return session.getFiles( this );
    }
    
    public final long getFreeSpace()
    {
        return session.getSegmentSize(this);
    }
    
    /**
     * Delete the Segment.
     * 
     */
    public final void delete()
    {
        session.deleteSegment( this );
    }
    
    /**
     * Returns the temporary state of the Segment.
     * @return <code>true</code> if the Segment is temporary,
     *           otherwise <code>false</code>
     */
    public final boolean isTemporary()
    {
        return session.isSegmentValid( this );
    }
    
    public final MinetraSegmentIf.SegmentUsage getUsage() 
    {
        return session.getSegmentUsage(this);
    }
        
    @Override
    public final void setUsage( MinetraSegmentIf.SegmentUsage usage )
    {
        session.setSegmentUsage(this, usage);
    }
        
    @Override
    public final void setState( MinetraSegmentIf.SegmentState aState )
    {
        session.setSegmentState( this, aState );
    }

    @Override
    public final void setDetachPoint(boolean isDetachPoint)
    {
        // The session records the flag first; SegmentDetachManager is then given the same flag
        // together with this segment's id and session.
        session.setDetachPoint( this, isDetachPoint );
        SegmentDetachManager.isDetachable( isDetachPoint, getId(), session );
    }

    @Override
    public final void detach(boolean requireDetachPoint)
    {
        // The current detachability is worked out here from the segment id and handed to the
        // session alongside requireDetachPoint, so the session gets both flags in one call.
        session.detachSegment( this, requireDetachPoint, DetachUtil.isSegmentDetachable( getId(), session ));
    }
    
    @Override
    public long getSegmentSize()
    {
        return session.getSegmentPageCount( this );
    }
    
    public MinetraSegmentIf.SegmentState getState()
    {
        // Checks run in a fixed priority: a detachable segment reports DETACHED even if it is also
        // locked, a locked one reports DETACH_POINT, and only when neither holds is the session's
        // own state returned.
        if(      DetachUtil.isSegmentDetachable( getId(), session )) return MinetraSegmentIf.SegmentState.DETACHED;
        else if( DetachUtil.isSegmentLocked( getId(), session )) return MinetraSegmentIf.SegmentState.DETACH_POINT;
        else return session.getSegmentState( this );
    }

    @Override
    public void updateDetachState( boolean detachable, boolean isParentDetachable, boolean isParentOnDetachableSeg,
                         boolean inParent, boolean notInAncestor )
    {
        // All five flags pass through unchanged, in the same order, with this segment prepended.
        session.updateDetachState( this, detachable, isParentDetachable, isParentOnDetachableSeg, inParent, notInAncestor );
    }

    @Override
    public void validateDetachState( boolean detachable, boolean isOnDetachableSeg,
                   boolean inSelf, boolean hasAncestor, boolean inAncestor )
    {
        session.validateDetachState( this, detachable, isOnDetachableSeg, inSelf, hasAncestor, inAncestor );
    }
}
