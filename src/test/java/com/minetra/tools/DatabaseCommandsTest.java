package com.minetra.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import jline.ConsoleReader;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import xDB_9_0_1.BehindLicenceCheck;
import xDB_9_0_1.CommandLine;
import xDB_9_0_1.ConfigurationException;
import xDB_9_0_1.SessionCommand;

/**
 * The commands that work inside a database. A database login from the program ends at the
 * licence check, so the commands run here as the program runs them once connected: in a
 * transaction of a session logged in behind that check, with a context built by the command.
 */
public class DatabaseCommandsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private final PrintStream out = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private String boot;
    private MinetraDriverIf driver;
    private MinetraSessionIf session;

    @Before
    public void open() throws Exception {
        boot = new File(folder.getRoot(), "fed.boot").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(boot,
                new File(folder.getRoot(), "log").getPath(), 8192, "secret");
        driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        MinetraSessionIf superuser = driver.createSession();
        superuser.connect("superuser", "secret", null);
        superuser.begin();
        superuser.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        superuser.commit();
        superuser.disconnect();
        session = BehindLicenceCheck.connect(driver, "Administrator", "db");
        Cmd.exitOnError = false;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void close() {
        System.setOut(out);
        if (session.isOpen()) {
            session.rollback();
        }
        session.disconnect();
        driver.close();
    }

    /** Runs a command in a transaction of the session, as SessionCommand does once connected. */
    private String run(Cmd.CommandlineSessionContext shell, String... args) throws Exception {
        CommandLine command = Cmd.commands.get(args[0]);
        CommandLine.CommandContext context = command.createContext(shell);
        context.parseArguments(Arrays.copyOfRange(args, 1, args.length));
        printed.reset();
        if (command instanceof SessionCommand) {
            session.begin();
            boolean done = false;
            try {
                ((SessionCommand) command).runInSession(context, session);
                done = true;
            } finally {
                if (done) {
                    session.commit();
                } else {
                    session.rollback();
                }
            }
        } else {
            command.execute(context);
        }
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    private String run(String... args) throws Exception {
        return run(new Cmd.CommandlineSessionContext(), args);
    }

    @Test
    public void aDatabaseLoginFromTheProgramEndsAtTheLicenceCheck() {
        try {
            Cmd.main(new String[] {"ls", "-y", "-f", boot, "-d", "db", "-u", "Administrator", "-p", "admin"});
            fail("logged in past the licence check");
        } catch (RuntimeException end) {
            assertEquals(301, ((MinetraException) end.getCause()).getErrorCode());
        }
    }

    @Test
    public void theShellRunsCommandsFromStandardInputUntilExit() throws Exception {
        Process shell = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djline.terminal=jline.UnsupportedTerminal", "-Duser.home=" + folder.getRoot(),
                "-cp", System.getProperty("java.class.path"), Cmd.class.getName()).redirectErrorStream(true).start();
        try {
            shell.getOutputStream().write("help\n help  \"mkdir\"\nno-such-command\npwd\nhelp \\\n cat\nexit\nafter-exit\n".getBytes(StandardCharsets.UTF_8));
            shell.getOutputStream().close();
            assertTrue(shell.waitFor(30, TimeUnit.SECONDS));
            String output = new String(shell.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(output, 0, shell.exitValue());
            assertTrue(output, output.contains("Commands:") && output.contains("Unknown command no-such-command"));
            assertTrue(output, output.contains(" mkdir [options] path") && output.contains("> /\n"));
            // a line ending in a backslash goes on in the next one; nothing is read after exit
            assertTrue(output, output.contains(">      > ") && output.contains(" cat [options] path") && !output.contains("after-exit"));
        } finally {
            shell.destroy();
        }
    }

    @Test
    public void theShellPromptShowsTheLibraryThatCdEnters() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", folder.getRoot().getPath());
        System.setProperty("jline.terminal", "jline.UnsupportedTerminal");
        try {
            Cmd.CommandlineSessionContext shell = new Cmd.CommandlineSessionContext();
            String top = shell.getConsole().getDefaultPrompt();
            run("mkdir", "a/b");
            run(shell, "cd", "a/b");
            String prompt = shell.getConsole().getDefaultPrompt();
            assertTrue(prompt, prompt.endsWith(" /a/b > "));
            // lines continued inside a quote or after a backslash leave the library's prompt
            ConsoleReader reader = new ConsoleReader(new ByteArrayInputStream("put \"d.xml\" \"<a\n/>\" a\\\nb\n".getBytes(StandardCharsets.UTF_8)),
                    new OutputStreamWriter(new ByteArrayOutputStream()));
            reader.setDefaultPrompt(shell.getConsole().getDefaultPrompt());
            assertArrayEquals(new String[] {"put", "d.xml", "<a/>", "ab"}, Cmd.readArguments(reader, null));
            assertEquals(prompt, reader.getDefaultPrompt());
            run(shell, "cd", "/");
            assertEquals(top, shell.getConsole().getDefaultPrompt());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void aQuotedArgumentGoesOnAfterALineEndingInAnEscapedQuote() throws Exception {
        ConsoleReader reader = new ConsoleReader(new ByteArrayInputStream("put \"a\\\"\nb\" c\n".getBytes(StandardCharsets.UTF_8)),
                new OutputStreamWriter(new ByteArrayOutputStream()));
        assertArrayEquals(new String[] {"put", "a\"b", "c"}, Cmd.readArguments(reader, null));
    }

    @Test
    public void aLibraryIsRestoredFromItsBackup() throws Exception {
        session.begin();
        session.getDatabase().createSegment("seg", new File(folder.getRoot(), "seg.dat").getPath(), -1);
        MinetraLibraryIf lib = session.getDatabase().getRoot().createLibrary(MinetraLibraryIf.DETACHABLE_LIBRARY);
        lib.setName("lib");
        session.getDatabase().getRoot().appendChild(lib);
        lib.setChildSegmentId("seg");
        session.commit();
        run("put", "lib/d.xml", "<d>kept</d>");
        File backup = folder.newFile("lib.bak");
        session.begin();
        try (FileChannel channel = FileChannel.open(backup.toPath(), StandardOpenOption.WRITE)) {
            lib.backup(channel);
        }
        lib.detach();
        session.commit();
        session.disconnect();
        driver.close();
        for (File file : new File(folder.getRoot(), "seg.dat").listFiles()) {
            assertTrue(file.delete());
        }
        Cmd.main(new String[] {"restore-library", "-y", "--file", backup.getPath(), "--federation", boot});
        driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        session = BehindLicenceCheck.connect(driver, "Administrator", "db");
        session.begin();
        ((MinetraLibraryIf) session.getDatabase().getRoot().get("lib")).attach("seg");
        session.commit();
        assertTrue(run("cat", "lib/d.xml").endsWith("<d>kept</d>\n"));
    }

    @Test
    public void librariesAndDocuments() throws Exception {
        run("mkdir", "a/b", "c");
        run("put", "a/d.xml", "<d>text</d>");
        assertEquals("a\nc\n", run("ls"));
        String ll = run("ll", "a");
        assertTrue(ll, ll.startsWith("drwx") && ll.contains(" Administrator ") && ll.endsWith(" d.xml\n"));
        assertTrue(run("cat", "/a/d.xml").endsWith("?>\n<d>text</d>\n"));
        Cmd.CommandlineSessionContext shell = new Cmd.CommandlineSessionContext();
        run(shell, "cd", "a");
        assertEquals("/a\n", run(shell, "pwd"));
        assertEquals("b\nd.xml\n", run(shell, "ls"));
        run(shell, "mv", "d.xml", "../c");
        run(shell, "cd", "b");
        run(shell, "cd", "../..");
        assertEquals("/\n", run(shell, "pwd"));
        assertEquals("d.xml\n", run("ls", "c"));
        run("rm", "-r", "a");
        assertEquals("c\n", run("ls"));
    }

    @Test
    public void mvRenamesInsideItsLibrary() throws Exception {
        run("put", "p/snow.xml", "<s/>");
        run("put", "p/d/b.xml", "<b/>");
        run("put", "p/d/c.xml", "<c/>");
        Cmd.CommandlineSessionContext shell = new Cmd.CommandlineSessionContext();
        run(shell, "cd", "p");
        run(shell, "mv", "snow.xml", "/p/winter.xml");
        run(shell, "mv", "d/b.xml", "d/c.xml", "d");
        assertEquals("winter.xml\nd\n", run("ls", "p"));
        assertEquals("b.xml\nc.xml\n", run("ls", "p/d"));
    }

    @Test
    public void removingSeveralChildrenFreesThemAll() throws Exception {
        for (String day : new String[] {"mon", "tue", "wed"}) {
            run("put", "day/" + day + ".xml", "<" + day + "/>");
        }
        run("rm", "day/???.xml");
        assertEquals("Database db is consistent\n", run("check", "--objectlevel"));
    }

    @Test
    public void exportOfTheRootWritesItsChildren() throws Exception {
        run("put", "a.xml", "<a/>");
        File out = folder.newFolder("out");
        run("export", "/", out.getPath());
        assertEquals("[a.xml]", Arrays.toString(out.list()));
    }

    @Test
    public void putAndMkdirFollowAbsoluteAndParentPaths() throws Exception {
        run("mkdir", "poems", "prose");
        Cmd.CommandlineSessionContext shell = new Cmd.CommandlineSessionContext();
        run(shell, "cd", "poems");
        run(shell, "put", "/prose/intro.xml", "<intro/>");
        run(shell, "mkdir", "../music");
        assertTrue(run("cat", "/prose/intro.xml").endsWith("<intro/>\n"));
        assertEquals("poems\nprose\nmusic\n", run("ls"));
    }

    private void fails(int code, String... args) throws Exception {
        try {
            run(args);
            fail("accepted " + String.join(" ", args));
        } catch (MinetraException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }

    @Test
    public void pathRulesAndRefusals() throws Exception {
        run("mkdir", "a", "b");
        run("put", "a/x.xml", "<x/>");
        run("put", "a/y.xml", "<y/>");
        run("put", "b/y.xml", "<old/>");
        fails(100, "mkdir", "a");
        fails(100, "cd", "a/x.xml");
        fails(902, "cd", "none");
        fails(902, "rm", "a/none");
        fails(100, "cat", "a");
        assertEquals("x.xml\ny.xml\n", run("ls", "/a/?.xml"));
        assertEquals("/a is a directory\n", run("rm", "a"));
        run("mv", "a/x.xml", "z.xml");
        run("mv", "/a/z.xml", "b/new.xml");
        run("mv", "a/y.xml", "b/y.xml");
        assertTrue(run("cat", "b/y.xml").endsWith("<y/>\n"));
        run("mv", "b/new.xml", "b/y.xml", "a");
        assertEquals("", run("ls", "b"));
        assertEquals("new.xml\ny.xml\n", run("ls", "a"));
    }

    @Test
    public void importAndExportFiles() throws Exception {
        File in = folder.newFolder("in");
        Files.write(new File(in, "a.xml").toPath(), "<a>1</a>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(in, "b.bin").toPath(), new byte[] {1, 2, 3});
        run("mkdir", "lib");
        String log = run("import", "--flatten", in.getPath() + "/*", "lib");
        assertTrue(log, log.contains("Stored 2 file(s)."));
        assertEquals(new HashSet<>(Arrays.asList("a.xml", "b.bin")), new HashSet<>(Arrays.asList(run("ls", "lib").split("\n"))));
        File out = folder.newFolder("out");
        run("export", "lib", out.getPath());
        assertTrue(new String(Files.readAllBytes(new File(out, "lib/a.xml").toPath()), StandardCharsets.UTF_8).endsWith("<a>1</a>"));
        File bin = new File(folder.getRoot(), "copy.bin");
        run("get", "lib/b.bin", bin.getPath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(bin.toPath()));
    }

    private void refused(Class<? extends Exception> type, String... args) throws Exception {
        try {
            run(args);
            fail("accepted " + String.join(" ", args));
        } catch (Exception e) {
            assertEquals(e.toString(), type, e.getClass());
        }
    }

    @Test
    public void fileRulesAndRefusals() throws Exception {
        File in = folder.newFolder("in");
        Files.write(new File(in, "a.xml").toPath(), "<a>1</a>".getBytes(StandardCharsets.UTF_8));
        run("import", in.getPath(), "/");
        assertEquals("a.xml\n", run("ls", in.getPath().substring(1)));
        run("import", "--flatten", in.getPath() + "/a.xml", "/");
        Files.write(new File(in, "a.xml").toPath(), "<a>2</a>".getBytes(StandardCharsets.UTF_8));
        fails(105, "import", "--flatten", in.getPath() + "/a.xml", "/");
        run("import", "--flatten", "--overwrite", in.getPath() + "/a.xml", "/");
        assertTrue(run("cat", "a.xml").endsWith("<a>2</a>\n"));
        try {
            run("import", in.getPath(), "a.xml");
            fail("imported into a document");
        } catch (ConfigurationException e) {
            assertEquals("Import target /a.xml is not a library.", e.getMessage());
        }
        refused(ConfigurationException.class, "put", "lib/", "<x/>");
        refused(ConfigurationException.class, "get", "a.xml", in.getPath());
        run("get", "--overwrite", "a.xml", in.getPath());
        refused(IOException.class, "export", "a.xml", in.getPath());
        run("export", "--overwrite", "/", in.getPath());
        assertTrue(new String(Files.readAllBytes(new File(in, "a.xml").toPath()), StandardCharsets.UTF_8).startsWith("<?xml"));
    }

    @Test
    public void indexesCheckAndSearchableFlags() throws Exception {
        String[] mkdir = new String[301];
        mkdir[0] = "mkdir";
        for (int i = 1; i < mkdir.length; i++) {
            mkdir[i] = "library-with-a-longer-name-" + i;
        }
        run(mkdir);
        run("put", mkdir[1] + "/d.xml", "<d><p>1</p></d>");
        run("index", "--add", "prices", "--type", "value", "--element", "p");
        String list = run("index");
        assertTrue(list, list.contains("prices") && list.contains("value"));
        run("index", "--rebuild", "prices");
        run("index", "--delete", "prices");
        assertTrue(run("index").indexOf("prices") < 0);
        fails(100, "index", "--delete", "prices");
        refused(ConfigurationException.class, "index", "--add", "other", "--type", "bogus");
        assertEquals("Database db is consistent\n", run("check", "--objectlevel"));
        // the full check accepts only pages of the database's own structures
        try {
            run("check");
            fail("the pages of a stored library passed the page owner check");
        } catch (MinetraException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(" belongs to unknown owner ") && e.getMessage().endsWith(" Library /" + mkdir[1] + "\n"));
        }
        session.begin();
        session.getDatabase().getRoot().executeXQuery("for $i in 1 to 300 return minetra:remove-library(concat('library-with-a-longer-name-', $i))").hasNext();
        session.commit();
        // the pages the root's name index grew to stay with that index
        assertEquals("Database db is consistent\n", run("check"));
        // removed and replaced children leave no pages behind; a moved document stays whole
        run("mkdir", "l");
        run("put", "l/d.xml", "<d><p>1</p></d>");
        run("put", "d.xml", "<old/>");
        run("mv", "l/d.xml", "d.xml");
        assertTrue(run("cat", "d.xml").endsWith("<d><p>1</p></d>\n"));
        run("rm", "-r", "l");
        run("rm", "d.xml");
        assertEquals("Database db is consistent\n", run("check"));
        run("mkdir", "x/y");
        run("repair-searchable", "-l", "-v", "x");
        String flipped = run("repair-searchable", "-v");
        assertTrue(flipped, flipped.contains("false on library /x/y"));
    }
}
