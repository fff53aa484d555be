package xDB_9_0_1;

import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.ResourceFactoryIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
import com.minetra.error.MinetraException;
import com.minetra.security.MinetraSecurityConfigIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.util.interfaces.MinetraCSVFileLoaderIf;
import com.minetra.util.interfaces.MinetraFormatterIf;
import com.minetra.util.interfaces.MinetraFtsUtilIf;
import com.minetra.util.interfaces.MinetraSQLDataLoaderIf;
import com.minetra.util.interfaces.MinetraSqlLoaderIf;
import com.minetra.util.interfaces.MinetraTransformerIf;

import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

import org.w3c.dom.traversal.DocumentTraversal;

public final class MinetraDriverImpl implements MinetraDriverIf, ResourceFactoryIf {
    /**
     * Keyed by the resolved boot name, so a .properties path and the database path it names map to
     * the same driver.
     */
    private static final HashMap<String, MinetraDriverImpl> driversByName = new HashMap();
    /**
     * Holds the version headers accepted by isSupportedVersion. The list has a single entry.
     */
    private static final List<String> supportedVersions = createSupportedVersions();
    /**
     * Overwritten by every getDriver call and read through getLastDriver.
     */
    private static MinetraDriverImpl lastDriver;
    private ClassLoader userClassLoader;
    private final String bootFileName;
    private AbstractFederation delegate;
    private String replicatorMaster;
    private String replicatorId;
    private MinetraFederationFactoryIf.PathMapper pathMapper;
    private int connectionTimeout;
    private XidSessionRegistry xidSessionRegistry;
    /**
     * notifyObservers skips null entries met while iterating this collection.
     */
    private final Collection<MinetraDriverObserverIf> observers = new WeakCollection();

    /**
     * Private, so instances are created only by getDriver, which keeps them unique per name.
     */
    private MinetraDriverImpl(String boot) {
        this.bootFileName = resolveBootFileName(boot);
    }

    private static List<String> createSupportedVersions() {
        ArrayList result = new ArrayList();
        result.add("X-Hive/DB 5.0");
        return result;
    }

    public static boolean isSupportedVersion(String versionHeader) {
        return supportedVersions.contains(versionHeader);
    }

    @Override
    public String toString() {
        return MinetraVersion.getMinetraVersionNumber() + " driver for " + this.bootFileName;
    }

    public static MinetraDriverImpl getLastDriver() {
        return lastDriver;
    }

    /**
     * A name ending in .properties is loaded into the shared DbConfig, and the database path it
     * sets takes its place. Any other name is returned unchanged.
     */
    private static String resolveBootFileName(String boot) {
        if(boot.endsWith(".properties")) {
            DbConfig.load(boot);
            boot = DbConfig.getDatabasePath();
        }

        return boot;
    }

    /**
     * Synchronized so concurrent callers for the same boot name share one instance. The map key is
     * the resolved name, which matches the lookup on the next call.
     */
    public static synchronized MinetraDriverImpl getDriver(String boot) {
        String name = resolveBootFileName(boot);
        MinetraDriverImpl driver = driversByName.get(name);
        if(driver == null) {
            driver = new MinetraDriverImpl(name);
            driversByName.put(driver.getFederationBootFileName(), driver);
        }

        lastDriver = driver;
        return driver;
    }

    public static URLInfo parseUrl(String boot) {
        boolean remote = boot.startsWith("minetra://");
        boolean remotessl = boot.startsWith("minetras://");
        if(!remote && !remotessl) {
            return null;
        } else {
            String address = remotessl?boot.substring("minetras://".length()):boot.substring("minetra://".length());
            int colon = address.indexOf(58);
            // An address without a colon has no port and is rejected. A non-numeric port is
            // rejected below.
            if(colon == -1) {
                throw new MinetraException(100, "Address " + address + " is not of the form host:port");
            } else {
                String host = address.substring(0, colon);
                int slash = address.indexOf(47, colon);
                String portstring = slash == -1?address.substring(colon + 1):address.substring(colon + 1, slash);

                int port;
                try {
                    port = Integer.parseInt(portstring);
                } catch (NumberFormatException e) {
                    throw new MinetraException(100, "Port in " + address + " is not an integer");
                }

                return new URLInfo(host, port, remotessl);
            }
        }
    }

