/*
 * Runs database work for the XA transaction contract and also for plain local transactions. Local
 * work uses one connected session, created on first use and reused by beginLocalTx, commitLocalTx
 * and rollbackLocalTx. Each XA branch gets its own session, created in start and kept in the
 * shared registry under its Xid so that prepare, commit and rollback can find it later. The
 * activeSession field names the session getSession exposes; begin and start set it, and commit,
 * rollback and end clear it. Most session operations are wrapped in join and then a matching leave
 * or terminate.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.error.MinetraException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Transactional resource that runs work either in a local transaction on its own connected
 * session or in XA transactions whose sessions are kept in a registry by Xid.
 */
public class SessionXAResource implements TransactionalResourceIf {

    private final XidSessionRegistry registry;
    private AbstractSession connectedSession;
    /**
     * Holds connectedSession during a local transaction, or an XA session between start and end,
     * and is null otherwise; start refuses to run while it is set.
     */
    private AbstractSession activeSession;
    private final String userName;
    private final String password;
    private final String databaseName;
    private int waitOption = -1;
    private boolean readOnly;
    /**
     * Passed to setSnapshotTime on every session that start creates with TMNOFLAGS.
     */
    private long preparedStateTimeout = 60000;
    /**
     * True only between a recover call with TMSTARTRSCAN alone and the matching TMENDRSCAN; it
     * decides whether TMNOFLAGS and TMENDRSCAN scans are accepted.
     */
    private boolean recovering = false;

    public SessionXAResource(XidSessionRegistry registry, String userName, String password, String databaseName) {
        this.registry = registry;
        this.userName = userName;
        this.password = password;
        this.databaseName = databaseName;
    }

    /**
     * Connects with the stored credentials only on first use, so every later local transaction
     * runs on this same session.
     */
    private AbstractSession getConnectedSession() {
        if (connectedSession == null) {
            connectedSession = registry.createSession();
            connectedSession.connect(userName, password, databaseName);
        }
        return connectedSession;
    }

    private AbstractSession getActiveSession() {
        // Without a current transaction there is no session to hand out, so getSession fails with
        // MinetraException 400.
        if (activeSession == null) {
            throw new MinetraException(400);
        }
        return activeSession;
    }

    /**
     * Cleans up only the local session: an open one is joined and rolled back before it is
     * terminated. XA sessions stay in the registry.
     */
    public void destroy() {
        if (connectedSession != null) {
            if (connectedSession.isOpen()) {
                connectedSession.join();
                connectedSession.rollback();
            }
            connectedSession.terminate();
        }
    }
    
    public void setWaitOption(int waitOption) {
        this.waitOption = waitOption;
    }
    
    public void setReadOnlyMode(boolean readOnly) {
        this.readOnly = readOnly; 
    }

    public long getPreparedStateTimeout() {
        return preparedStateTimeout;
    }

    public void setPreparedStateTimeout(long timeout) {
        this.preparedStateTimeout = timeout;
    }

    @Override
    public MinetraSessionIf getSession() {
        return getActiveSession();
    }

    @Override
    public void beginLocalTx() {
        AbstractSession session = getConnectedSession();
        session.join();
        try {
            session.setWaitOption(waitOption);
            session.setReadOnlyMode(readOnly);
            session.begin();
        } finally {
            session.leave();
        }
        // Set only after begin returns, so a failed begin leaves no active session.
        this.activeSession = session;
    }

    @Override
    public void commitLocalTx() {
        AbstractSession session = getConnectedSession();
        session.join();
        try {
            session.commit();
        } finally {
            session.leave();
        }
        // Cleared only after commit succeeds; if commit throws, activeSession stays set and start
        // keeps refusing with XAER_OUTSIDE.
        this.activeSession = null;
    }

    @Override
    public void rollbackLocalTx() {
        AbstractSession session = getConnectedSession();
        session.join();
        try {
            session.rollback();
        } finally {
            session.leave();
        }
        this.activeSession = null;
    }

