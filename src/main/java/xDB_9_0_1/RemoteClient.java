/*
 * Gives a client-side federation whose operations all run on a server reached over the network. A
 * ConnectionPool is made in the constructor and shared by every session of this client; it hands
 * out and takes back server connections and sockets. Most federation-wide calls follow one shape:
 * create a RemoteSession on this client, send a single request through it, and terminate the
 * session in a finally block, so the session ends even when the request throws. Construction
 * probes the server once to set the page size, and prepareReplicators and releaseResources shut
 * the pool down.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * A federation served by a server elsewhere. Sessions of this client are RemoteSessions, which
 * send their requests over pooled connections; the federation-wide operations are sent through a
 * short-lived session of their own.
 */
public final class RemoteClient extends AbstractFederation
{
    /**
     * Sole owner of this client's server connections. It is terminated when construction fails, by
     * prepareReplicators and by releaseResources.
     */
    private final ConnectionPool pool;

    public RemoteClient(MinetraDriverImpl driver, String host, int port, boolean ssl,
            SocketFactory socketFactory, PageCacheImpl pageCache)
    {
        super(driver, pageCache);
        // The pool is assigned before the probe session below is created from this object.
        pool = new ConnectionPool(this, host, port, ssl, socketFactory);
        // Stays false until the probe has finished, so the outer finally can tell a failed
        // construction from a good one.
        boolean ok = false;
        try {
            RemoteSession session = new RemoteSession(this);
            try {
                // The page size is taken from the server version the session reports. The inner
                // finally ends the probe session even when this call throws.
                setPageSize(session.getServerVersion());
            } finally {
                session.terminate();
            }
            ok = true;
        } finally {
            if (!ok) {
                // A failed probe leaves no open pool behind, because the caller never gets an
                // object it could close.
                pool.terminate();
            }
        }
    }

    /* ---------- connections ---------- */

    /** A connection to the server: an idle one of the pool, or a new one. */
    public ServerConnection openConnection() throws IOException
    {
        // checkOpen runs before the pool is asked, so a connection is requested only when that
        // check passes.
        checkOpen();
        return pool.getConnection();
    }

    /** Return a connection that is no longer used to the pool. */
    public void addConnection(ServerConnection connection)
    {
        // Gives the connection back for reuse. Unlike removeConnection, it is not discarded.
        pool.releaseConnection(connection);
    }

    /** Close a connection that is broken or no longer wanted. */
    public void removeConnection(ServerConnection connection)
    {
        pool.discardConnection(connection);
    }

    /** A new socket to the server, for data connections. */
    public Socket openSocket()
    {
        checkOpen();
        return pool.openSocket();
    }

    /** Ask the server to interrupt the work of the connection with the given client address. */
    public void removeAddress(SocketAddress address)
    {
        // The request sent is registerAddress with the given address, through a session made only
        // for this call.
        RemoteSession session = new RemoteSession(this);
        try {
            session.registerAddress(address);
        } finally {
            session.terminate();
        }
    }

    /* ---------- statistics of the server ---------- */

    public Set<String> getClientNames()
    {
        // Each of these server queries opens and ends its own session, so every call pays one
        // session set-up and tear-down and no state is kept between calls.
        RemoteSession session = new RemoteSession(this);
        try {
            return session.getKeys();
        } finally {
            session.terminate();
        }
    }