    /**
     * A second init while a delegate exists throws. When a replicator master is set, the boot name
     * is opened as a local replica of that master, whether or not it looks like a URL.
     */
    private void initDelegate(PageCacheImpl pageCache, SocketFactory socketFactory) {
        if(this.delegate != null) {
            throw new MinetraException(8002);
        } else {
            if(this.replicatorMaster == null) {
                URLInfo info = parseUrl(this.bootFileName);
                if(info == null) {
                    // Without a URL scheme the boot name is a local file, opened through
                    // pathMapper.
                    this.delegate = AbstractFederation.openFile(this, this.bootFileName, pageCache, this.pathMapper);
                } else {
                    this.delegate = AbstractFederation.connect(this, info.host, info.port, info.ssl, socketFactory, pageCache);
                }
            } else {
                URLInfo info = parseUrl(this.replicatorMaster);
                if(info == null) {
                    throw new MinetraException(100, "Master address " + this.replicatorMaster + " is not of the form minetra://host:port");
                }

                this.delegate = AbstractFederation.openReplica(this, this.bootFileName, pageCache, info.host, info.port, info.ssl, socketFactory, this.replicatorId, this.pathMapper);
            }

        }
    }

    public void init(MinetraPageCacheIf pageCache) {
        this.init(pageCache, (SocketFactory)null);
    }

    public void init(MinetraPageCacheIf pageCache, SocketFactory socketFactory) {
        // The cast accepts only caches created through PageCacheImpl; any other implementation throws
        // ClassCastException.
        PageCacheImpl pc = (PageCacheImpl)pageCache;
        this.initDelegate(pc, socketFactory);
    }

    /**
     * Uses a page count of 0 and no socket factory. PageCacheImpl.create decides what that size
     * means.
     */
    public void init() {
        this.init(0);
    }

    public void init(int nrPages) {
        this.init(nrPages, (SocketFactory)null);
    }

    /**
     * Creates a fresh page cache for this driver and then follows the same path as init with a
     * supplied cache.
     */
    public void init(int nrPages, SocketFactory socketFactory) {
        MinetraPageCacheIf pc = PageCacheImpl.create(nrPages);
        this.init(pc, socketFactory);
    }

    public boolean isInitialized() {
        return this.delegate != null;
    }

    /**
     * Guards the operations that need a federation. It throws when init has not run or after kill,
     * reset or a reported failure.
     */
    private void checkInitialized() {
        if(this.delegate == null) {
            throw new MinetraException(8003);
        }
    }

    public void startListenerThread(ServerSocket serverSocket) {
        this.checkInitialized();
        this.delegate.startListenerThread(serverSocket);
    }

    public Collection<ServerSocket> getListenerThreads() {
        // Returns an empty set instead of throwing when the driver is not initialized.
        return this.delegate == null?Collections.emptySet():this.delegate.getListenerThreads();
    }

    public void acceptConnection(Socket socket) {
        this.checkInitialized();
        this.delegate.acceptConnection(socket);
    }

    public MinetraSessionIf createSession() {
        this.checkInitialized();
        return this.delegate.getServerInfo();
    }

    /**
     * The session is created first, so this throws like createSession when the driver is not
     * initialized.
     */
    public MinetraSessionIf createSession(String name) {
        MinetraSessionIf result = this.createSession();
        result.setSessionName(name);
        return result;
    }

    /**
     * Unlike kill, close does not clear the delegate, so isInitialized stays true afterwards.
     */
    public void close() {
        if(this.delegate != null) {
            this.delegate.shutdown(null, false);
        }

    }