    @Override
    public void start(Xid xid, int flags) throws XAException {
        // Only new, resumed or joined branches are valid here; any other flag gives XAER_INVAL.
        if ((flags != XAResource.TMNOFLAGS) && (flags != XAResource.TMRESUME) && (flags != XAResource.TMJOIN)) {
            throw new XAException(XAException.XAER_INVAL);
        }
        try {
            if (activeSession != null) {
                // A running local transaction gives XAER_OUTSIDE, while an XA branch already
                // active on this resource gives XAER_PROTO.
                int code = (activeSession == connectedSession) ? XAException.XAER_OUTSIDE : XAException.XAER_PROTO;
                throw new XAException(code);
            }
            AbstractSession session;
            if ((flags == XAResource.TMRESUME) || (flags == XAResource.TMJOIN)) {
                // Resume and join reuse the session registered under the Xid, looked up with false
                // unlike the lookups that end a session; an unknown Xid gives XAER_NOTA.
                session = registry.findSession(xid, false);
                if (session == null) {
                    throw new XAException(XAException.XAER_NOTA);
                }
            } else {
                session = registry.createXaSession(xid);
                try {
                    session.setWaitOption(waitOption);
                    session.setReadOnlyMode(readOnly);
                    // Wait and read-only options are set before connect, and begin opens the
                    // branch's transaction.
                    session.closeStore(true);
                    session.setSnapshotTime(preparedStateTimeout);
                    session.connect(userName, password, databaseName);
                    session.begin();
                } catch (RuntimeException e) {
                    // On failure the session is looked up with true as in commit and rollback,
                    // then terminated and left before the original exception is rethrown.
                    registry.findSession(xid, true);
                    try {
                        session.terminate();
                    } finally {
                        session.leave();
                    }
                    throw e;
                }
                session.leave();
            }
            // Each start raises the join count and each end lowers it again.
            session.incrementJoinCount();
            activeSession = session;
        } catch (MinetraException xe) {
            // Session errors surface to the transaction manager as XAER_RMFAIL with the original
            // as cause.
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    @Override
    public void end(Xid xid, int flags) throws XAException {
        if ((flags != XAResource.TMFAIL) && (flags != XAResource.TMSUCCESS) && (flags != XAResource.TMSUSPEND)) {
            throw new XAException(XAException.XAER_INVAL);
        }
        // Ending when no branch is active returns quietly. TMFAIL, TMSUCCESS and TMSUSPEND are all
        // handled alike: the join count drops and activeSession is cleared.
        if (activeSession == null) {
            return;
        }
        if (activeSession == connectedSession) {
            throw new XAException(XAException.XAER_OUTSIDE);
        }
        activeSession.decrementJoinCount();
        activeSession = null;
    }

    @Override
    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            // When no session is registered under the Xid, the commit goes to the registry's
            // commitPrepared instead.
            AbstractSession session = registry.findSession(xid, true);
            if (session != null) {
                commitSession(session, onePhase);
            } else {
                commitOrphan(xid);
            }
        } catch (MinetraException xe) {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    private void commitSession(AbstractSession session, boolean onePhase) throws XAException {
        session.join();
        try {
            session.commit();
        } catch (Exception e) {
            session.rollback();
            // A failed one-phase commit reports XA_RBROLLBACK, while a failed two-phase commit
            // reports XA_HEURRB; both roll the session back first.
            int code = onePhase ? XAException.XA_RBROLLBACK : XAException.XA_HEURRB;
            XAException xa = new XAException(code);
            xa.initCause(e);
            throw xa;
        } finally {
            // Terminate runs in finally, so the session is ended whether commit succeeded or not.
            session.terminate();
        }
    }

    private void commitOrphan(Xid xid) throws XAException {
        registry.commitPrepared(xid);
    }

    @Override
    public void rollback(Xid xid) throws XAException {
        try {
            // Mirrors commit: a registered session is rolled back and terminated, otherwise the
            // registry's rollbackPrepared handles the Xid.
            AbstractSession session = registry.findSession(xid, true);
            if (session != null) {
                rollbackSession(session);
            } else {
                rollbackOrphan(xid);
            }
        } catch (MinetraException xe) {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    private void rollbackSession(AbstractSession session) throws XAException {
        session.join();
        try {
            session.rollback();
        } finally {
            session.terminate();
        }
    }

    private void rollbackOrphan(Xid xid) throws XAException {
        registry.rollbackPrepared(xid);
    }

    @Override
    public void forget(Xid xid) throws XAException {
        assert (registry.findSession(xid, true) == null);
        registry.forgetPrepared(xid);
    }

    @Override
    public int getTransactionTimeout() throws XAException {
        // Returning 0 and refusing setTransactionTimeout means this resource exposes no
        // transaction timeout.
        return 0;
    }

    @Override
    public boolean isSameRM(XAResource xares) throws XAException {
        if (xares instanceof SessionXAResource) {
            // Two resources count as the same resource manager only when they share one registry
            // instance.
            return ((SessionXAResource) xares).registry == registry;
        }
        return false;
    }

    @Override
    public int prepare(Xid xid) throws XAException {
        try {
            AbstractSession session = registry.findSession(xid, false);
            if (session == null) {
                throw new XAException(XAException.XAER_NOTA);
            }
            session.join();
            // Stays -1 if prepare throws, so the status check below also runs the cleanup for that
            // case.
            int status = -1;
            Exception exception = null;
            try {
                try {
                    status = session.prepare(xid);
                } catch (Exception e) {
                    exception = e;
                }
                // Any result other than XA_OK, an exception's -1 included, drops the session from
                // the registry, rolls it back and terminates it. If prepare threw, XA_RBROLLBACK
                // is then raised with the cause; otherwise the status is returned.
                if (status != XAResource.XA_OK) {
                    registry.findSession(xid, true);
                    session.rollback();
                    session.terminate();
                }
                if (exception != null) {
                    XAException xa = new XAException(XAException.XA_RBROLLBACK);
                    xa.initCause(exception);
                    throw xa;
                }
                return status;
            } finally {
                session.leave();
            }
        } catch (MinetraException xe) {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    @Override
    public Xid[] recover(int flags) throws XAException {
        // The only accepted flags are TMSTARTRSCAN, TMENDRSCAN, TMNOFLAGS and the start and end
        // pair combined.
        if ((flags != XAResource.TMSTARTRSCAN) && (flags != XAResource.TMENDRSCAN) && (flags != XAResource.TMNOFLAGS)
                && (flags != (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))) {
            throw new XAException(XAException.XAER_INVAL);
        }
        try {
            if ((flags & XAResource.TMSTARTRSCAN) != 0) {
                // A scan started with TMSTARTRSCAN alone leaves recovering true, so later
                // TMNOFLAGS calls return empty arrays until TMENDRSCAN clears it. A combined start
                // and end call returns the prepared Xids and leaves recovering false.
                recovering = (flags == XAResource.TMSTARTRSCAN);
                return registry.getPreparedXids();
            } else if (flags == XAResource.TMNOFLAGS) {
                if (recovering) {
                    return new Xid[0];
                } else {
                    throw new XAException(XAException.XAER_INVAL);
                }
            } else {
                // TMENDRSCAN without an open scan gives XAER_INVAL.
                if (!recovering) {
                    throw new XAException(XAException.XAER_INVAL);
                }
                recovering = false;
                return new Xid[0];
            }
        } catch (MinetraException xe) {
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(xe);
            throw xa;
        }
    }

    @Override
    public boolean setTransactionTimeout(int seconds) throws XAException {
        return false;
    }

}