    public Number getLongOption(String key)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // Returns the counter value the server reports for key on every call; nothing is
            // cached here.
            return session.getCounter(key);
        } finally {
            session.terminate();
        }
    }

    public Number setLongOption(String key, long value)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // The returned Number is whatever setCounter reports back from the server, not the
            // value passed in.
            return session.setCounter(key, value);
        } finally {
            session.terminate();
        }
    }

    @Override
    public Map<String, Number> collectStatistics()
    {
        // No session is opened here; a new map object built on this client is returned on each
        // call.
        return new RemoteStatisticsMap(this);
    }

    /* ---------- sessions ---------- */

    @Override
    public RemoteSession getServerInfo()
    {
        // Unlike the other methods, the session is not terminated here. The caller owns it and
        // must terminate it.
        checkOpen();
        return new RemoteSession(this);
    }

    @Override
    public void updateRemoteConnections(List<SocketAddress> result)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // The caller's list is handed to the session to be filled, so results arrive through
            // the argument and nothing is returned.
            session.collectSocketAddresses(result);
        } finally {
            session.terminate();
        }
    }

    @Override
    public boolean closeConnection(SocketAddress address)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // The answer is the result of checkAddress on the server; the local pool is not
            // touched.
            return session.checkAddress(address);
        } finally {
            session.terminate();
        }
    }

    /* ---------- federation properties ---------- */

    @Override
    public IterableIterator<String> getDatabaseNames()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            return session.getDatabaseNames();
        } finally {
            session.terminate();
        }
    }

    @Override
    public String getLicenseKey()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            return session.getLicenseKey();
        } finally {
            session.terminate();
        }
    }

    @Override
    public String getStoreName()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // The store name is the server's getServerInfo reply.
            return session.getServerInfo();
        } finally {
            session.terminate();
        }
    }

    @Override
    public int getMaxOpenDataFiles()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            return session.getMaxOpenDataFiles();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void setMaxOpenDataFiles(int numFiles)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // No local copy of the limit is kept; the setting lives only on the server.
            session.setMaxOpenDataFiles(numFiles);
        } finally {
            session.terminate();
        }
    }

    @Override
    public boolean getStoreStackTraceInLock()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            return session.getStoreStackTraceInLock();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.setStoreStackTraceInLock(storeStackTraceInLock);
        } finally {
            session.terminate();
        }
    }

    @Override
    public void printSessionInformation(PrintWriter pw)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.printSessionInformation(pw);
        } finally {
            session.terminate();
        }
    }

    /* ---------- security ---------- */

    @Override
    public void enableJavaAuthentication(String name, MinetraNameHandlerIf nameHandler, Configuration config)
    {
        // The server authenticates its clients; its configuration is made where it runs.
        throw new MinetraException(MinetraException.INVALID_USE,
                "Java authentication is configured at the server");
    }

    @Override
    public void disableJavaAuthentication()
    {
        // Disabling is refused in the same way as enabling, so this client cannot switch
        // authentication either way.
        throw new MinetraException(MinetraException.INVALID_USE,
                "Java authentication is configured at the server");
    }

    @Override
    public boolean usesJavaAuthentication()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            return session.usesJavaAuthentication();
        } finally {
            session.terminate();
        }
    }

    /** Checks the login at the server, through a session that logs in and out again. */
    @Override
    public void setSecurityProperty(String userName, String password, String databaseName)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // A failed login surfaces as loginSession's exception after the session has been
            // terminated; both trailing flags are passed as false.
            session.loginSession(userName, password, databaseName, false, false);
        } finally {
            session.terminate();
        }
    }

    /* ---------- replication ---------- */

    @Override
    public String[] getReplicatorIds()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // The ids are the array returned by getReplicationInfo on the server.
            return session.getReplicationInfo();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void reconfigureReplicator(String master, String replicatorId)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.reconfigureReplicator(master, replicatorId);
        } finally {
            session.terminate();
        }
    }

    /** A client has no transactions of its own to stop; its sessions end with their connections. */
    @Override
    public void startReplicators(String[] replicatorIds, boolean wait)
    {
    }

    @Override
    public void prepareReplicators(String[] replicatorIds)
    {
        // Shuts down the shared pool; the replicator ids are not used.
        pool.terminate();
    }

    @Override
    public void releaseResources()
    {
        // Does the same pool shutdown as prepareReplicators.
        pool.terminate();
    }

    /* ---------- backup and checkpoint control of the server ---------- */

    @Override
    public void setOnline(boolean value)
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // Forwards value as the server's backup flag.
            session.setBackupFlag(value);
        } finally {
            session.terminate();
        }
    }

    @Override
    public void checkpoint()
    {
        // Each server control here maps to one session request: checkpoint sends beginBackup,
        // flush sends endBackup, recover sends startCheckpoint, compact sends endCheckpoint and
        // defragment sends forceCheckpoint.
        RemoteSession session = new RemoteSession(this);
        try {
            session.beginBackup();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void flush()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.endBackup();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void recover()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.startCheckpoint();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void compact()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.endCheckpoint();
        } finally {
            session.terminate();
        }
    }

    @Override
    public void defragment()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            session.forceCheckpoint();
        } finally {
            session.terminate();
        }
    }

    /* ---------- XA ---------- */

    @Override
    public Xid[] recoverXids()
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // The Xids are the reply to the session's recover request.
            return session.recover();
        } finally {
            session.terminate();
        }
    }

    /**
     * Turns a server reply into XA behaviour. The first value tells success and the second carries
     * an XA error code. A reply (false, n) throws an XAException whose errorCode is n; (true, n)
     * returns normally and n is ignored.
     */
    private static void check(Pair<Boolean, Integer> result) throws XAException
    {
        if (!result.first.booleanValue()) {
            throw new XAException(result.second.intValue());
        }
    }

    @Override
    public void startTransaction(Xid xid) throws XAException
    {
        RemoteSession session = new RemoteSession(this);
        try {
            // startTransaction sends xaCommit, endTransaction sends xaRollback and
            // prepareTransaction sends xaPrepare. Each reply goes through check, so a failed reply
            // becomes an XAException.
            check(session.xaCommit(xid));
        } finally {
            session.terminate();
        }
    }

    @Override
    public void endTransaction(Xid xid) throws XAException
    {
        RemoteSession session = new RemoteSession(this);
        try {
            check(session.xaRollback(xid));
        } finally {
            session.terminate();
        }
    }

    @Override
    public void prepareTransaction(Xid xid) throws XAException
    {
        RemoteSession session = new RemoteSession(this);
        try {
            check(session.xaPrepare(xid));
        } finally {
            session.terminate();
        }
    }
}