    /**
     * Aborts with no cause and then clears the state, so the driver can be initialized again.
     */
    public void kill() {
        if(this.delegate != null) {
            this.delegate.abort((Throwable)null);
            this.reset();
        }

    }

    public void reset() {
        this.clearState();
    }

    /**
     * Clears state before notifying, so observers see an uninitialized driver. They receive reason
     * 1 with the throwable.
     */
    public void reportFailure(Throwable e) {
        this.clearState();
        this.notifyObservers(1, e);
    }

    /**
     * Synchronized because notifyAll needs the driver's monitor. Threads waiting on this driver
     * wake once delegate and registry are cleared.
     */
    private synchronized void clearState() {
        this.delegate = null;
        this.xidSessionRegistry = null;
        this.notifyAll();
    }

    public String getLicenseKey() {
        this.checkInitialized();
        return this.delegate.getLicenseKey();
    }

    public int getPageSize() {
        this.checkInitialized();
        return this.delegate.getPageSize();
    }

    /**
     * These factory getters return a new object on each call and do not need init.
     */
    public DocumentTraversal getDocumentTraversal() {
        return new TraversalFactory();
    }

    @Deprecated
    public MinetraSqlLoaderIf getSqlLoader() {
        return new SqlLoaderImpl();
    }

    public MinetraSQLDataLoaderIf getSQLDataLoader(String user, String password, String url) {
        return new SQLDataLoaderImpl(user, password, url);
    }

    public MinetraCSVFileLoaderIf getCSVFileLoader(InputStream input) {
        return new CSVFileLoaderImpl(input);
    }

    public MinetraTransformerIf getTransformer() {
        return new TransformerImpl();
    }

    public MinetraFormatterIf getFormatter() {
        return new FormatterImpl();
    }

    public MinetraXLinkUtilIf getXLinkUtil() {
        return new DefaultXLinkUtil();
    }

    public MinetraFtsUtilIf getFtsUtil() {
        return new FtsUtilImpl();
    }

    public String getFederationBootFileName() {
        return this.bootFileName;
    }

    /**
     * Uses the same prefixes as parseUrl to decide whether the boot name is a server URL.
     */
    public boolean isRemote() {
        return this.bootFileName.startsWith("minetra://") || this.bootFileName.startsWith("minetras://");
    }

    public ClassLoader getUserClassLoader() {
        return this.userClassLoader;
    }

    public void setUserClassLoader(ClassLoader cl) {
        this.userClassLoader = cl;
    }

    /**
     * Properties go to the static DbConfig, so they are shared by every driver in the process.
     */
    public void setStringProperty(String property, String value) {
        DbConfig.setStringProperty(property, value);
    }

    public String getStringProperty(String property) {
        return DbConfig.getString(property);
    }

    public void printSessionInformation(PrintWriter writer) {
        this.checkInitialized();
        this.delegate.printSessionInformation(writer);
    }

    public IterableIterator<String> getDatabaseNames() {
        this.checkInitialized();
        return this.delegate.getDatabaseNames();
    }

    public MinetraSecurityConfigIf getSecurityConfig() {
        this.checkInitialized();
        // The delegate itself is returned as the security configuration.
        return this.delegate;
    }

    public int getMaxOpenDataFiles() {
        this.checkInitialized();
        return this.delegate.getMaxOpenDataFiles();
    }

