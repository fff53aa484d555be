/*
 * Exposes the administration of one RemoteSession by passing each call straight on to the matching
 * method of that session. It keeps no state of its own beyond the session reference.
 */
package xDB_9_0_1;

import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;

/**
 * The federation administration of a session on a server: every operation is sent to the server
 * through the session, where a DatabaseAdministration carries it out.
 */
public final class RemoteDatabaseAdministration extends AdminBase
{
    /**
     * Set once; getSession returns this same object, and every operation goes through it.
     */
    private final RemoteSession session;

    public RemoteDatabaseAdministration(RemoteSession session)
    {
        // There is no null check here, so a null session fails only at the first forwarded call,
        // with a NullPointerException.
        this.session = session;
    }

    @Override
    public AbstractSession getSession()
    {
        return session;
    }

    @Override
    public Database createDatabase(String databaseName, String dbaPassword, String path, long maxSize)
    {
        // The returned Database is whatever the session builds; nothing is cached here.
        return session.createDatabase(databaseName, dbaPassword, path, maxSize);
    }

    @Override
    public Database openDatabase(String name)
    {
        return session.openDatabase(name);
    }

    @Override
    public void deleteDatabase(String name)
    {
        session.deleteDatabase(name);
    }

    @Override
    public IterableIterator<String> getDatabaseNames()
    {
        return session.getDatabaseNames();
    }

    @Override
    public boolean hasDatabase(String name)
    {
        return session.hasDatabase(name);
    }

    @Override
    public void setSuperUserPassword(String password)
    {
        session.setSuperUserPassword(password);
    }

    @Override
    public void setLicenseKey(String key)
    {
        session.setLicenseKey(key);
    }

    @Override
    public boolean getKeepLogFiles()
    {
        return session.getKeepLogFiles();
    }

    @Override
    public void setKeepLogFiles(boolean keepLogFiles)
    {
        session.setKeepLogFiles(keepLogFiles);
    }

    @Override
    public void backup(WritableByteChannel out, int options)
    {
        // The two-argument form is the three-argument one with null as the segment list; the
        // session decides what null selects.
        session.backup(out, options, null);
    }

    @Override
    public void backup(WritableByteChannel out, int options, String[] segmentIds)
    {
        // segmentIds is passed on unchanged, including null.
        session.backup(out, options, segmentIds);
    }

    @Override
    public void registerReplicator(String id)
    {
        session.registerReplicator(id);
    }

    @Override
    public void unregisterReplicator(String id)
    {
        session.unregisterReplicator(id);
    }

    @Override
    public IterableIterator<String> getReplicators()
    {
        return session.getReplicators();
    }

    @Override
    public void shutdown(String[] replicatorIds)
    {
        session.shutdown(replicatorIds);
    }

    @Override
    public void suspendDiskWrites(int options)
    {
        session.suspendDiskWrites(options);
    }

    @Override
    public void resumeDiskWrites()
    {
        session.resumeDiskWrites();
    }

    @Override
    public void reconfigureReplicator(String master, String replicatorId)
    {
        session.reconfigureReplicator(master, replicatorId);
    }
}
