package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.error.MinetraInterruptedException;
import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.IndexPluginType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.SegmentType;
import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;
import com.minetra.plugin.interfaces.MinetraIndexPluginIf;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.util.LicenseKeyCheck;
import com.minetra.util.interfaces.IterableIterator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.security.auth.login.Configuration;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.apache.xmlbeans.XmlException;

/* Server for a federation that is described by a bootstrap file */
public final class DatabaseServer extends AbstractFederation {
    private final boolean readOnly;
    private final TransactionManager transactionManager;
    private final LockConfig lockConfig = new LockConfig();
    private final LatchTable pageMapper = new LatchTable();
    private final ReplicationState replicationState = new ReplicationState();
    private final LogFiles logManager;
    private final Checkpointer checkpointer;
    private final IndexCleaner cleaner;
    private final PageOwnerMap lockTable = new PageOwnerMap();

    /**
     * Indexed by data file id; null slots are free ids.
     */
    private DataFile[] dataFiles = new DataFile[0];
    /**
     * Insertion order is kept, so databases are written back to the bootstrap in the order they
     * were loaded or added.
     */
    private final Map<String, ServerDatabase> databases = new LinkedHashMap<>();

    private final String bsFilename; // bootstrap filename
    private RandomAccessFile lockFile;
    private String lockPropertyName;
    private java.nio.channels.FileLock fileLock;
    private String logPath;
    private long logId;

    private String licenseKey;
    private String password;
    private final ShutdownHook shutdownHook;
    private boolean keepLogFiles;
    private int backupCount;
    private boolean backupInProgress;
    /* version string stored in the bootstrap file */
    private String version;

    private final DataFileCache dataFileCache = new DataFileCache();

    private Configuration jaasConfiguration;
    private String jaasEntry; // JAAS configuration entry
    private MinetraNameHandlerIf nameHandler;
    private int replicaMode; // 0 = master, 1 = replica, 2 = replica to master
                             // handover
    private ReplicationSlave replicationSlave;
    private final Map<String, ReplicationMaster> replicators = new LinkedHashMap<>();
    /**
     * Iteration must hold this map's monitor.
     */
    private final Map<String, Integer> replicatorOpenLogFiles = Collections.synchronizedMap(new HashMap<String, Integer>());

    private final Set<PluginHandle> indexPlugins = new CopyOnWriteArraySet<>();
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(5);

    @Statistic(name = "file pages read", index = 0)
    private long pageReads;
    @Statistic(name = "file pages written", index = 1)
    private long pageWrites;
	
	@Statistic(name = "transaction commits", index = 2)
	public long transactionCommits;
	@Statistic(name = "transaction rollbacks", index = 3)
	public long transactionRollbacks;
	@Statistic(name = "transaction checkpoints", index = 4)
	public long transactionCheckpoints;
	
	public volatile boolean detaching; // Flush operation sets this to true
	public Lock lock = new ReentrantLock();
	public Condition detachFinished = lock.newCondition();
	public Condition detachWait = lock.newCondition();
	
    public DatabaseServer(MinetraDriverImpl drv, String bsFilename, PageCacheImpl pageCache,
            String masterhost, int masterport, boolean masterSSL, SocketFactory masterSocketFactory,
            String replicatorId, MinetraFederationFactoryIf.PathMapper mapper) {
        super(drv, pageCache);
        // Any failure, not only IOException, leaves ok false, and abort then releases whatever was
        // set up. Errors from abort are swallowed so the original exception propagates.
        boolean ok = false;
        try {
            this.bsFilename = bsFilename;

            /* optionally setup locking, load configuration and bootstrap log */
            readOnly = !loadConfiguration();

            /*
             * initialize transaction manager, log manager, cleaner,
             * checkpointer, replication as required
             */
            boolean replicator = masterhost != null;
            // A read-only federation has no transaction manager, log manager, checkpointer or
            // cleaner, and their getters return null.
            if (readOnly) {
                if (replicator) {
                    throw new MinetraException(100, "Cannot replicate to readonly federation");
                }
                transactionManager = null;
                logManager = null;
                checkpointer = null;
                cleaner = null;
            } else {
                // Runs before the log manager exists. saveConfiguration(null) writes no log
                // record, so it does not need one.
                initializeVersion();
                transactionManager = new TransactionManager(this);
                this.logManager = new LogFiles(this, getFile(logPath), logId);
                checkpointer = new Checkpointer(this);
                cleaner = new IndexCleaner(this);

                /* recover database */
                getBufferPool().attach(this);
                HashMap<Long, ServerSession> recoveryTransactions = new HashMap<>();
                notifyRecoveryRedo(true);
                long maxTransactionId = logManager.recover(recoveryTransactions, mapper);
                notifyRecoveryRedo(false);
                // Seeds the manager with the highest transaction id found in the log, so new ids
                // continue past the recovered ones.
                transactionManager.setMaxTransactionId(maxTransactionId);
               
                // A replica hands the recovered sessions to the slave. The log manager is not
                // activated and the cleaner is not started; turnReplicatorIntoMaster does both
                // later.
                if (replicator) {
                    replicaMode = 1;
                    replicationSlave = new ReplicationSlave(this, masterhost, masterport,
                            masterSSL, masterSocketFactory, replicatorId, mapper,
                            recoveryTransactions);
                    // Called only after the log manager is created, because updateOldestOpenLog
                    // writes a checkpoint through it.
                    updateOldestOpenLog();
                    replicationSlave.start();
                } else {
                    /* allow the oldest open log to be cleaned up */
                    updateOldestOpenLog();

                    // Release finished recovery sessions and collect the
                    // incomplete ones
                    Collection<ServerSession> sessions = recoveryTransactions.values();
                    HashMap<Long, ServerSession> incompleteSessions = new HashMap<>();
                    for (ServerSession t : sessions) {
                        if (t.hasPendingWork() && t.getLastLsn() != 0) {
                            t.leave();
                        } else {
                            incompleteSessions.put(t.getOpenPageId(), t);
                        }
                    }

                    // Store information about prepared transactions
                    logManager.endTransactions(incompleteSessions);
                    logManager.startWriter();
                    cleaner.start();
                }
                checkpointer.start();
    
                transactionManager.scheduleTimeouts(scheduler);
            }
            // The hook is registered only after everything else has succeeded.
            shutdownHook = new ShutdownHook(this);
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            ok = true;
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } finally {
            if (!ok) {
                try {
                    abort(null);
                } catch (Throwable e) {
                }
            }
        }
    }

    /** Initialize version info for a new bootstrap file. */
    private void initializeVersion() {
        checkWritable();
        synchronized (getDatabaseMonitor()) {
            // Rewrites the file only when its version is not "xDB 9.0". loadConfiguration has
            // already rejected unsupported versions.
            if (!hasCurrentVersion()) {
                version = "xDB 9.0";
                MinetraException exc = saveConfiguration(null);
                if (exc != null) {
                    throw exc;
                }
            }
        }
    }

    /**
     * Notify all plugins that recovery redo starts/ends.
     */
    private void notifyRecoveryRedo(boolean start) {
        for (PluginHandle cPlugin : getIndexPlugins()) {
            MinetraIndexPluginIf plugin = cPlugin.getPlugin();
            if (plugin != null) {
                if (start) {
                    plugin.startRecoveryRedo();
                } else {
                    plugin.endRecoveryRedo();
                }
            }
        }
    }

