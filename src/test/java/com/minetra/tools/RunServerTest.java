/*
 * Runs run-server through Cmd.main on a daemon thread against a federation made by
 * create-federation, then drives it as a remote client. A wrong superuser password is refused, a
 * database is created and listed, and the client's federation shutdown must end the run-server
 * call and close its port without an error. A second test checks that run-server fails when --port
 * is missing. Setup silences System.out and stops Cmd from exiting on error; teardown interrupts a
 * server that is still running and closes whatever is left open.
 */
package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

/** run-server started from the command line, used by a remote client and shut down by it. */
public class RunServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test instance is built, before quiet replaces System.out, so stopServer
     * can put it back.
     */
    private final PrintStream out = System.out;
    private Thread server;
    /**
     * Stays 0 in the test that never picks a port, so stopServer then closes the driver and checks
     * the bean for port 0.
     */
    private int port;

    @Before
    public void quiet() {
        // With this off, a failing command surfaces as a RuntimeException with the message
        // "terminated with error", which the tests catch.
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
    }

    @After
    public void stopServer() throws Exception {
        System.setOut(out);
        if (server != null && server.isAlive()) {
            server.interrupt();
            server.join(5000);
        }
        // What a failed test left open, and the server's MBean, end with the test.
        MinetraDriverFactory.getDriver(new File(folder.getRoot(), "fed.boot").getPath()).close();
        MinetraDriverFactory.getDriver("minetra://localhost:" + port).close();
        ObjectName bean = new ObjectName("com.minetra", "port", String.valueOf(port));
        if (ManagementFactory.getPlatformMBeanServer().isRegistered(bean)) {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(bean);
        }
    }

    /**
     * Binds to port 0 so the system picks a free port, then closes the socket and returns that
     * port number for run-server to use.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Returns true once a TCP connection to localhost:port succeeds; the start-up loop polls it.
     */
    private static boolean accepts(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test(timeout = 60000)
    public void aRemoteClientCreatesADatabaseAndShutsTheServerDown() throws Exception {
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot, "--supasswd", "secret"});
        port = freePort();
        // Holds whatever Cmd.main throws on the server thread, so the wait loop and the last
        // assertion can report it.
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        server = new Thread(() -> {
            try {
                Cmd.main(new String[] {"run-server", "-y", "--federation", boot,
                        "--address", "localhost", "--port", String.valueOf(port)});
            } catch (Throwable t) {
                failure.set(t);
            }
        }, "run-server");
        // A daemon thread cannot keep the JVM alive if the server is never stopped.
        server.setDaemon(true);
        server.start();
        // Waits up to 30 seconds, polling every 50 ms, for the port to accept. It fails at once if
        // the thread has already died, reporting the error it caught.
        long deadline = System.currentTimeMillis() + 30000;
        while (!accepts(port)) {
            if (!server.isAlive() || System.currentTimeMillis() > deadline) {
                fail("the server did not listen: " + failure.get());
            }
            Thread.sleep(50);
        }

        MinetraDriverIf driver = MinetraDriverFactory.getDriver("minetra://localhost:" + port);
        driver.init(100);
        try {
            driver.createSession().connect("superuser", "wrong", null);
            fail("the server accepted a wrong superuser password");
        } catch (MinetraException refused) {
            // expected
        }
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.begin();
        session.getFederation().createDatabase("db1", "admin", null, null);
        session.commit();
        session.begin();
        List<String> names = new ArrayList<String>();
        for (String name : session.getFederation().getDatabaseNames()) {
            names.add(name);
        }
        session.commit();
        assertTrue(names.toString(), names.contains("db1"));
        // Shutting the federation down from the remote client is what ends the run-server call on
        // the server thread.
        session.getFederation().shutdown(null);
        driver.close();

        // Waits up to 10 seconds for Cmd.main to return, then up to 2 seconds (through closes) for
        // the port to stop accepting. A null failure means run-server returned normally.
        server.join(10000);
        assertFalse("run-server still runs after the shutdown", server.isAlive());
        assertTrue("the port still accepts after the shutdown", ServerJobsTest.closes(port));
        assertTrue("run-server ended with " + failure.get(), failure.get() == null);
    }

    @Test
    public void runServerWithoutAPortEndsWithAnError() {
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot, "--supasswd", "secret"});
        try {
            // Everything matches the first test except --port, so the error can come only from the
            // missing port.
            Cmd.main(new String[] {"run-server", "-y", "--federation", boot, "--address", "localhost"});
            fail("run-server started without --port");
        } catch (RuntimeException e) {
            assertEquals("terminated with error", e.getMessage());
        }
    }
}
