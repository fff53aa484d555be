package xDB_9_0_1;

import com.minetra.core.j2ee.TransactionalResourceIf;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Keeps the sessions of the XA transactions of one driver by Xid, so that the transactional
 * resources of the driver can find a transaction's session whichever resource started it.
 * Transactions that are prepared but have no session here any more (for instance after a restart)
 * are completed through the driver.
 */
public final class XidSessionRegistry {
    private final MinetraDriverImpl driver;
    private final Map<XaTransactionId, AbstractSession> sessions = new HashMap<XaTransactionId, AbstractSession>();

    public XidSessionRegistry(MinetraDriverImpl driver) {
        this.driver = driver;
    }

    /** A resource that logs in with the given user to the given database. */
    public TransactionalResourceIf getTransactionalResource(String userName, String password, String databaseName) {
        return new SessionXAResource(this, userName, password, databaseName);
    }

    /** A new session of the driver, for local transactions. */
    public AbstractSession createSession() {
        return (AbstractSession) driver.createSession();
    }

    /**
     * A new session for the XA transaction with the given id.
     *
     * @throws XAException XAER_DUPID if the id already has a session
     */
    public AbstractSession createXaSession(Xid xid) throws XAException {
        XaTransactionId key = new XaTransactionId(xid);
        synchronized (sessions) {
            if (sessions.containsKey(key)) {
                throw new XAException(XAException.XAER_DUPID);
            }
            AbstractSession session = createSession();
            sessions.put(key, session);
            return session;
        }
    }

    /**
     * The session of the XA transaction with the given id, or null.
     *
     * @param remove true to remove the session from the registry
     */
    public AbstractSession findSession(Xid xid, boolean remove) {
        XaTransactionId key = new XaTransactionId(xid);
        synchronized (sessions) {
            return remove ? sessions.remove(key) : sessions.get(key);
        }
    }

    /** The ids of the transactions that are prepared in the federation. */
    public Xid[] getPreparedXids() {
        return driver.recover();
    }

    /** Commit a prepared transaction that has no session here. */
    public void commitPrepared(Xid xid) throws XAException {
        driver.commit(xid);
    }

    /** Roll back a prepared transaction that has no session here. */
    public void rollbackPrepared(Xid xid) throws XAException {
        driver.rollback(xid);
    }

    /** Forget a heuristically completed transaction. */
    public void forgetPrepared(Xid xid) throws XAException {
        driver.prepare(xid);
    }
}
