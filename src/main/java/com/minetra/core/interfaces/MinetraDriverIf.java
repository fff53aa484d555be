package com.minetra.core.interfaces;

import com.minetra.dom.xlink.interfaces.MinetraXLinkUtilIf;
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
import java.util.Collection;
import java.util.Map;

import javax.net.SocketFactory;

import org.w3c.dom.traversal.DocumentTraversal;

/**
 * MinetraDriverIf is used for example to show all information from xDB.
 *
 */
public interface MinetraDriverIf {

    /**
     * Initialize driver with the default cache size.
     */
    void init(final MinetraPageCacheIf pageCache);

    /**
     * Initialize driver with the default cache size, forces to use the given SocketFactory.
     */
    void init(final MinetraPageCacheIf pageCache, final SocketFactory socketFactory);

    /**
     * Initialize driver with the default cache size.
     */
    void init();

    /**
     * Initialize driver.
     */
    void init(final int cacheSize);

    /**
     * Initialize driver, forces to use the given SocketFactory.
     */
    void init(final int cacheSize, final SocketFactory socketFactory);

    /**
     * Returns true if this driver is initialized.
     */
    boolean isInitialized();

    /**
     * Starts a socketListenerThread. The listener will be framed as an xDB driver with a DefaultDriverObserver attached.
     *
     * @param serverSocket
     *            the listeners' serversocket
     */
    void startListenerThread(final ServerSocket serverSocket);

    /**
     * Get the connection listener threads running (for this driver) These can either be ServerSocketListenerThreads (from <code>startListenerThread</code>) or HttpServerIf (from
     * HttpServerFactory.startHttpServer)
     */
    Collection<ServerSocket> getListenerThreads();

    /**
     * used internally for server part only.
     */
    void acceptConnection(final Socket s);

    /**
     * Create an unauthorized session (use MinetraSessionIf.connect(String user, String password) to connect with an authorized user) The session will be part of this driver
     *
     * @return the new session
     */
    MinetraSessionIf createSession();

    /**
     * Create a session for the given user (use password null) only administrators are allowed to use this method the user must have a trusted connection The session will be part of this driver
     *
     * @return the new session
     */
    MinetraSessionIf createSession(final String userName);

    /**
     * Close the driver and release the resources. All active sessions with this driver will be killed and invalidated. Do not forget to disconnect all open sessions before closing the driver.
     */
    void close();

    /**
     * Terminates the running driver and removes it from the system. After calling <code>kill()</code> all associated threads and streams are closed and the <code>MinetraDriverIf</code> instantiation
     * can be garbage collected. <code>kill()</code> should be called if <code>close()</code> is unsuccessful.
     */
    void kill();

    /**
     * Get the pagesize of this driver.
     */
    int getPageSize();

    /**
     * Get the DocumentTraversal interface of this driver.
     */
    DocumentTraversal getDocumentTraversal();

    /**
     * Test function to get a string property from the driver
     *
     * @param key
     *            the requested property
     * @return the string found for the given key or null
     */
    String getStringProperty(final String key);

    /**
     * Test function to set a string property from the driver
     *
     * @param key
     *            the new property
     * @param value
     *            the value for the new property
     */
    void setStringProperty(final String key, final String value);

    /**
     * Returns the utility class for loading files.
     */
    @Deprecated
    MinetraSqlLoaderIf getSqlLoader();

    /**
     * Returns the utility class that will load database tables directly to the xDB.
     *
     * @param url
     *            jdbc url of database to read data from
     * @param user
     *            user name of database to read data from
     * @param password
     *            of user of database to read data from
     */
    MinetraSQLDataLoaderIf getSQLDataLoader(String url, String user, String password);

    /**
     * Returns the utility class for xhiving a csv file.
     */
    MinetraCSVFileLoaderIf getCSVFileLoader(InputStream csvStream);

    /**
     * Returns the utility class for transforming XML documents.
     */
    MinetraTransformerIf getTransformer();

    /**
     * returns the utility class for formatting XML documents.
     */
    MinetraFormatterIf getFormatter();

    /**
     * xlink utility methods.
     */
    MinetraXLinkUtilIf getXLinkUtil();

    /**
     * Returns an interface to xDB full-text search functionality.
     */
    MinetraFtsUtilIf getFtsUtil();

    /**
     * Sets the ClassLoader that will be used for the user-interaction classes.
     */
    void setUserClassLoader(ClassLoader cl);

    /**
     * Returns the name of the XML boot file used to create this driver.
     *
     * @return the name of the XML boot file after being read through the CLASSPATH (if applicable); <code>null</code> if this driver instantiation represents a client connection to a server
     *         driver.
     */
    String getFederationBootFileName();

    /**
     * Returns <code>true</code> if this driver is a client connection to a server driver.
     *
     * @return <code>true</code> if this driver is a client connection to a server driver; and <code>false</code> if this driver directly accesses an xDB federation in a local file system
     */
    boolean isRemote();