    /**
     * Create a new daemon thread that reports uncaught exceptions to this
     * server.
     */
    @Override
    public Thread newThread(Runnable target, String name) {
        Thread thread = new Thread(target, name);
        thread.setUncaughtExceptionHandler(this);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * @return true if the underlying federation is read only
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** Throw exception if the current database is readonly. */
    public void checkWritable() {
        if (isReadOnly()) {
            throw new MinetraException(8009);
        }
    }

    /* Get an exclusive lock on the bootstrap file */
    private void lockFile() throws IOException {
        File bsfile = new File(bsFilename);

        // The key uses the canonical path, so opening the same bootstrap file twice in this JVM is
        // detected even through different relative paths.
        lockPropertyName = "com.minetra.kernel.serverLock" + bsfile.getCanonicalPath();
        String oldValue = System.getProperty(lockPropertyName);
        if ("true".equals(oldValue)) {
            throw new MinetraException(300, bsfile.getAbsolutePath());
        }
        // The property is set before any check that can throw. A failure then goes through abort
        // and releaseLocks, which resets the property to "false" because lockPropertyName is
        // already set.
        System.setProperty(lockPropertyName, "true");

        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        }

        lockFile = new RandomAccessFile(bsfile, "rw");
        try {
            // Exclusive lock on the first byte only. A null result means another process holds it;
            // OverlappingFileLockException means this JVM already holds an overlapping lock.
            fileLock = lockFile.getChannel().tryLock(0, 1, false);
        } catch (OverlappingFileLockException e) {
            throw new MinetraException(300, bsfile.getAbsolutePath());
        }
        if (fileLock == null) {
            throw new MinetraException(300, bsfile.getAbsolutePath());
        }
    }

    /* Internal
     * load configuration from the bootstrap document
     */
    private void loadServerDocument(FileInputStream input) throws XmlException, IOException {
        ServerDocument document = ServerDocument.Factory.parse(input);
        ServerType server = document.getServer();
        version = server.getVersion();
        setPageSize(server.getPagesize());
        licenseKey = server.getLicense();
        password = server.getPasswd();
        LogType log = server.getLog();
        logPath = log.getPath();
        logId = log.getId();
        keepLogFiles = log.getKeepLogFiles();
        for (DatabaseType database : server.getDatabaseList()) {
            String name = database.getName();
            ServerDatabase db = new ServerDatabase(this, name);
            databases.put(name, db);
            for (SegmentType segment : database.getSegmentList()) {
                // Stored state and usage strings are uppercased to match the enum constants. An
                // unknown value makes valueOf throw IllegalArgumentException.
                MinetraSegmentIf.SegmentState state = MinetraSegmentIf.SegmentState.valueOf(segment.getState().toUpperCase());
                MinetraSegmentIf.SegmentUsage usage = MinetraSegmentIf.SegmentUsage.valueOf(segment.getUsage().toUpperCase());
                AbstractSegment seg = AbstractSegment.create(db, segment.getId(), segment.getTemp(), segment.getVersion(), state, usage);
                db.addSegment(seg);
                for (FileType file : segment.getFileList()) {
                    String path = file.getPath();
                    int id = file.getId();
                    DataFile datafile = new DataFile(seg, getFile(path), path, id, readOnly, state == MinetraSegmentIf.SegmentState.DETACHED || state == MinetraSegmentIf.SegmentState.DETACH_POINT);
                    seg.addDatafile(datafile);
                    registerDataFile(id, datafile);
                }
            }
        }
        for (ReplicatorType replicator : server.getReplicatorList()) {
            // Registered replicators start with a null master until attachReplicator sets one.
            replicators.put(replicator.getId(), null);
        }
        for (IndexPluginType plugin : server.getIndexPluginList()) {
            indexPlugins.add(new PluginHandle(this, plugin.getFactoryClass(), plugin.getName()));
        }
    }

    /* Internal
     * load configuration from bootstrap file, return true if read-write
     */
    private boolean loadConfiguration() throws IOException {
        File bsfile = new File(bsFilename);

        if (!bsfile.isFile()) {
            throw new MinetraException(452, bsfile.getAbsolutePath());
        }
        // Write permission on the bootstrap file alone decides read-write or read-only mode.
        boolean readwrite = bsfile.canWrite();
        if (readwrite) {
            // Locks the file and releases it at once, so a federation that is already open fails
            // before parsing. The lock is taken for good only after the version check below, and
            // none is held in between.
            lockFile();
            releaseLocks(); // only check that the file can be locked
        }
        FileInputStream input = new FileInputStream(bsFilename);
        try {
            loadServerDocument(input);
        } catch (XmlException e) {
            throw new MinetraException(8000, e);
        } finally {
            input.close();
        }
        // Accepts the current version or any version the driver supports. Older supported versions
        // are rewritten by initializeVersion on a writable open.
        if(!hasCurrentVersion() && !MinetraDriverImpl.isSupportedVersion(version)) {
            throw new MinetraException(453,
                    new String[] {"xDB 9.0", version});
        }
        if (readwrite) {
            lockFile();
        }
        return readwrite;
    }

    private boolean hasCurrentVersion() {
        return "xDB 9.0".equals(version);
    }

    private void registerDataFile(int id, DataFile file) {
        // Grows the array to exactly id+1. With length 3 and id 7 the new length is 8, and slots 3
        // to 6 stay null; readers must allow for null slots.
        if (id >= dataFiles.length) {
            DataFile[] nf = new DataFile[id + 1];
            System.arraycopy(dataFiles, 0, nf, 0, dataFiles.length);
            dataFiles = nf;
        }
        dataFiles[id] = file;
    }

    /**
     * Obtain monitor for the map of database objects of this server.
     *
     * @return the monitor object
     */
    public Object getDatabaseMonitor() {
        checkOpen();
        // The databases map also serves as the monitor for bootstrap changes. saveConfiguration,
        // createDataFile and removeDataFile assert that it is held.
        return databases;
    }

    /* Internal - Write configuration to the given file. */
    private void writeServerDocument(File file) throws IOException {
        FederationBootstrap.writeBootstrap(file, version, getPageSize(), licenseKey, password,
                logPath, logId, keepLogFiles, replicators, databases.values(), indexPlugins);
    }

    private void releaseLocks() throws IOException {
        if (lockPropertyName != null) {
            System.setProperty(lockPropertyName, "false");
            lockPropertyName = null;
        }
        if (fileLock != null) {
            FileLock lock = fileLock;
            fileLock = null;
            lock.release();
        }
        if (lockFile != null) {
            RandomAccessFile file = lockFile;
            lockFile = null;
            file.close();
        }
    }

