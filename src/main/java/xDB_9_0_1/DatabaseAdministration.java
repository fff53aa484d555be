/*
 * Server-side administration bound to one ServerSession. Each operation runs its precondition
 * checks and then delegates to the DatabaseServer taken from the session's storage. Database
 * handles are built by fetching the page a ServerDatabase reports next and wrapping it at offset
 * 0. Most operations that change server state first require that no transaction is running. Those
 * that create or delete databases, or change the password or license key, also refuse to run on a
 * replica.
 */
package xDB_9_0_1;

import com.minetra.error.Assert;
import com.minetra.util.interfaces.IterableIterator;

import java.nio.channels.WritableByteChannel;

public final class DatabaseAdministration extends AdminBase
{
    private final ServerSession session;

    /**
     * Creates a new DatabaseAdministration instance.
     */
    public DatabaseAdministration(ServerSession session) {
        this.session = session;
    }

    @Override
    public AbstractSession getSession() {
        return this.session;
    }

    public DatabaseServer getDatabaseManager() {
        return session.getStorage();
    }

    /**
     * The page is fetched through this session, so createDatabase and openDatabase both return a
     * handle over the page that the ServerDatabase reports.
     */
    private Database toHandle(ServerDatabase db) {
        long dbPage = db.nextPageId();
        Page page = session.getPage(dbPage);
        return new Database(page, 0);
    }

    @Override
    public Database createDatabase(String databaseName, String dbaPassword, String path, long maxSize) {
        // Unlike the other operations, this one requires an open session instead of checking for a
        // transaction. The storage must also be writable and must not be a replica before anything
        // is created.
        getDatabaseManager().checkWritable();
        getDatabaseManager().checkNotReplica();
        session.checkOpen();
        ServerDatabase db = this.getDatabaseManager().createDatabase(session, databaseName, dbaPassword, path, maxSize, false);
        return toHandle(db);
    }

    public void deleteDatabase(String databaseName) {
        this.checkNoTransaction();
        this.getDatabaseManager().checkNotReplica();
        this.getDatabaseManager().deleteDatabase(databaseName, false);
    }

    public IterableIterator<String> getDatabaseNames() {
        return this.getDatabaseManager().getDatabaseNames();
    }
    
    /**
     * @param name the name of the database 
     */
    public boolean hasDatabase(String name) {
        return this.getDatabaseManager().hasDatabase(name);
    }

    public void setSuperUserPassword(String newPassword) {
        this.checkNoTransaction();
        this.getDatabaseManager().checkNotReplica();
        AbstractUser.checkPasswordNotNull(newPassword);
        // A null password is rejected first, and only the form produced by PasswordHasher is
        // handed to the server.
        this.getDatabaseManager().setPassword(PasswordHasher.encryptPassword(newPassword), false);
    }

    public void setLicenseKey(String key) {
        this.checkNoTransaction();
        this.getDatabaseManager().checkNotReplica();
        this.getDatabaseManager().setLicenseKey(key, false);
    }

    @Override
    public Database openDatabase(String name) {
        this.checkNoTransaction();
        return toHandle(this.getDatabaseManager().getDatabase(name));
    }

    public boolean getKeepLogFiles() {
        return this.getDatabaseManager().getKeepLogFiles();
    }

    public void setKeepLogFiles(boolean keepLogFiles) {
        this.checkNoTransaction();
        this.getDatabaseManager().setKeepLogFiles(keepLogFiles);
    }

    /**
     * Backs up every segment, the same as passing null segment ids to the three-argument overload.
     */
    public void backup(WritableByteChannel out, int options) {
        this.checkNoTransaction();
        this.getDatabaseManager().backup(out, options, null);
    }
    
    /**
     * Takes an online backup of the given segments.
     * 
     * @param out
     *        The channel to write to
     * @param options
     *        The backup options
     * @param segmentIds
     *        The segments to be backed up or <code>null</code>
     *        for all segments.
     */
    public void backup(WritableByteChannel out, int options, String[] segmentIds) {
        this.checkNoTransaction();
        this.getDatabaseManager().backup(out, options, segmentIds);
    }    

    /**
     * Registers a replicator at the server. To
     * unregister the replicator use {@link #unregisterReplicator(String)}.
     */
    public void registerReplicator(String id) {
        // The id is validated before the transaction check, so a null id fails whatever the
        // session's state.
        Assert.paramNotNull(id, "id");
        this.checkNoTransaction();
        this.getDatabaseManager().registerReplicator(id);
    }

    /**
     * Unregisters the replicator from the server.
     */
    public void unregisterReplicator(String id) {
        Assert.paramNotNull(id, "id");
        this.checkNoTransaction();
        this.getDatabaseManager().unregisterReplicator(id);
    }

    /**
     * Returns the identifiers of the replicators that were registered.
     */
    public IterableIterator<String> getReplicators() {
        return this.getDatabaseManager().getReplicators();
    }

    public void shutdown(String[] replicatorIds) {
        this.checkNoTransaction();
        // Shutdown requires the session to be closed, the reverse of createDatabase's checkOpen,
        // and then asks storage to stop the listed replicators.
        this.session.checkNotOpen();
        this.getDatabaseManager().stopReplicators(replicatorIds, true);
    }

    /**
     * Temporarily suspends writes to the disk.
     * 
     * @param options the suspend options
     */
    public void suspendDiskWrites(int options) {
        // Pairs with resumeDiskWrites; both only require that no transaction is running.
        this.checkNoTransaction();
        this.getDatabaseManager().suspendDiskWrites(options);
    }

    /**
     * Resumes writes to disk.
     */
    public void resumeDiskWrites() {
        this.checkNoTransaction();
        this.getDatabaseManager().resumeDiskWrites();
    }
    
    public void reconfigureReplicator(String master, String replicatorId) {
        this.checkNoTransaction();
        this.getDatabaseManager().reconfigureReplicator(master, replicatorId);
    }

}