    public void setMaxOpenDataFiles(int maxOpenDataFiles) {
        this.checkInitialized();
        this.delegate.setMaxOpenDataFiles(maxOpenDataFiles);
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    public MinetraFederationFactoryIf.PathMapper getPathMapper() {
        return this.pathMapper;
    }

    /**
     * The path mapper is read only when the delegate is built, so it must be set before init.
     * Setting it afterwards throws.
     */
    public void setPathMapper(MinetraFederationFactoryIf.PathMapper pathMapper) {
        if(this.delegate != null) {
            throw new MinetraException(8002);
        } else {
            this.pathMapper = pathMapper;
        }
    }

    public void configureReplicator(String master, String replicatorId) {
        if((master == null) != (replicatorId == null)) {
            throw new MinetraException(100, "master and replicatorId must both or neither be null");
        } else {
            if(this.delegate != null) {
                this.delegate.reconfigureReplicator(master, replicatorId);
            } else {
                if(master != null) {
                    if(this.bootFileName.startsWith("minetra://") || this.bootFileName.startsWith("minetras://")) {
                        throw new MinetraException(100, "Cannot replicate to remote X-Hive/DB server");
                    }

                    if(!master.startsWith("minetra://") && !master.startsWith("minetras://")) {
                        throw new MinetraException(100, "master must start with minetra:// or minetras://");
                    }
                }

                this.replicatorMaster = master;
                this.replicatorId = replicatorId;
            }

        }
    }

    /**
     * For a remote driver the master comes from the server, at index 0 of getReplicatorIds (the id
     * is at index 1), and is null before init. A local driver returns the stored field.
     */
    public String getReplicatorMaster() {
        if(this.isRemote()) {
            return this.delegate == null?null:this.delegate.getReplicatorIds()[0];
        } else {
            return this.replicatorMaster;
        }
    }

    public String getReplicatorId() {
        if(this.isRemote()) {
            return this.delegate == null?null:this.delegate.getReplicatorIds()[1];
        } else {
            return this.replicatorId;
        }
    }

    /**
     * Stores both values directly, without the pairing and URL checks configureReplicator makes.
     */
    public void setReplicatorConfig(String master, String id) {
        this.replicatorMaster = master;
        this.replicatorId = id;
    }

    public Map<String, Number> getStatistics() {
        this.checkInitialized();
        return this.delegate.getStatistics();
    }

    /**
     * Sets the security property on every call. The XidSessionRegistry is created on first use and
     * dropped again by clearState.
     */
    public TransactionalResourceIf getTransactionalResource(String user, String password, String database) {
        this.checkInitialized();
        this.delegate.setSecurityProperty(user, password, database);
        if(this.xidSessionRegistry == null) {
            this.xidSessionRegistry = new XidSessionRegistry(this);
        }

        return this.xidSessionRegistry.getTransactionalResource(user, password, database);
    }

    public void addObserver(MinetraDriverObserverIf observer) {
        this.observers.add(observer);
    }

    /**
     * Observers receive the reason code, this driver and the argument, in the collection's
     * iteration order.
     */
    public void notifyObservers(int reason, Object arg) {
        for(MinetraDriverObserverIf o : this.observers) {
            if(o != null) {
                o.notify(reason, this, arg);
            }
        }

    }

    /**
     * This flag and its setter live on the delegate, so both need an initialized driver.
     */
    public boolean getStoreStackTraceInLock() {
        this.checkInitialized();
        return this.delegate.getStoreStackTraceInLock();
    }

    public void setStoreStackTraceInLock(boolean storeStackTrace) {
        this.checkInitialized();
        this.delegate.setStoreStackTraceInLock(storeStackTrace);
    }

    /**
     * These XA methods call the delegate without checkInitialized, so before init they end in a
     * NullPointerException.
     */
    public Xid[] recover() {
        return this.delegate.recoverXids();
    }

    public void prepare(Xid xid) throws XAException {
        this.delegate.prepareTransaction(xid);
    }

    public void commit(Xid xid) throws XAException {
        this.delegate.startTransaction(xid);
    }

    public void rollback(Xid xid) throws XAException {
        this.delegate.endTransaction(xid);
    }

    public static final class URLInfo {
        public final String host;
        public final int port;
        public final boolean ssl;

        public URLInfo(String host, int port, boolean ssl) {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }
    }
}