    /**
     * returns current licensekey, result should be equal to the licensekey used to initialize this driver.
     */
    String getLicenseKey();

    /**
     * Prints information about all stores and sessions.
     */
    void printSessionInformation(PrintWriter printWriter);

    /**
     * get all the databaseNames of this driver.
     *
     * @return an iterator of database names of this driver
     */
    IterableIterator<String> getDatabaseNames();

    /**
     * Returns this driver's security configuration.
     *
     * @return this driver's security configuration
     */
    MinetraSecurityConfigIf getSecurityConfig();

    /**
     * Returns the maximum number of data files the driver opens.
     * <code>0</code> means no maximum.
     * @return the maximum number of data files the driver opens.
     */
    int getMaxOpenDataFiles();

    /**
     * Sets the maximum number of data files the driver opens at any one time
     * (a value of <code>0</code> means "unlimited"). The default value is 0 (no limit).
     *
     * @param value
     *            the (new) maximum number of open data files
     */
    void setMaxOpenDataFiles(int value);

    /**
     * returns the connectiontimeout of this driver New sessions that join the
     * federation must give a positive response within max connectiontimeout
     * milliseconds.
     *
     * @return the connectiontimeout in milliseconds, 0 means infinity.
     */
    int getConnectionTimeout();

    /**
     * sets the connectiontimeout of this driver New sessions that join the
     * federation must give a positive response within max connectiontimeout
     * milliseconds.
     *
     * @param newTimeout
     *            time in milliseconds, 0 means infinity.
     */
    void setConnectionTimeout(int newTimeout);

    /**
     * Returns the current PathMapper.
     *
     * @return the current PathMapper.
     */
    MinetraFederationFactoryIf.PathMapper getPathMapper();

    /**
     * Sets the PathMapper.
     *
     * @param mapper
     *            the new PathMapper to use.
     * */
    void setPathMapper(final MinetraFederationFactoryIf.PathMapper mapper);

    /**
     * Configures the driver as replicator from the specified master.
     *
     * @param masterDescription
     *            description of the master to replicate
     * @param replicatorId
     *            id of the replicator to be registered at a master
     * @throws MinetraException
     *             if the driver is already running
     */
    void configureReplicator(final String masterDescription, final String replicatorId);

    /**
     * Get the configured connection string to the master to replicate
     *
     * @return the master connection string, or <code>null</code> if no master is known
     */
    String getReplicatorMaster();

    /**
     * Get the configured replicator id
     *
     * @return the replicator id, or <code>null</code> if this driver is not a replicator
     */
    String getReplicatorId();

    /**
     * Used for debugging purposes This function is not expensive but will allocate memory, thereby invoking the garbage collector.
     *
     * @return map with some statistical information, encoded as key-value pairs
     */
    public Map<String, Number> getStatistics();

    /**
     * DriverObserverIf is used to observe various drivers, many drivers can be observed by the an observer.
     *
     * @see MinetraDriverIf#addObserver
     */
    public interface MinetraDriverObserverIf {
        /**
         * driver was halted.
         */
        int DRIVER_HALTED               = 1;
        /**
         * connection to master failed.
         */
        int MASTER_CONNECTION_FAILED    = 2;
        /**
         * connection to master was restored.
         */
        int MASTER_CONNECTION_RESTORED  = 3;
        /**
         * connection to some server failed.
         */
        int SERVER_CONNECTION_FAILED    = 4;
        /**
         * connection to server was restored.
         */
        int SERVER_CONNECTION_RESTORED  = 5;


        /**
         * On any 'event', the observer should be notified.
         *
         * @param type
         *            the type of notification
         * @param driver
         *            the driver to be notified (must get attached to the
         *            observer before)
         * @param o
         *            another object to identify the reason
         * @see MinetraDriverIf#addObserver
         */
        void notify(int type, MinetraDriverIf driver, Object o);
    }

    /**
     * adds a observer to the driver.
     *
     * @param observer
     *            observer to be added
     */
    void addObserver(MinetraDriverObserverIf observer);

    /**
     * Check whether we are storing the stack trace at the moment of locking of
     * an object in the <code>lockedAt</code> field of the
     * <code>MinetraLockInfo</code>.
     *
     * @return <code>true</code> if we are storing the stack trace of the locking
     */
    public boolean getStoreStackTraceInLock();

    /**
     * Set whether we really store the stack trace at the moment of locking of
     * an object in the <code>lockedAt</code> field of the
     * <code>MinetraLockInfo</code>. The stack trace is used for debugging of
     * locking problems but in normal operation it is not used and it only
     * slows down the lock mechanism.
     *
     * @param value
     *            new value
     */
    public void setStoreStackTraceInLock(boolean value);

}
