package com.minetra.tools;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.MinetraDriverFactory;

/** The backup and restore commands of the command-line program. */
public class BackupCommandTest {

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

    @Test(timeout = 60000)
    public void backupRestoresIntoANewFederation() throws Exception {
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot, "--supasswd", "secret"});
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
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        Cmd.main(new String[] {"create-federation", "-y", "-f", boot, "--supasswd", "secret"});
        Cmd.main(new String[] {"suspend-diskwrites", "-y", "-f", boot, "-p", "secret", "--flush", "--checkpoint", "--sync"});
        // What the end of a one-shot run does: the federation closes with its writes suspended.
        MinetraDriverFactory.getDriver(boot).close();
        printed.reset();
        Cmd.main(new String[] {"create-database", "-y", "-f", boot, "-p", "secret", "--adminpwd", "admin", "db1"});
        assertTrue(printed(), printed().contains("Created database db1"));
    }
}