    /**
     * Save configuration to bootstrap file, optionally writing a record to
     * the log. Must already hold monitor for {@link #getDatabaseMonitor}
     *
     * @param logRecord
     *            log record for bootstrap log file, or null
     * @return exception or null
     */
    public MinetraException saveConfiguration(byte[] logRecord) {
        assert Thread.holdsLock(getDatabaseMonitor());
        File newfile, currentfile, oldfile;
        try {
            checkWritable();

            // The document goes to a ".new" file and is parsed back before the current file is
            // touched. A document that cannot be parsed therefore fails here, while the live
            // bootstrap is still intact.
            String newfilename = bsFilename+".new";
            newfile = new File(newfilename);

            writeServerDocument(newfile);
            // test parse new file - throwing exception here avoids horrible
            // renaming problems later
            ServerDocument.Factory.parse(newfile);

            // we need to close the original RandomAccessFile in order to
            // guarantee that it can be renamed
            releaseLocks();
            // The bootstrap file is unlocked from here until lockFile() below. The rename needs
            // the RandomAccessFile closed, and other openers are not kept out while it is closed.
            currentfile = new File(bsFilename);

            String oldfilename = bsFilename+".old";
            oldfile = new File(oldfilename);

            // Any earlier ".old" copy is removed first so that the rename of the current file to
            // ".old" can succeed.
            oldfile.delete();
            if (!currentfile.renameTo(oldfile)) {
                throw new IOException("Could not rename "+currentfile.getAbsolutePath() + " to "+oldfile.getAbsolutePath());
            }

            /* put new bootstrap information into the log and flush */
            if (logRecord != null) {
                LogFiles lm = getLogManager();
                long lsn = lm.append(logRecord, logRecord.length);
                lm.flushTo(lsn);
                lm.sync();
            }

        } catch(Throwable t) {
            // Failures up to this point are returned, not thrown. Callers use the returned
            // exception to undo the in-memory change they made before calling.
            return new MinetraException(2006,t);
        }

        try {
            // If the final rename fails, the ".old" copy is moved back. Failures from here on are
            // reported and thrown as 8001 instead of being returned, so callers do not undo their
            // in-memory change.
            if (!newfile.renameTo(currentfile)) {
                oldfile.renameTo(currentfile);
                throw new IOException("Could not rename "+newfile.getAbsolutePath() + " to "+currentfile.getAbsolutePath());
            }
            // Takes the exclusive lock again, this time on the newly renamed file.
            lockFile();
            return null;
        } catch(Throwable t) {
            reportException(t);
            throw new MinetraException(8001, t);
        }
    }

    /**
     * Return the locked file for the database.
     *
     * @return the locked file for the database
     */
    public RandomAccessFile getLockFile() {
        assert Thread.holdsLock(getDatabaseMonitor());
        return lockFile;
    }

    /**
     * Return the data file that contains the page, or null if there is none.
     *
     * @param pageid
     *            the page id
     * @see #getDataFileForPage
     */
    public DataFile getDataFile(long pageid) {
        int fileno = getFileNumber(pageid);
        // Ids past the end and freed slots both give null.
        if (fileno >= dataFiles.length) {
            return null;
        }
        return dataFiles[fileno];
    }

    /**
     * Page number times page size. For example, page number 3 with a page size of 4096 gives
     * offset 12288.
     */
    private long pageOffset(long pageid) {
        return getPageNumber(pageid) * getPageSize();
    }

    /**
     * Read the given page from disk.
     *
     * @param pageid
     *            the id of the page to read
     * @param data
     *            where to read the data
     */
    public void readPage(long pageid, byte[] data) {
        checkOpen();
        long offset = pageOffset(pageid);
        DataFile file = getDataFileForPage(pageid);
        pageReads++;
        dataFileCache.readPage(file, offset, data);
    }

    /**
     * Write the given page to disk.
     *
     * @param pageid
     *            the id of the page to write
     * @param data
     *            the data to write
     */
    public void writePage(long pageid, byte[] data) {
        checkOpen();
        long offset = pageOffset(pageid);
        DataFile file = getDataFileForPage(pageid);
        pageWrites++;
        dataFileCache.writePage(file, offset, data);
    }

    private DataFile getDataFileForPage(long pageid) {
        DataFile file = getDataFile(pageid);
        if (file == null) {
            throw new MinetraException(2, "No file found for pageid " + Long.toHexString(pageid));
        }
        return file;
    }

    /**
     * Sync all the data files in this database.
     *
     * @param metadata true to sync metadata as well as data
     */
    public void syncDataFiles(boolean metadata) {
        for (int i = 0; i < dataFiles.length; i++) {
            DataFile f = dataFiles[i];
            if (f != null) {
                dataFileCache.sync(f, metadata);
            }
        }
    }

    /**
     * Get the transaction manager for the server.
     *
     * @return the transaction manager
     */
    public TransactionManager getTransactionManager() {
        checkOpen();
        return transactionManager;
    }

    /** Get the lock configuration for the database. */
    public LockConfig getLockConfig() {
        return lockConfig;
    }

    /** Get the page mapper for this database. */
    public LatchTable getPageMapper() {
        return pageMapper;
    }

    /** Get the object that collects information about the replication state. */
    public ReplicationState getReplicationState() {
        return replicationState;
    }

    /**
     * Get the checkpointer for this database.
     *
     * @return the checkpointer
     */
    public Checkpointer getCheckpointer() {
        checkOpen();
        return checkpointer;
    }

    /**
     * Return the page clean-up service for this database.
     *
     * @return the page cleaner
     */
    public IndexCleaner getCleaner() {
        checkOpen();
        return cleaner;
    }

    /**
     * Get the object that controls which sessions own which pages.
     *
     * @return the lock table
     */
    public PageOwnerMap getLockTable() {
        return lockTable;
    }

    /**
     * Get the log manager for the server.
     *
     * @return the log manager
     */
    public LogFiles getLogManager() {
        checkOpen();
        return logManager;
    }

    /**
     * Return the path to the bootstrap file for the database.
     *
     * @return the path to the bootstrap file for the database
     */
    public String getBsFilename() {
        return this.bsFilename;
    }

    /**
     * Return the path to the directory where the log files for this database
     * are placed.
     *
     * @return the path to the directory where the log files are placed
     */
    public String getLogPath() {
        return this.logPath;
    }

    /**
     * Return id used to name the log files in this directory.
     *
     * @return the id that is used to name the log files
     */
    public long getLogId() {
        return this.logId;
    }

    /**
     * Info about plugins.
     *
     * @return info about the index plugins.
     */
    public Set<PluginHandle> getIndexPlugins() {
        return indexPlugins;
    }

    @Override
    public ServerSession getServerInfo() {
        checkOpen();
        return new ServerSession(this);
    }

    @Override
    public void updateRemoteConnections(List<SocketAddress> result) {
    }

    @Override
    public boolean closeConnection(SocketAddress address) {
        return false;
    }

    /**
     * Back up the federation to the given channel.
     */
    public void backup(WritableByteChannel out, int options, String[] segmentIds) {
        checkOpen();
        checkWritable();
        // Option bit 4 marks a standalone backup. Standalone backups skip the backupInProgress
        // exclusion, but every backup raises backupCount, and canDeleteLogs keeps the logs while
        // the count is above zero.
        final boolean nonStandalone = (options & 4) == 0;
        synchronized (this) {
            if (nonStandalone) {
                if (backupInProgress) {
                    throw new MinetraException(8006);
                }
                backupInProgress = true;
            }
            backupCount++;
        }
        try {
            BackupWriter.backupLog(this, out, options, segmentIds);
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } finally {
            synchronized (this) {
                backupCount--;
                if (nonStandalone) {
                    backupInProgress = false;
                }
            }
        }
    }

