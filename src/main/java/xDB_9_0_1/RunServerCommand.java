/*
 * Starts a server from command-line options. It builds a page cache, opens a plain or SSL server
 * socket, then runs either one driver or a federation set read from a file. On the driver path the
 * driver is set up for replication, initialized and given optional JAAS settings; a JMX bean keyed
 * by port is registered, the address is logged and the socket is handed over. The calling thread
 * then waits until the driver is no longer initialized. The federation-set path logs the address,
 * hands over the socket and waits until interrupted. With the close option no socket is opened,
 * and everything is closed right after setup.
 */
package xDB_9_0_1;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.MinetraVersion;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.jmx.MinetraFederationMBean;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraSecurityConfigIf;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class RunServerCommand extends CommandLine
{

    public RunServerCommand()
    {
        super("start an xDB server");

    }

    @Override
    public boolean usesFederation()
    {
        return true;
    }

    @Override
    public void addStandardOptions()
    {
        // The inherited options are registered before the server-specific ones.
        super.addStandardOptions();
        // federation is read only on the driver path; when federationset is also given, the
        // federation-set path runs and federation is ignored.
        addTypedLongOption("federation", "bootstrap file path", String.class);
        addTypedLongOption("federationset", "federation set file path", String.class);
        addTypedLongOption("port", "port number", Integer.class);
        addTypedLongOption("address", "listen address", String.class);
        addTypedLongOption("backlog", "server socket backlog", Integer.class);
        addTypedLongOption("cache", "number of cache pages", Integer.class);
        addLongOnlyFlag("ssl", "use SSL socket");
        addLongOnlyFlag("clientauth", "require SSL client authentication");
        addTypedLongOption("master", "replication master", String.class);
        addTypedLongOption("replicator", "replicator id", String.class);
        addLongOnlyFlag("close", "close server after init");

        addTypedLongOption("jaasconfig", "JAAS configuration file", String.class);
        addTypedLongOption("jaasmodule", "JAAS module entry", String.class);
        addTypedLongOption("jaashandler", "name handler class used during JAAS authentication", String.class);

        // This entry uses the same 'cache' name as the long option above, and execute reads that
        // name.
        addTypedOption('c', "cache", "cachepages for the DB server", Integer.class);
    }

    @Override
    public void execute(CommandContext context) throws Exception
    {
        int cachePages;
        // A missing cache option passes 0 pages to createPageCache.
        if (context.getOptionalValue("cache") == null)
        {
            cachePages = 0;
        }
        else
        {
            cachePages = context.getIntOrZero("cache");
        }
        MinetraPageCacheIf cache = MinetraDriverFactory.getFederationFactory().createPageCache(cachePages);

        boolean close = context.getBoolean("close");

        ServerSocket socket = null;
        // With close set, socket stays null, and both run paths touch it only when close is false.
        if (!close)
        {
            // The port is required only when the server will actually listen.
            int port = context.getRequiredInt("port");
            String address = context.getOptionalValue("address");
            // An absent address and '*' both go to the two-argument createServerSocket, which
            // binds to all local addresses.
            if ("*".equals(address)) address = null;
            int backlog;
            if (context.getOptionalValue("backlog") == null)
            {
                // A backlog of 0 or less makes the socket use the implementation's default queue
                // length.
                backlog = 0;
            }
            else
            {
                backlog = context.getIntOrZero("backlog");
            }
            ServerSocketFactory factory;
            boolean clientAuth = false;
            if (context.getBoolean("ssl"))
            {
                // The default SSL factory uses the JVM-wide default SSL context, so key and trust
                // material come from the standard javax.net.ssl system properties.
                factory = SSLServerSocketFactory.getDefault();
                // clientauth has an effect only together with ssl; on its own it is ignored.
                if (context.getBoolean("clientauth")) clientAuth = true;
            }
            else
            {
                factory = ServerSocketFactory.getDefault();
            }
            if (address == null)
            {
                socket = factory.createServerSocket(port, backlog);
            }
            else
            {
                InetAddress inetAddress = InetAddress.getByName(address);
                socket = factory.createServerSocket(port, backlog, inetAddress);
            }
            // The cast holds because clientAuth can be true only when the SSL factory created the
            // socket.
            if (clientAuth) ((SSLServerSocket)socket).setNeedClientAuth(true);
        }

        String federationSet = context.getOptionalValue("federationset");
        if (federationSet == null)
        {
            // The port is not left open when the server ends early or is interrupted.
            try
            {
                runDriver(context, cache, close, socket);
            }
            finally
            {
                if (socket != null) socket.close();
            }
        }
        else
        {
            try
            {
                runFederationSet(context, federationSet, cache, close, socket);
            }
            finally
            {
                if (socket != null) socket.close();
            }
        }
    }

    /**
     * Runs one driver, while the caller's finally closes the socket when this returns or throws.
     * With close set, it only initializes the driver and closes it. Otherwise it blocks on the
     * driver's monitor and checks isInitialized again after every wake-up. It returns only after
     * the driver stops being initialized and its monitor is notified, or when the thread is
     * interrupted.
     */
    private void runDriver(CommandContext context, MinetraPageCacheIf cache, boolean close, ServerSocket socket) throws Exception
    {
        // Without a federation option, the factory's default driver is used.
        String bsFile = context.getOptionalValue("federation");
        MinetraDriverIf driver;
        if (bsFile == null)
        {
            driver = MinetraDriverFactory.getDriver();
        }
        else
        {
            driver = MinetraDriverFactory.getDriver(bsFile);
        }

        final String master = context.getOptionalValue("master");
        final String replicatorId = context.getOptionalValue("replicator");

        // Replication must be configured before init; absent options pass null for master and
        // replicator.
        driver.configureReplicator(master, replicatorId);
        driver.init(cache);

        final String jaasConfig = context.getOptionalValue("jaasconfig");
        final String jaasModule = context.getOptionalValue("jaasmodule");
        final String jaasNameHandler = context.getOptionalValue("jaashandler");

        // JAAS is configured after init, since it works through the initialized driver's security
        // config.
        configureJaas(driver, jaasConfig, jaasModule, jaasNameHandler);

        if (close)
        {
            driver.close();
        }
        else
        {
            // The MBean manages the served driver; a federation set has no single driver.
            registerMBean(socket.getLocalPort());
            // The address is logged before the listener thread starts, so the line can appear
            // before any connection is accepted.
            announceServer(context, socket);

            driver.startListenerThread(socket);
            // block the current thread while the driver stays initialized
            synchronized (driver)
            {
                while (driver.isInitialized()) driver.wait();
            }
        }
    }

    /**
     * The scheme depends on the ssl option. getCanonicalHostName may do a reverse DNS lookup, and
     * with a wildcard bind it names the wildcard address rather than a specific interface.
     */
    private void announceServer(CommandContext context, ServerSocket socket) throws Exception
    {
        InetAddress addr = socket.getInetAddress();
        String serverAddress = (context.getBoolean("ssl")
                ? "minetras://"
                : "minetra://")
                + addr.getCanonicalHostName() + ":" + socket.getLocalPort();
        context.log(MinetraVersion.getMinetraVersionNumber() + " server listening at " + serverAddress);
    }

    /**
     * The ObjectName is com.minetra:port=N. A second server on the same port in one JVM makes
     * registerMBean throw InstanceAlreadyExistsException.
     */
    private void registerMBean(int port) throws Exception
    {
        // register a federation MBean on the platform MBean server, keyed by the listening port
        MinetraFederationMBean bean = new MinetraFederationMBean();
        MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.minetra", "port", String.valueOf(port));
        platformMBeanServer.registerMBean(bean, name);
    }

    private void runFederationSet(CommandContext context, String federationSet, MinetraPageCacheIf cache, boolean close, ServerSocket socket) throws Exception
    {
        final MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(federationSet, cache);
        if (close)
        {
            // Nothing is served; every federation in the set is closed, including those in nested
            // sets.
            closeFederationSet(fs);
        }
        else
        {
            announceServer(context, socket);
            // Waits forever. Only an interrupt, which surfaces as InterruptedException from this
            // method, ends it; the listener then ends with its closed socket.
            fs.startListenerThread(socket);
            try
            {
                // block the current thread indefinitely
                synchronized (this)
                {
                    while (true) wait();
                }
            }
            finally
            {
                // The caller's finally closes this socket again; closing an already closed
                // ServerSocket has no effect.
                socket.close();
            }
        }
    }

    private void closeFederationSet(MinetraFederationSetIf fs) throws IOException
    {
        // Direct federations are closed first, then nested sets depth-first. An IOException from
        // any close stops the remaining closes and propagates.
        for (String name : fs.getFederationMap().keySet())
        {
            fs.getFederation(name).close();
        }
        for (String name : fs.getFederationSetMap().keySet())
        {
            MinetraFederationSetIf nested = fs.getFederationSet(name);
            closeFederationSet(nested);
        }
    }

    private static void configureJaas(MinetraDriverIf driver, String jaasConfig, String jaasModule, String jaasNameHandler) throws ConfigurationException
    {
        // Nothing happens unless at least one of the three options is set. Once any one is set,
        // all three are used: a null config path makes System.setProperty throw a
        // NullPointerException, and a null class name makes Class.forName throw one.
        if (jaasConfig == null && jaasModule == null && jaasNameHandler == null) return;

        // This JVM-wide property is read by the standard JAAS login configuration, so it applies
        // to every login context in the process.
        System.setProperty("java.security.auth.login.config", jaasConfig);
        MinetraNameHandlerIf nameHandler = createNameHandler(jaasNameHandler);
        MinetraSecurityConfigIf securityConfig = driver.getSecurityConfig();
        securityConfig.enableJavaAuthentication(jaasModule, nameHandler);
    }

    private static MinetraNameHandlerIf createNameHandler(String jaasNameHandlerClassName)
    {
        try
        {
            // The class must be loadable by name and have an accessible no-argument constructor. A
            // class that does not implement the handler interface fails the cast with a
            // ClassCastException, which is not caught here.
            Class<?> nameHandlerClass = Class.forName(jaasNameHandlerClassName);
            return (MinetraNameHandlerIf) nameHandlerClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // Each reflection failure is wrapped with its own error code; only the class-not-found
            // case passes the class name as a message argument.
            throw new MinetraException(1201, e, new Object[]{
                    jaasNameHandlerClassName});
        }
        catch (InstantiationException e)
        {
            throw new MinetraException(1202, e, new Object[]{});
        }
        catch (IllegalAccessException e)
        {
            throw new MinetraException(1203, e, new Object[]{});
        }
    }

    @Override
    public String getCommandName()
    {
        return "run-server";
    }

}
