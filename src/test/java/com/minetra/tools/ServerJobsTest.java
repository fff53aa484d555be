/*
 * Tests run-server features beyond a plain remote client: its JMX bean, JAAS login, serving a
 * federation set, protocol version negotiation, refusing database users, and the login module used
 * on its own. The nested Servers rule starts each run-server through Cmd.main on a daemon thread
 * on a free port and records the bootstrap, the bean name and the thread. It waits until the
 * server serves, and on teardown it interrupts the threads, closes the remote and local drivers
 * and unregisters the beans. The static helpers accepts, closes and federation are also used by
 * the other server tests in this package.
 */
package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import org.apache.lucene.index.Term;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;
import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.security.MinetraDatabasePrincipal;
import com.minetra.security.MinetraLoginModule;
import com.minetra.security.MinetraNameHandlerIf;
import com.minetra.security.MinetraUsernamePrincipal;

import xDB_9_0_1.RemoteFederationSet;
import xDB_9_0_1.ServerConnection;

/** Jobs of run-server beyond a plain remote client: JMX, JAAS, federation sets, protocol errors. */
public class ServerJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public Servers servers = new Servers();

    /** Starts run-server on free ports of this machine and stops what it started. */
    static class Servers extends ExternalResource {
        /**
         * Captured when the rule is built, before before() replaces System.out, so after() can
         * restore it.
         */
        private final PrintStream out = System.out;
        /**
         * Package-visible so tests can interrupt or join a server they started; the list index
         * follows start order, so index 0 is the first run.
         */
        final List<Thread> threads = new ArrayList<Thread>();
        /**
         * One bean name per run. after() also reads each name's port key to find the remote
         * drivers to close.
         */
        private final List<ObjectName> beans = new ArrayList<ObjectName>();
        /**
         * Bootstrap paths given after --federation. A --federationset run adds nothing here.
         */
        private final List<String> federations = new ArrayList<String>();
        /**
         * One slot shared by every server of the rule, so a later failure replaces an earlier one.
         */
        private final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();

        @Override
        protected void before() {
            // With this off, command errors become RuntimeExceptions that tests can catch, and the
            // command's output is discarded.
            Cmd.exitOnError = false;
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        }

        @Override
        protected void after() {
            System.setOut(out);
            try {
                // Each thread gets an interrupt and up to 5 seconds to end, one after another.
                for (Thread server : threads) {
                    server.interrupt();
                    server.join(5000);
                }
                // The remote clients of the servers, and a federation that a failed test left open,
                // are closed here.
                for (ObjectName name : beans) {
                    // Drivers for both URL schemes are closed, whichever one a test opened.
                    for (String scheme : new String[] {"minetra://", "minetras://"}) {
                        MinetraDriverFactory.getDriver(scheme + "localhost:" + name.getKeyProperty("port")).close();
                    }
                }
                for (String boot : federations) {
                    MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
                    // If close throws a RuntimeException, kill is used instead so the rest of the
                    // teardown still runs.
                    try {
                        driver.close();
                    } catch (RuntimeException busy) {
                        driver.kill();
                    }
                }
                MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
                for (ObjectName name : beans) {
                    if (mbeans.isRegistered(name)) {
                        mbeans.unregisterMBean(name);
                    }
                }
            } catch (Exception e) {
                // after() cannot throw checked exceptions such as InterruptedException or the JMX
                // ones, so they are wrapped.
                throw new IllegalStateException(e);
            }
        }

        /** Starts run-server with the options on a free port, waits until it serves, returns the port. */
        int run(String... options) throws Exception {
            int port;
            // Binding to port 0 lets the system choose a free port; the socket is closed before
            // run-server binds that port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            List<String> args = new ArrayList<String>(List.of("run-server", "-y", "--address", "localhost",
                    "--port", String.valueOf(port)));
            args.addAll(List.of(options));
            // The value right after --federation is recorded so after() can close that
            // federation's local driver.
            if (args.contains("--federation")) {
                federations.add(args.get(args.indexOf("--federation") + 1));
            }
            // Built in the same port-keyed form that the tests use to reach the server's bean.
            ObjectName bean = new ObjectName("com.minetra", "port", String.valueOf(port));
            beans.add(bean);
            // A --federationset server is waited on only until its port accepts. Any other server
            // must also have its bean registered.
            boolean registers = !args.contains("--federationset");
            Thread server = new Thread(() -> {
                try {
                    Cmd.main(args.toArray(new String[0]));
                } catch (Throwable t) {
                    failure.set(t);
                }
            }, "run-server");
            server.setDaemon(true);
            threads.add(server);
            server.start();
            long deadline = System.currentTimeMillis() + 30000;
            // A federation server registers its MBean once the federation is open.
            while (!accepts(port) || registers && !ManagementFactory.getPlatformMBeanServer().isRegistered(bean)) {
                if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                    fail("the server did not start: " + failure.get());
                }
                Thread.sleep(50);
            }
            return port;
        }
    }

    static boolean accepts(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the port stops accepting within two seconds. */
    static boolean closes(int port) throws InterruptedException {
        // Polls every 50 ms. It returns false once 2000 ms have passed with connections still
        // accepted, and true as soon as one is refused.
        long deadline = System.currentTimeMillis() + 2000;
        while (accepts(port)) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /**
     * Makes folder/name/name.boot through create-federation with superuser password "secret" and
     * returns its path. newFolder throws if name already exists under folder, so each name is used
     * once per test.
     */
    static String federation(TemporaryFolder folder, String name) throws IOException {
        String boot = new File(folder.newFolder(name), name + ".boot").getPath();
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot, "--supasswd", "secret"});
        return boot;
    }

    private String federation(String name) throws IOException {
        return federation(folder, name);
    }

    /**
     * Scans the rows of the statistics TabularData for the row whose Name equals counter and
     * returns its Value as a Long. It throws AssertionError if no row matches.
     */
    private static long statistic(MBeanServer mbeans, ObjectName name, String counter) throws Exception {
        for (Object row : ((TabularData) mbeans.getAttribute(name, "statistics")).values()) {
            if (counter.equals(((CompositeData) row).get("Name"))) {
                return (Long) ((CompositeData) row).get("Value");
            }
        }
        throw new AssertionError("no counter " + counter);
    }

    @Test(timeout = 60000)
    public void theServersMBeanCountsResetsListensAndStops() throws Exception {
        String boot = federation("fed");
        int port = servers.run("--federation", boot);
        MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
        // The same name that Servers.run waited on.
        ObjectName name = new ObjectName("com.minetra:port=" + port);
        assertEquals(boot, mbeans.getAttribute(name, "bootstrapFileName"));
        // The database created by remote commits a transaction, so the commit counter is above 0;
        // reset then brings it back to 0.
        remote(port, "db").close();
        assertTrue(statistic(mbeans, name, "transaction commits") > 0);
        mbeans.invoke(name, "reset", null, null);
        assertEquals(0, statistic(mbeans, name, "transaction commits"));
        try {
            // An attempt to set bootstrapFileName raises AttributeNotFoundException, which is how
            // the bean shows the attribute is read-only.
            mbeans.setAttribute(name, new Attribute("bootstrapFileName", "other"));
            fail("a read-only attribute was set");
        } catch (AttributeNotFoundException expected) {
            // read-only
        }
        // startListener is passed 0 and returns the port of a second listener, which a superuser
        // client then connects to and leaves.
        int second = (Integer) mbeans.invoke(name, "startListener", new Object[] {0},
                new String[] {Integer.class.getName()});
        MinetraDriverIf client = MinetraDriverFactory.getDriver("minetra://localhost:" + second);
        client.init(100);
        MinetraSessionIf session = client.createSession();
        session.connect("superuser", "secret", null);
        session.disconnect();
        client.close();

        // stop ends the run-server call on thread 0 and closes both the first port and the
        // listener that startListener added.
        mbeans.invoke(name, "stop", null, null);
        servers.threads.get(0).join(10000);
        assertFalse("run-server still runs after stop", servers.threads.get(0).isAlive());
        assertTrue(closes(port) && closes(second));
        assertEquals(0, statistic(mbeans, name, "Server not running"));
        // start with 100 brings the server back with its counters at zero, and the final stop
        // leaves it stopped for teardown.
        mbeans.invoke(name, "start", new Object[] {100}, new String[] {Integer.class.getName()});
        assertEquals(0, statistic(mbeans, name, "transaction commits"));
        mbeans.invoke(name, "stop", null, null);
    }

    /** The name handler that --jaashandler names: the user of the subject, in no groups. */
    public static class Names implements MinetraNameHandlerIf {
        /**
         * Returns the name of the subject's first username principal. Iterator.next throws
         * NoSuchElementException if the subject has none.
         */
        public String getUserName(Subject subject) {
            return subject.getPrincipals(MinetraUsernamePrincipal.class).iterator().next().getName();
        }

        /**
         * Every user is given an empty set of groups.
         */
        public Set<String> getGroupNames(Subject subject) {
            return Collections.emptySet();
        }
    }

    /**
     * Connects as superuser, creates database at folder/<database>.dat in one transaction,
     * disconnects, and returns the driver, which is still initialized. Callers end it through
     * shutdown, which also closes it.
     */
    private MinetraDriverIf remote(int port, String database) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver("minetra://localhost:" + port);
        driver.init(100);
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.begin();
        session.getFederation().createDatabase(database, new File(folder.getRoot(), database + ".dat").getPath());
        session.commit();
        session.disconnect();
        return driver;
    }

    @Test(timeout = 60000)
    public void aJaasLoginAsksTheClientAndEndsAtTheLicenceCheck() throws Exception {
        File config = folder.newFile("jaas.config");
        // A one-line JAAS configuration whose entry name is the one passed to --jaasmodule,
        // requiring only the login module.
        Files.write(config.toPath(), "Minetra { com.minetra.security.MinetraLoginModule required; };\n"
                .getBytes(StandardCharsets.UTF_8));
        // The property is saved and restored in finally, so this test leaves the JVM-wide JAAS
        // configuration as it found it.
        String property = System.getProperty("java.security.auth.login.config");
        try {
            int port = servers.run("--federation", federation("fed"), "--jaasconfig", config.getPath(),
                    "--jaasmodule", "Minetra", "--jaashandler", Names.class.getName());
            MinetraDriverIf driver = remote(port, "db");
            List<String> asked = new ArrayList<String>();
            // Records the order of the callbacks it is given. Any callback that is not a
            // NameCallback is cast to PasswordCallback.
            CallbackHandler handler = callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        asked.add("name");
                        ((NameCallback) callback).setName("Administrator");
                    } else {
                        asked.add("password");
                        ((PasswordCallback) callback).setPassword("secret".toCharArray());
                    }
                }
            };
            try {
                driver.createSession().connect("db", handler);
                fail("a JAAS login passed the licence check");
            } catch (MinetraException refused) {
                // The login module's failure carries the licence refusal of its connect.
                assertEquals(MinetraException.AUTHENTICATION_ERROR, refused.getErrorCode());
                // The cause is followed twice: from the login module's exception on to the
                // exception thrown by its connect.
                MinetraException licence = (MinetraException) refused.getCause().getCause();
                assertEquals(MinetraException.INVALID_LICENSE, licence.getErrorCode());
            }
            // The handler was asked exactly once for a name and once for a password, in that
            // order.
            assertEquals(List.of("name", "password"), asked);
            shutdown(driver);
        } finally {
            if (property == null) {
                System.clearProperty("java.security.auth.login.config");
            } else {
                System.setProperty("java.security.auth.login.config", property);
            }
        }
    }

    /**
     * Opens a fresh superuser session, shuts its federation down and closes the driver.
     */
    private static void shutdown(MinetraDriverIf driver) {
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.getFederation().shutdown(null);
        driver.close();
    }

    @Test(timeout = 60000)
    public void aFederationSetServerServesEachFederationByName() throws Exception {
        String set = new File(folder.getRoot(), "feds.set").getPath();
        // Creates a set, adds three named bootstraps, and removes c. A second removefd of c fails,
        // because the set no longer holds that name.
        Cmd.main(new String[] {"federation-set", "create", set});
        Cmd.main(new String[] {"federation-set", "addfd", set, "--name", "a", "--value", federation("a")});
        Cmd.main(new String[] {"federation-set", "addfd", set, "--name", "b", "--value", federation("b")});
        Cmd.main(new String[] {"federation-set", "addfd", set, "--name", "c", "--value", federation("c")});
        Cmd.main(new String[] {"federation-set", "removefd", set, "--name", "c"});
        try {
            Cmd.main(new String[] {"federation-set", "removefd", set, "--name", "c"});
            fail("removed a name that the set does not hold");
        } catch (RuntimeException e) {
            assertEquals("terminated with error", e.getMessage());
        }
        int port = servers.run("--federationset", set);
        // The remote set is opened by URL with a page cache from the driver factory's federation
        // factory.
        MinetraFederationSetIf remote = MinetraFederationSetFactory.getFederationSet("minetra://localhost:" + port,
                MinetraDriverFactory.getFederationFactory().createPageCache(100));
        // Only a and b remain after the removal, and the server serves exactly those names.
        assertEquals(Set.of("a", "b"), remote.getFederationMap().keySet());
        // an argument of a class that the set's requests don't carry is refused before it is built
        try {
            // The Lucene Term is not among the classes the set's requests carry. The server's
            // deserialization filter reports it with the status REJECTED, and this surfaces here
            // as InvalidClassException.
            RemoteFederationSet.sendRequest(new Socket("localhost", port), true, (byte) 1, new Term("f", "t"));
            fail("the set's server took an argument of a foreign class");
        } catch (InvalidClassException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("REJECTED"));
        }
        for (String name : new String[] {"a", "b"}) {
            // Each name gives its own federation, so the database created in one is the only name
            // that federation lists: ["in-a"], then ["in-b"].
            MinetraSessionIf session = remote.getFederation(name).createSession();
            session.connect("superuser", "secret", null);
            session.begin();
            session.getFederation().createDatabase("in-" + name, new File(folder.getRoot(), name + ".dat").getPath());
            session.commit();
            session.begin();
            List<String> names = new ArrayList<String>();
            session.getFederation().getDatabaseNames().forEach(names::add);
            session.commit();
            assertEquals(List.of("in-" + name), names);
            // Shuts down only that named federation and closes its driver; the set's server thread
            // keeps running.
            shutdown(session.getDriver());
        }
        // The set's server runs until it is interrupted; then its port is closed.
        servers.threads.get(0).interrupt();
        servers.threads.get(0).join(10000);
        assertFalse(servers.threads.get(0).isAlive());
        assertTrue("the set's port still accepts", closes(port));
    }

    @Test(timeout = 60000)
    public void anInterruptedServerClosesItsPort() throws Exception {
        int port = servers.run("--federation", federation("fed"));
        servers.threads.get(0).interrupt();
        servers.threads.get(0).join(10000);
        assertFalse(servers.threads.get(0).isAlive());
        assertTrue("the port still accepts after run-server ended", closes(port));
    }

    @Test(timeout = 60000)
    public void theServerRefusesAnotherProtocolVersionAndDatabaseUsers() throws Exception {
        int port = servers.run("--federation", federation("fed"));
        // Raw handshake: byte 0 followed by an int version. For version 2 the server answers
        // status 1 and a serialized exception. On the same connection, version 1 then gets status
        // 0, so a refused version can be retried without reconnecting.
        ServerConnection connection = new ServerConnection(new Socket("localhost", port));
        try {
            connection.writeByte(0);
            connection.writeInt(2);
            connection.flush();
            assertEquals(1, connection.readUnsignedByte());
            MinetraException refused = connection.readObject();
            assertEquals(MinetraException.INVALID_PARAMETER, refused.getErrorCode());
            assertTrue(refused.getMessage(), refused.getMessage().contains("protocol version 2"));
            connection.writeByte(0);
            connection.writeInt(1);
            connection.flush();
            assertEquals(0, connection.readUnsignedByte());
        } finally {
            connection.close();
        }
        // A normal client, used after the raw connection is closed, sets up the database "db" that
        // the database user tries to log into.
        MinetraDriverIf driver = remote(port, "db");
        try {
            // The licence check comes before the password check.
            driver.createSession().connect("Administrator", "wrong", "db");
            fail("a database user passed the licence check");
        } catch (MinetraException refused) {
            // Even with a wrong password, the refusal is INVALID_LICENSE rather than an
            // authentication error.
            assertEquals(MinetraException.INVALID_LICENSE, refused.getErrorCode());
        }
        shutdown(driver);
    }

    @Test(timeout = 60000)
    public void theLoginModuleNeedsASessionAndADatabaseAndEndsAtTheLicenceCheck() throws Exception {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(federation("fed"));
        driver.init(100);
        try {
            Subject subject = new Subject();
            List<String> asked = new ArrayList<String>();
            // Assumes callbacks[0] asks for the name and callbacks[1] for the password, and
            // records one entry per call.
            CallbackHandler handler = callbacks -> {
                asked.add("asked");
                ((NameCallback) callbacks[0]).setName("Administrator");
                ((PasswordCallback) callbacks[1]).setPassword("secret".toCharArray());
            };
            List<String> refusals = new ArrayList<String>();
            // Credentials accumulate in one subject. The first pass adds only a String, which
            // fails with "no session"; the second adds a real session, which still fails with "no
            // database name".
            for (Object credential : new Object[] {"no session yet", driver.createSession()}) {
                subject.getPublicCredentials().add(credential);
                MinetraLoginModule module = new MinetraLoginModule();
                module.initialize(subject, handler, new HashMap<String, Object>(), new HashMap<String, Object>());
                try {
                    module.login();
                    fail("the module logged in");
                } catch (LoginException refused) {
                    refusals.add(refused.getMessage());
                }
            }
            // With a session and a database principal in place, login gets past both lookups and
            // stops at the licence check.
            subject.getPrincipals().add(new MinetraDatabasePrincipal("db"));
            MinetraLoginModule module = new MinetraLoginModule();
            module.initialize(subject, handler, new HashMap<String, Object>(), new HashMap<String, Object>());
            try {
                module.login();
                fail("the module passed the licence check");
            } catch (LoginException refused) {
                // The LoginException's direct cause carries INVALID_LICENSE.
                assertEquals(MinetraException.INVALID_LICENSE, ((MinetraException) refused.getCause()).getErrorCode());
            }
            assertEquals(List.of("Could not find session in subject", "Could not find database name in subject"),
                    refusals);
            // The handler was called once over the three logins.
            assertEquals(List.of("asked"), asked);
            // After the failed login, commit and abort both return false. The subject still holds
            // only the database principal added above.
            assertFalse(module.commit());
            assertFalse(module.abort());
            assertEquals(1, subject.getPrincipals().size());
        } finally {
            driver.close();
        }
    }
}