    public void backupDatabase(WritableByteChannel out, String database, ServerSession session,
                Collection<String> segmentIdSet, Collection<AbstractIndex> externalIndexSet) {
        checkOpen();
        checkWritable();
        // Segments are created before the backup is registered, so a failure there leaves
        // backupCount unchanged.
        DetachableSegment[] segments = new DetachableSegment[segmentIdSet.size()];
        int i = 0;
        for (String id : segmentIdSet) {
            segments[i++] = session.createSegment(session.getDatabase(), id, false);
        }
        synchronized (this) {
            if (backupInProgress) {
                throw new MinetraException(8006);
            }
            backupInProgress = true;
            backupCount++;
        }
        try {
            // The files are copied as they are on disk, and no log goes with them: the changed
            // pages are written first.
            getCheckpointer().checkpoint(this);
            BackupWriter.backupSegments(this, out, database, segments, externalIndexSet);
        } catch (IOException ioe) {
            throw new MinetraException(2006, ioe);
        } finally {
            synchronized (this) {
                backupCount--;
                backupInProgress = false;
            }
        }
    }

    public boolean getKeepLogFiles() {
        return keepLogFiles;
    }

    public void setKeepLogFiles(boolean keepLogFiles) {
        checkWritable();
        synchronized (getDatabaseMonitor()) {
            if (keepLogFiles != this.keepLogFiles) {
                this.keepLogFiles = keepLogFiles;
                MinetraException exc = saveConfiguration(null);
                if (exc != null) {
                    throw exc;
                }
            }
        }
    }

    /**
     * Obtain the definition object for the given database.
     *
     * @param name - name of the database
     * @return the definition object for the given database
     */
    public ServerDatabase getDatabaseOrNull(String name) {
        ServerDatabase db;
        synchronized (getDatabaseMonitor()) {
            db = databases.get(name);
        }
        return db;
    }

    public ServerDatabase getDatabase(String name) {
        ServerDatabase db = getDatabaseOrNull(name);
        if (db == null) {
            throw new MinetraException(451, name);
        }
        return db;
    }

    /**
     * Obtain all known database names as a list.
     *
     * @return all known database names
     */
    @Override
    public IterableIterator<String> getDatabaseNames() {
        synchronized (getDatabaseMonitor()) {
            // Returns a copy, so iteration does not need the monitor.
            return IterableIterators.wrap(Collections.unmodifiableList(new ArrayList<>(databases.keySet()))
                        .iterator());
        }
    }

    /**
     * Check if an database with the given databaseName exists.
     *
     * @param name the name to check
     * @return true if an database with the given name exists
     */
    public boolean hasDatabase(String name) {
        synchronized (getDatabaseMonitor()) {
            return databases.containsKey(name);
        }
    }

    /**
     * Save the given database.
     *
     * @param name the name of the database
     * @param database the database object
     */
    private void putDatabase(String name, ServerDatabase database) {
        assert Thread.holdsLock(getDatabaseMonitor());
        databases.put(name, database);
    }

    /**
     * Remove the given database from the set of known databases.
     *
     * @param name the name of the database
     */
    private void removeDatabase(String name) {
        assert Thread.holdsLock(getDatabaseMonitor());
        databases.remove(name);
    }

    public void renameDatabase(ServerDatabase database, String oldDatabaseName, String newDatabaseName) {
        assert Thread.holdsLock(getDatabaseMonitor());
        // Double-check that the correct version of the database is currently
        // assigned the old name
        ServerDatabase oldDatabase = databases.remove(oldDatabaseName);
        // If another object held the old name, it is restored under its own getName() key before
        // the exception is thrown.
        if (oldDatabase != database) {
            if (oldDatabase != null) {
                databases.put(oldDatabase.getName(), oldDatabase);
            }
            throw new MinetraException(2, "Found incorrect database");
        }
        // Switch to the new name
        databases.put(newDatabaseName, database);
    }

    /**
     * Create a new database.
     *
     * @param session The session used for the change.
     * @param databaseName The database's name.
     * @param dbaPassword The password for the database administrator account.
     * @param path The path of the new data file, or null for the default.
     * @param maxSize the maximum size for the base file of the database, or zero for a dynamic file
     * @param redo true to redo a previous attempt to create a database
     * @return the newly created Database, or null.
     * @throws MinetraException if unable to create the database
     */
    public ServerDatabase createDatabase(ServerSession session, String databaseName,
            String dbaPassword, String path, long maxSize, boolean redo) {
        synchronized (getDatabaseMonitor()) {
            // Check if there already is a database with the same name.
            if (hasDatabase(databaseName)) {
                // During redo, an existing database means the creation was already applied, so
                // null is returned instead of error 450.
                if (redo) {
                    return null;
                } else {
                    throw new MinetraException(450, databaseName);
                }
            }

            /* Save the bootstrap info */
            byte[] log = redo ? null : BootstrapLog.createDatabaseRecord(databaseName, path);

            // Create the new database object
            ServerDatabase db = new ServerDatabase(this, databaseName);

            // add default segment
            AbstractSegment segment = AbstractSegment.create(db, "default", false, 1, MinetraSegmentIf.SegmentState.READ_WRITE, MinetraSegmentIf.SegmentUsage.NON_DETACHABLE);
            db.addSegment(segment);

            // The file and database are registered before saving, because the bootstrap is written
            // from the in-memory state. If the save fails, both are removed again.
            DataFile file = createDataFile(redo, segment, path, 0);

            segment.addDatafile(file);
            putDatabase(databaseName, db);

            MinetraException exc = saveConfiguration(log);
            if (exc != null) {
                removeDatabase(databaseName);
                removeDataFile(file);
                throw exc;
            }
            // Redo only restores the bootstrap entries; storage initialization runs only on a
            // first creation.
            if (!redo) {
                file.initialize(session);
                segment.writeSuperPage(session);
                // Initialize the database. Do it while the database object is
                // still locked.
                ServerSession initSession = getServerInfo();
                initSession.setSessionName("database");
                initSession.setConnection(db.nextPageId(), 0, null);
                initSession.begin();
                try {
                    db.initializeStorage(initSession, dbaPassword);
                    initSession.commit();
                } finally {
                    // Rolls back only when commit did not complete, leaving the session open.
                    if (initSession.isOpen()) {
                        initSession.rollback();
                    }
                }
                // A max size of 0 leaves the file dynamic. A non-zero limit is applied after the
                // database is initialized.
                if (maxSize != 0) {
                    file.setMaxSize(session, maxSize);
                }
            }
            return db;
        }
    }

