package com.minetra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/** The command-line program, run from its start as a one-shot command. */
public class CmdTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void catchOutput() {
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restoreOutput() {
        System.setOut(out);
        // A one-shot command leaves its federation open for the end of the process: close it here.
        for (String boot : new String[] {"fed.boot", "restored/fed.boot"}) {
            MinetraDriverFactory.getDriver(new File(folder.getRoot(), boot).getPath()).close();
        }
    }

    private String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void helpListsTheCommandsAndVersionPrintsTheBanner() {
        Cmd.main(new String[] {"help"});
        assertTrue(printed(), printed().contains("create-federation"));
        assertTrue(printed(), printed().contains("run-server"));
        printed.reset();
        Cmd.main(new String[] {"help", "mkdir"});
        Cmd.main(new String[] {"pwd", "--help"});
        assertTrue(printed(), printed().contains(" mkdir [options] path") && printed().contains(" pwd"));
        printed.reset();
        try {
            // Global --version ends the run; an embedding caller sees that end as an exception.
            Cmd.main(new String[] {"--version"});
            fail("the run went on after --version");
        } catch (RuntimeException end) {
            // expected
        }
        assertTrue(printed(), printed().contains("command line client"));
    }

    @Test
    public void createFederationWritesTheBootstrapFileAndTheLog() throws Exception {
        File boot = new File(folder.getRoot(), "fed.boot");
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot.getPath(), "--supasswd", "secret"});
        String bootstrap = new String(Files.readAllBytes(boot.toPath()), StandardCharsets.UTF_8);
        assertTrue(bootstrap, bootstrap.contains("<server"));
        assertTrue(bootstrap, bootstrap.contains("<log"));
        assertTrue(new File(folder.getRoot(), "minetra_0000000000.log").isFile());
    }

    @Test
    public void unknownCommandsOptionsAndMissingArgumentsEndWithAnError() {
        for (String[] args : new String[][] {{"no-such-command"}, {"create-federation", "-y", "--bogus"},
                {"create-database", "-y"}}) {
            try {
                Cmd.main(args);
                fail("accepted " + String.join(" ", args));
            } catch (RuntimeException e) {
                assertEquals("terminated with error", e.getMessage());
            }
        }
    }

    private String federation() {
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot, "--supasswd", "secret"});
        printed.reset();
        return boot;
    }

    @Test
    public void createAndDeleteADatabase() {
        String boot = federation();
        Cmd.main(new String[] {"create-database", "-y", "-f", boot, "-p", "secret", "--adminpwd", "admin", "db1"});
        assertTrue(printed(), printed().contains("Created database db1"));
        printed.reset();
        Cmd.main(new String[] {"create-database", "-y", "-f", boot, "-p", "secret", "--adminpwd", "admin", "db1"});
        assertTrue(printed(), printed().contains("The database db1 exists"));
        Cmd.main(new String[] {"delete-database", "-y", "-f", boot, "-p", "secret", "db1"});
        assertTrue(printed(), printed().contains("Deleted database db1"));
    }

    @Test
    public void wrongPasswordIsRefused() {
        String boot = federation();
        try {
            Cmd.main(new String[] {"create-database", "-y", "-f", boot, "-p", "wrong", "--adminpwd", "admin", "db1"});
            fail("a wrong superuser password was accepted");
        } catch (RuntimeException e) {
            assertEquals("terminated with error", e.getMessage());
        }
    }

    @Test
    public void infoPrintsTheSessionsOfTheDriver() {
        String boot = federation();
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        MinetraSessionIf session = driver.createSession();
        try {
            session.connect("superuser", "secret", null);
            session.begin();
            Cmd.main(new String[] {"info", "--federation", boot});
            assertTrue(printed(), printed().contains("Connected as superuser"));
            session.rollback();
            session.disconnect();
        } finally {
            driver.close();
        }
    }

    @Test(timeout = 60000)
    public void backupRestoresIntoANewFederation() throws Exception {
        String boot = federation();
        Cmd.main(new String[] {"create-database", "-y", "-f", boot, "-p", "secret", "--adminpwd", "admin", "db1"});
        File backup = new File(folder.getRoot(), "full.bak");
        Cmd.main(new String[] {"backup", "-y", "-f", boot, "-p", "secret", "-o", backup.getPath()});
        assertTrue(backup.length() > 0);
        String restoredBoot = new File(folder.newFolder("restored"), "fed.boot").getPath();
        Cmd.main(new String[] {"restore", "-y", "--file", backup.getPath(), "--federation", restoredBoot});
        printed.reset();
        Cmd.main(new String[] {"create-database", "-y", "-f", restoredBoot, "-p", "secret", "--adminpwd", "admin", "db1"});
        assertTrue(printed(), printed().contains("The database db1 exists"));
    }

    @Test(timeout = 60000)
    public void suspendedDiskWritesEndWhenTheLocalFederationCloses() {
        String boot = federation();
        Cmd.main(new String[] {"suspend-diskwrites", "-y", "-f", boot, "-p", "secret", "--flush", "--checkpoint", "--sync"});
        // What the end of a one-shot run does: the federation closes with its writes suspended.
        MinetraDriverFactory.getDriver(boot).close();
        printed.reset();
        Cmd.main(new String[] {"create-database", "-y", "-f", boot, "-p", "secret", "--adminpwd", "admin", "db1"});
        assertTrue(printed(), printed().contains("Created database db1"));
    }
}
