/*
 * Starts a master server on a new federation, creates a database on it, writes a replica bootstrap
 * from it with create-replica, and starts a second server on that bootstrap that follows the
 * master under id r1. The single test checks, in order: the replica's first copy, the replicate
 * command's printout and its refusal of --master alone, that later master commits arrive in log
 * order, that the replica refuses writes of its own, and that replicate --tomaster lifts the
 * refusal. The shared Servers rule starts both servers, silences System.out and stops them
 * afterwards.
 */
package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.LSInput;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

/**
 * A replica made with create-replica, kept up to date by run-server --master/--replicator, shown
 * and turned into a master by the replicate command.
 */
public class ReplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public ServerJobsTest.Servers servers = new ServerJobsTest.Servers();

    /**
     * Opens a superuser session on the server at url. Both servers of the test go through this
     * helper, so a URL's driver may already be initialized; init is called only when it is not.
     */
    private static MinetraSessionIf superuser(String url) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(url);
        if (!driver.isInitialized()) {
            driver.init(100);
        }
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        return session;
    }

    /**
     * Lists the federation's database names inside a transaction of its own. The names go into a
     * List so they can be compared in order with List.of, and the helper can be called again and
     * again while polling the replica.
     */
    private static List<String> databases(MinetraSessionIf session) {
        session.begin();
        List<String> names = new ArrayList<String>();
        session.getFederation().getDatabaseNames().forEach(names::add);
        session.commit();
        return names;
    }

    @Test(timeout = 60000)
    public void committedWorkOfTheMasterReachesTheReplica() throws Exception {
        String master = "minetra://localhost:"
                + servers.run("--federation", ServerJobsTest.federation(folder, "master"));
        MinetraSessionIf remote = superuser(master);
        remote.begin();
        remote.getFederation().createDatabase("first", new File(folder.getRoot(), "first.dat").getPath());
        remote.commit();

        // newFolder creates the directory that create-replica writes replica.boot into.
        String replicaBoot = new File(folder.newFolder("replica"), "replica.boot").getPath();
        Cmd.main(new String[] {"create-replica", "-y", "-f", master, "-p", "secret", "--replicaid", "r1",
                "--replicabootstrappath", replicaBoot});
        // This uses the same id r1 that was given to create-replica; --master points the replica
        // at the server it must follow.
        String replica = "minetra://localhost:"
                + servers.run("--federation", replicaBoot, "--master", master, "--replicator", "r1");
        MinetraSessionIf onReplica = superuser(replica);
        // The replica starts with what the master held when create-replica ran, which is only
        // "first".
        assertEquals(List.of("first"), databases(onReplica));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured from here on so replicate's report can be read. The Servers rule
        // restores the original System.out after the test.
        System.setOut(new PrintStream(printed, true));
        Cmd.main(new String[] {"replicate", "-y", "-f", replica, "-p", "secret"});
        assertTrue(printed.toString(), printed.toString().contains("master: '" + master + "'"));
        assertTrue(printed.toString(), printed.toString().contains("replicaId: 'r1'"));
        try {
            Cmd.main(new String[] {"replicate", "-y", "-f", replica, "-p", "secret", "--master", master});
            fail("replicate took --master without --replicator");
        } catch (RuntimeException e) {
            assertEquals("terminated with error", e.getMessage());
        }

        // The master commits a document, then a database.
        remote.begin();
        MinetraLibraryIf root = remote.getFederation().getDatabase("first").getRoot();
        LSInput input = root.createLSInput();
        input.setStringData("<book><title>A</title></book>");
        root.appendChild(root.createLSParser().parse(input));
        remote.commit();
        // The replica applies the log in order: once "second" is there, the document is too.
        remote.begin();
        remote.getFederation().createDatabase("second", new File(folder.getRoot(), "second.dat").getPath());
        remote.commit();
        // Polls every 100 ms for up to 20 seconds. The assertion after the loop reports the state
        // either way, whether the loop stopped early or timed out.
        long deadline = System.currentTimeMillis() + 20000;
        while (databases(onReplica).size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(List.of("first", "second"), databases(onReplica));
        onReplica.begin();
        // Because the log is applied in order, the presence of "second" means the earlier document
        // commit has been applied too, so string(//title) yields "A".
        MinetraXQueryValueIf title = onReplica.getFederation().getDatabase("first").getRoot()
                .executeXQuery("string(//title)").next();
        assertEquals("A", title.asString());
        onReplica.commit();

        // A replica takes no work of its own until it is turned into a master.
        String third = new File(folder.getRoot(), "third.dat").getPath();
        onReplica.begin();
        try {
            onReplica.getFederation().createDatabase("third", third);
            fail("a replica took work of its own");
        } catch (MinetraException refused) {
            assertEquals(MinetraException.FEDERATION_READONLY, refused.getErrorCode());
            // The refused transaction is rolled back so this session can begin again after
            // --tomaster.
            onReplica.rollback();
        }
        // After --tomaster the same session can create "third", and the replica then lists all
        // three databases.
        Cmd.main(new String[] {"replicate", "-y", "-f", replica, "-p", "secret", "--tomaster"});
        onReplica.begin();
        onReplica.getFederation().createDatabase("third", third);
        onReplica.commit();
        assertEquals(List.of("first", "second", "third"), databases(onReplica));
        onReplica.getFederation().shutdown(null);
        remote.getFederation().shutdown(null);
    }
}