    /**
     * Delete a database.
     */
    public void deleteDatabase(String databaseName, boolean redo) {
        checkWritable();
        ArrayList<DataFile> allFiles = new ArrayList<>();
        // Save the bootstrap info
        byte[] log = redo ? null : BootstrapLog.removeDatabaseRecord(databaseName);
        synchronized(getDatabaseMonitor()) {
            // Check if there the database exists
            ServerDatabase db = getDatabaseOrNull(databaseName);
            if (db == null) {
                if (redo) {
                    return;
                } else {
                    throw new MinetraException(451,
                            databaseName);
                }
            }
            // First lock the database.
            db.lockExclusive();
            // Make sure that the index cleaner or checkpointer are not using
            // pages in the database's files
            if (!redo) {
                IndexCleaner cleaner = getCleaner();
                // Suspending, clearing and resuming the cleaner drops pending clean-up work before
                // the database's files are removed.
                cleaner.suspend();
                cleaner.clearPending();
                cleaner.resume();
                getCheckpointer().waitUntilIdle(this);
            }
            // Remove database from the list
            removeDatabase(databaseName);
            // Write the bootstrap file and return exception
            MinetraException exc = saveConfiguration(log);
            if (exc != null) {
                putDatabase(databaseName, db);
                throw exc;
            }
            // Flush current operations
            db.flushSegments();
            // Remove affected files
            for (AbstractSegment segment: db.getSegments()) {
                for (DataFile file : segment.getDatafiles()) {
                    allFiles.add(file);
                    removeDataFile(file);
                }
            }
        }

        for (DataFile file : allFiles) {
            openDataFile(file);
        }
    }

    /**
     * Converts the given path to an absolute path, using the current path of the bootstrap
     * file as the current directory.
     *
     * @param path the path to convert
     *
     * @return the absolute path
     */
    private File getFile(String path) {
        return FederationBootstrap.resolvePath(bsFilename, path);
    }

    /**
     * Find the next data file id and create a data file object. Must hold the
     * database object lock.
     *
     * @param redo true to perform redo
     * @param segment the segment to add the file to
     * @param path the path of the new file, or null to use the default path
     * @param numInSegment the number of the file within the segment (e.g. 0
     * for the first file, 1 for the second, etc)
     * @return the newly created data file
     */
    public DataFile createDataFile(boolean redo, AbstractSegment segment, String path,
            int numInSegment) {
        assert Thread.holdsLock(getDatabaseMonitor());
        /* Find the first unused data file entry. */
        int id;
        // Takes the first free slot, reusing ids released by removeDataFile. When no slot is free,
        // id equals the array length and registerDataFile grows the array.
        for (id = 0; id < dataFiles.length && dataFiles[id] != null; id++) {
        }
        if (id == 0xfffff) {
            throw new MinetraException(8010);
        }
        // Ensure destination directory exists
        if (path != null && !path.equals("")) {
            File dir = getFile(path);
            dir.mkdirs();
            if (!dir.isDirectory()) {
                throw new MinetraException(902, path);
            }
        }

        // Open file after creating data directory, if needed
        String name = segment.getDatabase().getName() + "-" + segment.getId() + "-"
                + numInSegment + ".MinetraDatabase.DB";
        String fullname = path == null ? name : new File(path, name).getPath();
        File f = getFile(fullname);
        boolean createdFile;

        try {
            createdFile = f.createNewFile();
            // During redo an existing file is accepted, since an earlier attempt may already have
            // created it.
            if (!createdFile && !redo) {
                throw new IOException("File " + f.getCanonicalPath() + " already exists");
            }
        } catch (IOException e) {
            throw new MinetraException(2006, e);
        }

        boolean ok = false;
        DataFile file = null;
        try {
            file = new DataFile(segment, f, fullname, id, readOnly, false);
            registerDataFile(id, file);
            ok = true;
            return file;
        } finally {
            // Cleanup happens only when this call created the file on disk.
            if (!ok && createdFile) {
                if (file == null) {
                    f.delete();
                } else {
                    removeDataFile(file);
                    openDataFile(file);
                }
            }
        }
    }

    /**
     * Close and delete a data file that was removed from the server.
     *
     * @param file the file to delete
     */
    public void openDataFile(DataFile file) {
        dataFileCache.open(file);
    }

    /**
     * Close a data file.
     *
     * @param file the file to close
     */
    public void closeDataFile(DataFile file) {
        dataFileCache.close(file);
    }

    /**
     * Remove data file object from the data file map for the database.
     *
     * @param datafile
     *            the data file object
     */
    public void removeDataFile(DataFile datafile) {
        assert Thread.holdsLock(getDatabaseMonitor());
        int id = datafile.getFileId();
        // The page manager drops the file before its slot is cleared. The slot may then be reused
        // by the next createDataFile.
        getBufferPool().removeFile(id);
        dataFiles[id] = null;
    }

    /**
     * Get the current set of data files in the database.
     *
     * @return all current data files
     */
    public DataFile[] getDataFiles() {
        synchronized (getDatabaseMonitor()) {
            // Shallow copy: the array is new, but the DataFile objects are shared.
            return dataFiles.clone();
        }
    }

    private void closeFiles() {
        // the pending transaction timeouts end with the federation
        scheduler.shutdownNow();
        // remove shutdown hook
        if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }

        // release locks, close files
        try {
            releaseLocks();
            dataFileCache.closeAll();
            if (logManager != null) {
                logManager.closeFiles();
            }
        } catch (IOException ioe) {
        }
    }

    private static int increment(int base) {
        return ++base;
    }

    private void checkLicense() {
        String key = getLicenseKey();
        if (key.equals("")) {
            throw new MinetraException(increment(300),
                    "Please set a licensekey");
        }
        String checkResult;
        checkResult = LicenseKeyCheck.checkLicense(key);
        if (checkResult != null) {
            throw new MinetraException(increment(300), checkResult);
        }
    }

    public void authenticate(String userName, String password, String databaseName, ServerSession authSession, final boolean prechecked) {
        Assert.paramNotNull(userName, "userName");
        Assert.paramNotNull(password, "password");
        if (userName.equals(DbConfig.getString("com.minetra.core.superusername"))) {
            // The superuser's password is checked against the stored bootstrap password unless
            // prechecked. The superuser may not name a database and gets connection 0 with uid 0.
            if (!prechecked && !PasswordHasher.checkPassword(password, this.password)) {
                throw new MinetraException(304);
            }
            if (databaseName != null) {
                throw new MinetraException(313);
            }
            if (authSession != null) {
                authSession.setConnection(0L, 0, null);
                authSession.setCurrentDatabase((ServerDatabase)null);
            }
        } else {
            // Every non-superuser login requires a valid license key.
            checkLicense();
            ServerDatabase db = getDatabase(databaseName);
            long databasePage = db.nextPageId();
            final ServerSession session = getServerInfo();
            session.setSessionName("login");
            session.setConnection(databasePage, 0, null);
            // The lookup session is read-only and is always rolled back, so login changes nothing.
            session.setReadOnlyMode(true);
            session.begin();
            try {
                Database dbRef = session.getRootDatabase();
                AbstractUser user = dbRef.getUserList().getUser(userName);
                // An unknown user and a wrong password both give error 304.
                if ((user == null) || (!prechecked && !user.verifyPassword(password))) {
                    throw new MinetraException(304);
                }
                if (authSession != null) {
                    int uid = user.getId();
                    int groupIds[] = null;
                    // Uid 0 gets null group ids. Other users get their group ids sorted in
                    // ascending order.
                    if (uid != 0) {
                        int ngroups = user.getNumberOfGroups();
                        groupIds = new int[ngroups];
                        int i = 0;
                        for (UserGroup g : user.groups()) {
                            groupIds[i++] = g.getId();
                        }
                        Arrays.sort(groupIds);
                    }
                    authSession.setConnection(databasePage, uid, groupIds);
                    authSession.setCurrentDatabase(db);
                }
            } finally {
                session.rollback();
            }
        }
    }

    @Override
    public void setSecurityProperty(String userName, String password, String databaseName) {
        authenticate(userName, password, databaseName, null, false);
    }

    /* --- replication methods ------------------------------------ */

    public long getCurrentLsn() {
        return getTransactionManager().getOldestLSN();
    }

    public void flushUpTo(long lsn) {
        // Does nothing on a master; only a replica waits for the LSN.
        if (!isReplica()) {
            return;
        }
        getTransactionManager().waitForLSN(lsn);
    }

    public long getNextLsn() {
        return  getTransactionManager().getOldestTransactionId();
    }

    /**
     * Obtain the log entry that is needed by the most out of date replicator.
     */
    public long getOldestUndoLsn() {
        // Stays Long.MAX_VALUE when no master is attached or none has reported. A last LSN of 0 is
        // ignored; masters at 0, 500 and 300 give 300.
        long lsn = Long.MAX_VALUE;
        synchronized (replicators) {
            for (ReplicationMaster replicator : replicators.values()) {
                if (replicator != null) {
                    long replicatorLSN = replicator.getLastLsn();
                    if (replicatorLSN != 0 && replicatorLSN < lsn) {
                        lsn = replicatorLSN;
                    }
                }
            }
        }
        return lsn;
    }

    /** Return true if the log files can be deleted after a checkpoint. */
    public boolean canDeleteLogs() {
        if (keepLogFiles) {
            return false;
        }
        // backupCount is only changed under this object's monitor.
        synchronized (this) {
            return backupCount == 0;
        }
    }

    /**
     * Obtain the replication LSN from the replication slave of a replica, or
     * else from the log manager.
     */
    public long getReplicationLsn() {
        ReplicationSlave slave;
        // The slave is read once into a local. turnReplicatorIntoMaster nulls the field, and a
        // second read could then see null.
        if (isReplica() && (slave = replicationSlave) != null) {
            return slave.getReplicationLsn();
        } else {
            return getLogManager().getHighWaterLSN();
        }
    }

    @Override
    public String getLicenseKey() {
        synchronized (getDatabaseMonitor()) {
            return licenseKey;
        }
    }

    public void setLicenseKey(String key, boolean redo) {
        checkWritable();
        Assert.paramNotNull(key, "licenseKey");
        byte[] log = redo ? null : BootstrapLog.keyRecord(key);
        synchronized (getDatabaseMonitor()) {
            String oldkey = licenseKey;
            // The field is set before saving because the bootstrap is written from the fields. It
            // is restored only when saveConfiguration returns an exception.
            licenseKey = key;
            MinetraException exc = saveConfiguration(log);
            if (exc != null) {
                licenseKey = oldkey;
                throw exc;
            }
        }
    }

    public void setPassword(String encrypted, boolean redo) {
        checkWritable();
        byte[] log = redo ? null : BootstrapLog.passwordRecord(encrypted);
        synchronized (getDatabaseMonitor()) {
            String oldpw = password;
            // Same pattern as the license key: the old value is restored only on a returned
            // exception.
            password = encrypted;
            MinetraException exc = saveConfiguration(log);
            if (exc != null) {
                password = oldpw;
                throw exc;
            }
        }
    }

    /** Stop new transactions to start a consistent backup. */
    @Override
    public void startReplicators(String[] replicatorIds, boolean wait) {
        if (replicatorIds != null && replicatorIds.length > 0) {
            // Check that there are no wrong replicator IDs
            for (int i = 0; i < replicatorIds.length; i++) {
                if (!hasReplicator(replicatorIds[i])) {
                    throw new MinetraException(100, "Replicator " + replicatorIds[i]
                            + " has not been registered");
                }
            }
            boolean interrupted = false;
            synchronized (replicators) {
                for (int i = 0; i < replicatorIds.length; i++) {
                    // Waits until every listed replicator has attached a master. An interrupt does
                    // not end the wait: it is remembered and the thread's interrupt status is set
                    // again afterwards, so the loop keeps waiting for a non-null entry.
                    while (replicators.get(replicatorIds[i]) == null) {
                        try {
                            replicators.wait();
                        } catch (InterruptedException ie) {
                            interrupted = true;
                        }
                    }
                }
            }
            if (interrupted) {
                // restore the interrupt status after waiting
                Thread.currentThread().interrupt();
            }
        }
        // On success, the cleaner and checkpointer stay suspended and new transactions stay
        // blocked. prepareReplicators then terminates them.
        if (!isReadOnly()) {
            // Suspend clean-ups and checkpoints
            getCleaner().suspend();
            // Suspended disk writes end with the federation: the checkpoint being made and the
            // final one must reach the disk.
            resumeDiskWrites();
            getCheckpointer().suspend();
            // Suspend all new transactions
            getTransactionManager().setNewTransactionsBlocked(true);
            if (wait) {
                getTransactionManager().waitForNoTransactions();
            } else if (getTransactionManager().hasActiveTransactions()) {
                // Resume all suspended activities to leave DB with the status
                // before this call
                getTransactionManager().setNewTransactionsBlocked(false);
                getCheckpointer().resume();
                getCleaner().resume();
                throw new MinetraException(408);
            }
        }
    }

    private void notifyReplicators(String[] replicatorIds, long lastCheckpointLSN) {
        for (int i = 0; i < replicatorIds.length; i++) {
            ReplicationMaster master = replicators.get(replicatorIds[i]);
            if (master == null) {
                throw new MinetraException(2006, new IOException("Replicator " + replicatorIds[i]
                    + " disconnected"));
            } else {
                master.waitForLsn(lastCheckpointLSN);
            }
        }
    }

    @Override
    public void prepareReplicators(String[] replicatorIds) {
        if (!isReadOnly()) {
            // Make sure background threads are stopped
            cleaner.terminate();
            checkpointer.terminate();
            if (replicationSlave != null) {
                replicationSlave.terminate();
            }
            transactionManager.terminate();

            logManager.stopWriter();
            getBufferPool().flushAll();
            flushAllPlugins(); // flush all plugins prior to checkpoint.
            
            // Perform final checkpoint and notify replication objects
            if (isReplica()) {
                logManager.replicaCheckpoint();
            } else {
                // Each named replicator must reach the final checkpoint LSN. A replicator with no
                // attached master fails the shutdown with an IOException wrapped as 2006.
                long lastCheckpointLSN = logManager.checkpoint();
                if (replicatorIds != null) {
                    notifyReplicators(replicatorIds, lastCheckpointLSN);
                }
            }

            // Terminate the replication masters
            for (ReplicationMaster master : replicators.values()) {
                if (master != null) {
                    master.terminate();
                }
            }
        }
        // Plugins are shut down and files closed in read-only mode too.
        shutdownAllPlugins();
        
        // release locks and close files
        closeFiles();
    }

    @Override
    public void releaseResources() {
        try {
            for (ReplicationMaster master : replicators.values()) {
                if (master != null) {
                    master.shutdown();
                }
            }

            // Call shutdown to destroy the thread
            if (cleaner != null) {
                cleaner.shutdown();
            }
            if (checkpointer != null) {
                checkpointer.shutdown();
            }
            if (replicationSlave != null) {
                replicationSlave.shutdown();
            }

            if (transactionManager != null) {
                transactionManager.terminate();
            }

            if (logManager != null) {
                logManager.abort();
            }
        } finally {
            closeFiles();
        }
    }

    @Override
    public void printSessionInformation(PrintWriter pw) {
        checkOpen();
        getTransactionManager().printSessionInformation(pw);
    }

    @Override
    public String getStoreName() {
        return version;
    }

    @Override
    public int getMaxOpenDataFiles() {
        return dataFileCache.getMaxOpenDataFiles();
    }

    @Override
    public void setMaxOpenDataFiles(int numFiles) {
        dataFileCache.setMaxOpenDataFiles(numFiles);
    }

    public void enableJavaAuthentication(String configurationEntry,
                    MinetraNameHandlerIf nameHandler, Configuration configuration) {
        Assert.paramNotNull(nameHandler, "nameHandler");
        jaasConfiguration = configuration;
        jaasEntry = configurationEntry;
        this.nameHandler = nameHandler;
    }

    public void disableJavaAuthentication() {
        jaasConfiguration = null;
        jaasEntry = null;
        nameHandler = null;
    }

    public boolean usesJavaAuthentication() {
        return nameHandler != null;
    }

    public Configuration getJaasConfiguration() {
        return this.jaasConfiguration;
    }

    public String getJaasEntry() {
        return this.jaasEntry;
    }

    public MinetraNameHandlerIf getNameHandler() {
        return this.nameHandler;
    }

    /* --- replication related interface --- */

    /** Return true if this server is a replica. */
    public boolean isReplica() {
        return replicaMode != 0;
    }

    public void checkNotReplica() {
        if (isReplica()) {
            throw new MinetraException(8009);
        }
    }

    /** Sync the replicator for this server if it is a replica. */
    public void syncReplicator() {
        if (replicationSlave != null) {
            replicationSlave.syncReplicator();
        }
    }

    /** Return true if a replicator with the given name is registered. */
    public boolean hasReplicator(String name) {
        synchronized (replicators) {
            return replicators.containsKey(name);
        }
    }

    /**
     * Attach the replication master for the given registered replicator.
     *
     * @param name the id of the replicator
     * @param master the object that provides information about the replicator
     */
    public void attachReplicator(String name, ReplicationMaster master) {
        checkOpen();

        synchronized (replicators) {
            // Only registered ids take a master. For an unregistered name nothing is stored, but
            // the master still gets the queued file requests below. notifyAll wakes callers
            // waiting in startReplicators.
            if (replicators.containsKey(name)) {
                replicators.put(name, master);
                replicators.notifyAll();
            }
        }
        // immediately request the opening of the last file
        synchronized (replicatorOpenLogFiles) {
            // The map is a synchronizedMap, and iterating its entry set requires holding the map's
            // own monitor.
            for (Map.Entry<String, Integer> entry : replicatorOpenLogFiles.entrySet()) {
                master.queueFileRequest(entry.getKey(), entry.getValue());
            }
        }
    }

    public void detachReplicator(String name, ReplicationMaster master) {
        synchronized (replicators) {
            if (replicators.containsKey(name)) {
                replicators.put(name, null);
            }
        }
        // A last LSN of 0 means the master reported none, and it is not passed on.
        long oldestUndoLSN = master.getLastLsn();
        if (oldestUndoLSN != 0) {
            getTransactionManager().checkOldestLSN(oldestUndoLSN);
        }
    }

    /** Get the replicator with the given name. */
    public ReplicationMaster getReplicator(String name) {
        synchronized (replicators) {
            return replicators.get(name);
        }
    }

    /**
     * Register a replicator with the given name. Throws an exception if a
     * replicator with that name is already registered.
     *
     * @param id the id of the replicator
     */
    public void registerReplicator(String id) {
        synchronized (getDatabaseMonitor()) {
            synchronized (replicators) {
                if (replicators.containsKey(id)) {
                    throw new MinetraException(106, id);
                } else {
                    replicators.put(id, null);
                }
            }
            MinetraException exc = saveConfiguration(null);
            if (exc != null) {
                throw exc;
            }
            // Replicator can take over open log index for this
            updateOldestOpenLog();
        }
    }

    public void unregisterReplicator(String id) {
        synchronized (getDatabaseMonitor()) {
            boolean ok = false;
            synchronized (replicators) {
                if (replicators.containsKey(id)) {
                    replicators.remove(id);
                    ok = true;
                }
            }
            if (ok) {
                MinetraException exc = saveConfiguration(null);
                if (exc != null) {
                    throw exc;
                }
                // This replicator is no longer holding the open log
                updateOldestOpenLog();
                return;
            }
        }
        throw new MinetraException(100, "Replicator " + id + " has not been registered");
    }

    /**
     * Obtain the names of all the registered replicators.
     *
     * @return the names of all the registered replicators
     */
    public IterableIterator<String> getReplicators() {
        synchronized (replicators) {
            return IterableIterators.wrap(Collections.unmodifiableList(new ArrayList<>(replicators.keySet()))
                        .iterator());
        }
    }

    @Override
    public String[] getReplicatorIds() {
        if (isReplica()) {
            return replicationSlave.getReplicatorIds();
        } else {
            return new String[] {null, null};
        }
    }

    /**
     * Record the log file that the given replicator has open and pass it on.
     *
     * @param replId the id of the replicator
     * @param openLogFile the log file to open
     * @param fromMaster true if the message came from the master
     */
    public void setOpenLogFile(String replId, int openLogFile, boolean fromMaster) {
        replicatorOpenLogFiles.put(replId, openLogFile);
        updateOldestOpenLog();
        // On a replica, local requests go to the slave. Messages from the master, and all requests
        // on a master, fan out to every attached master.
        if (!fromMaster && isReplica()) {
            replicationSlave.queueFileRequest(replId, openLogFile);
        } else {
            synchronized (replicators) {
                for (ReplicationMaster master : replicators.values()) {
                    if (master != null) {
                        master.queueFileRequest(replId, openLogFile);
                    }
                }
            }
        }
    }

    public void updateOldestOpenLog() {
        // Registered replicators with no recorded open log count as 0. With A at 5 and B
        // unrecorded the result is 0; with A at 5 and B at 3 it is 3. With no registered
        // replicators, Integer.MAX_VALUE is passed on.
        int oldest = Integer.MAX_VALUE;
        synchronized (replicators) {
            for (String id : replicators.keySet()) {
                Integer openObj = replicatorOpenLogFiles.get(id);
                int open = openObj == null ? 0 : openObj;
                if (open < oldest) {
                    oldest = open;
                }
            }
        }
        // Goes through the log manager, so it must not be called before the log manager exists.
        getLogManager().writeCheckpoint(oldest);
    }

    /**
     * On a replica, wait until the given LSN has been reached, or until the
     * given maximum timeout value has been reached.
     *
     * @param lsn the LSN to wait for
     * @param millis the maximum amount of time to wait
     * @return the result of the replica's wait, or true on a master.
     */
    public boolean waitForLsn(long lsn, long millis) {
        if (isReplica()) {
            return replicationSlave.waitForLsn(lsn, millis);
        } else {
            return true;
        }
    }

	@Override
	public void reconfigureReplicator(String master, String replicatorId) {
    	if (master == null && replicatorId == null) {
            turnReplicatorIntoMaster();
        } else if (master != null && replicatorId != null) {
            // Only a running replica (mode 1) can be pointed at another master; a master or a
            // server in handover is refused.
            if (replicaMode != 1) {
                throw new MinetraException(100, "Cannot turn master into replica");
            }
            replicationSlave.reconfigureReplicator(master, replicatorId);
            getDriver().setReplicatorConfig(master, replicatorId);
        } else {
            throw new MinetraException(100, "master and replicatorId must both or neither be null");
        }
	}

	private void turnReplicatorIntoMaster() {
        if (replicaMode == 0) {
            throw new MinetraException(100, "Server is already a master");
        }
        if (replicaMode == 2) {
            throw new MinetraException(100, "Server is already being turned into a master");
        }
        
        // Mode 2 marks the handover, so a second request fails with "already being turned into a
        // master" until the switch is done.
        replicaMode = 2;
        getDriver().setReplicatorConfig(null, null);
        replicationSlave.turnReplicatorIntoMaster();
        updateOldestOpenLog();
        // After the slave hands over, the server becomes a master. The log manager is activated
        // and the cleaner started, the two steps the constructor skips for replicas.
        replicaMode = 0;
        replicationSlave = null;
        getLogManager().startWriter();
        getCleaner().start();
	}

    public void suspendDiskWrites(int options) {
        // Option bits: 1 flushes the page cache, 2 requests a checkpoint, 4 syncs data files and
        // log. For example, 5 flushes and syncs without a checkpoint.
        boolean flushCache = (options & 1) != 0;
        boolean checkpoint = (options & 2) != 0;
        boolean sync = (options & 4) != 0;
        getBufferPool().suspendDiskWrites(flushCache);
        getLogManager().suspendDiskWrites(checkpoint);
        if (sync) {
            syncDataFiles(true);
            getLogManager().sync();
        }
    }

    public void resumeDiskWrites() {
        getBufferPool().resumeDiskWrites();
        getLogManager().resumeDiskWrites();
    }
    
    @Override
    public Map<String, Number> collectStatistics() {
        return new StatisticsMap(this);
    }

    @Override
    public boolean getStoreStackTraceInLock() {
        return getLockConfig().getStoreStackTraceInLock();
    }

    @Override
    public void setStoreStackTraceInLock(boolean storeStackTraceInLock) {
        getLockConfig().setStoreStackTraceInLock(storeStackTraceInLock);
    }

	@Override
	public void flush() {
		lock.lock();
		try {
			// Only one caller may hold the detaching flag at a time. It stays set after return
			// until checkpoint() clears it.
			if (detaching) {
				throw new MinetraException(9103, "Only one active transaction is allowed to perform detach operation at a time");
			}
			detaching = true;
			// Waits in a loop while read-only transactions exist, so spurious wakeups recheck the
			// condition. This relies on detachWait being signalled elsewhere.
			while (transactionManager.hasReadOnlyTransactions()) {
				try {
					detachWait.await();
				} catch (InterruptedException e) {
					throw new MinetraInterruptedException(e);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void checkpoint() {
		lock.lock();
		try {
			if (detaching) {
				// Clears the flag set by flush() and wakes all waiters on detachFinished. If the
				// flag is not set, nothing happens.
				detaching = false;
				detachFinished.signalAll();
			}
		} finally {
			lock.unlock();
		}
	}
    
    @Override
    public void recover() {
        getBufferPool().recover();
    }

    @Override
    public Xid[] recoverXids() {
    	return getTransactionManager().getPreparedXids();
    }

    @Override
    public void startTransaction(Xid xid) throws  XAException {
    	AbstractSession t = getTransactionManager().findTransaction(xid);
        // An unknown xid that is still listed as prepared yields XA_HEURRB; any other unknown xid
        // yields XAER_NOTA.
        if (t == null) {
            if (getTransactionManager().containsPreparedXid(xid)) {
                throw new XAException(XAException.XA_HEURRB);
            } else {
                throw new XAException(XAException.XAER_NOTA);
            }
        }
    	t.waitedJoin();
    	
    	try {
            t.commit();
        } catch (MinetraException xe) {
            // Error 400 maps to XA_HEURRB with no rollback attempt. Other MinetraExceptions roll
            // back and are rethrown as they are.
            if (xe.getErrorCode() == 400) {
                throw new XAException(XAException.XA_HEURRB);
            } else {
                try {
                    t.rollback();
                } catch (Throwable te) {
                }
                throw xe;
            }
        } catch(Throwable e) {
            try {
                t.rollback();
            } catch (Throwable te) {
            }
            // Any other failure rolls back, ignoring rollback errors, and becomes XAER_RMFAIL with
            // the original cause. The session is terminated on every path.
            XAException xa = new XAException(XAException.XAER_RMFAIL);
            xa.initCause(e);
            throw xa;
        } finally {
            t.terminate();
        }
    }

    @Override
    public void endTransaction(Xid xid) throws XAException {
    	AbstractSession t = getTransactionManager().findTransaction(xid);
        if (t == null) {
            if (getTransactionManager().containsPreparedXid(xid)) {
                throw new XAException(XAException.XA_HEURRB);
            } else {
                throw new XAException(XAException.XAER_NOTA);
            }
        }
    	t.waitedJoin();
    	
    	try {
            t.rollback();
        } catch (MinetraException xe) {
            // Error 400 on rollback maps to XA_HEURRB; other MinetraExceptions pass through
            // unchanged.
            if (xe.getErrorCode() == 400) {
                throw new XAException(XAException.XA_HEURRB);
            } else {
                throw xe;
            }
        } catch(Throwable e) {
        	XAException xa = new XAException(XAException.XAER_RMFAIL);
        	xa.initCause(e);
        	throw xa;
        } finally {
            t.terminate();
        }
    }

    @Override
    public void prepareTransaction(Xid xid) throws XAException {
        boolean removed = getTransactionManager().removePreparedXid(xid);
        if (!removed) {
            throw new XAException(XAException.XAER_NOTA);
        }
    }
    
    private void flushAllPlugins() {
        for (PluginHandle cPlugin : getIndexPlugins()) {
            MinetraIndexPluginIf plugin = cPlugin.getPlugin();
            if (plugin != null) {
                plugin.flushAllData();
            }
        }
    }
    
    private void shutdownAllPlugins() {
        for (PluginHandle cPlugin : getIndexPlugins()) {
            MinetraIndexPluginIf plugin = cPlugin.getPlugin();
            if (plugin != null) {
                plugin.shutdown();
            }
        }
    }

    @Override
    public void setOnline(boolean value) {
        logManager.setWriterEnabled(value);
    }

    @Override
    public void compact() {
        logManager.compact();
    }

    @Override
    public void defragment() {
        logManager.defragment();
    }
}
