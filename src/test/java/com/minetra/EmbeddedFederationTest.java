/*
 * Checks that a federation created in a temporary folder, and used through the driver and session
 * API, keeps its superuser password, databases, documents and libraries when it is closed and
 * reopened. Each test builds a fresh federation with createFederation and logs in through connect,
 * which opens its own driver and signs in as the superuser. close disconnects the session before
 * closing its driver, and the next connect opens the same boot file through a new driver. Writes
 * run between begin and commit, and reads that change nothing end with rollback. The last test
 * runs the StoreAndQuery example with System.out captured.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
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

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.examples.StoreAndQuery;
import com.minetra.query.interfaces.MinetraXQueryValueIf;

/** A federation embedded through the public API, worked on as the superuser. */
public class EmbeddedFederationTest {

    /**
     * TemporaryFolder gives each test an empty directory, so the boot file, log and database files
     * of one test never meet those of another, and JUnit deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates a new federation whose boot file and log lie in the test's folder, and returns the
     * boot file path that every later driver opens; "first" is the superuser password the tests
     * log in with until one changes it.
     */
    private String createFederation() throws Exception {
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(boot,
                new File(folder.getRoot(), "log").getPath(), 8192, "first");
        return boot;
    }

    /**
     * Opens the federation at boot through a driver of its own and returns a session signed in as
     * the superuser; the third argument is null here, while the database-user login below passes
     * the database name "db".
     */
    private static MinetraSessionIf connect(String boot, String password) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        // The driver is initialised before any session is created from it.
        driver.init(100);
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", password, null);
        return session;
    }

    /**
     * The driver is fetched while the session is still connected; the session is disconnected
     * first and the driver closed after it, so a later connect can open the same boot file again.
     */
    private static void close(MinetraSessionIf session) {
        MinetraDriverIf driver = session.getDriver();
        session.disconnect();
        driver.close();
    }

    /**
     * Collects the string value of each query result in result order, so that results compare
     * against a plain List.
     */
    private static List<String> strings(Iterable<? extends MinetraXQueryValueIf> values) {
        List<String> result = new ArrayList<String>();
        for (MinetraXQueryValueIf value : values) {
            result.add(value.asString());
        }
        return result;
    }

    /**
     * The password is changed in a committed transaction and everything is closed; after
     * reopening, the old password must be refused and the new one accepted, which shows the change
     * reached storage.
     */
    @Test
    public void superuserPasswordChangeSurvivesReopening() throws Exception {
        String boot = createFederation();
        MinetraSessionIf session = connect(boot, "first");
        session.begin();
        session.getFederation().setSuperUserPassword("second");
        session.commit();
        close(session);

        // The failing login uses a driver opened by hand instead of connect, so this driver can
        // still be closed after the expected exception.
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        try {
            driver.createSession().connect("superuser", "first", null);
            fail("the old password was accepted");
        } catch (MinetraException expected) {
            // refused
        }
        driver.close();
        // connect throws if "second" is refused; otherwise the session is closed at once.
        close(connect(boot, "second"));
    }

    @Test
    public void storedDocumentsAreQueriedAndSurviveReopening() throws Exception {
        // Creates database "db", stores two shelf documents in its root library, reopens the
        // federation, and checks the child count and a query over both documents.
        String boot = createFederation();
        MinetraSessionIf session = connect(boot, "first");
        // The database is created and committed in its own transaction before any documents are
        // added to it.
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        session.begin();
        MinetraLibraryIf root = session.getFederation().getDatabase("db").getRoot();
        // A library as query context stands for all its documents.
        for (String shelf : List.of("<book><title>B</title><price>12</price></book>"
                + "<book><title>C</title><price>5</price></book>", "<book><title>A</title><price>30</price></book>")) {
            // Each shelf string is parsed through the library's LSInput and LSParser and then
            // appended as a child of the root library; two children are expected after reopening.
            LSInput input = root.createLSInput();
            input.setStringData("<shelf>" + shelf + "</shelf>");
            MinetraDocumentIf doc = root.createLSParser().parse(input);
            root.appendChild(doc);
        }
        session.commit();
        close(session);

        session = connect(boot, "first");
        session.begin();
        root = session.getFederation().getDatabase("db").getRoot();
        assertEquals(2, root.getNumChildren());
        // Worked example: the prices are 12, 5 and 30, so B (12) and A (30) pass price > 10 and C
        // (5) does not; ordering by title gives A before B, although A lies in the second
        // document.
        assertEquals(List.of("A", "B"), strings(root.executeXQuery(
                "for $b in //book where $b/price > 10 order by $b/title return string($b/title)")));
        // The transaction only read, so it is rolled back rather than committed.
        session.rollback();
        close(session);
    }

    @Test
    public void databaseUserLoginEndsAtTheLicenceCheck() throws Exception {
        // A login as the database user Administrator to the new database must throw; the test
        // passes only if the error code is INVALID_LICENSE, and any other code fails the
        // assertion.
        String boot = createFederation();
        MinetraSessionIf session = connect(boot, "first");
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        // The second session comes from the same driver as the superuser session, which stays
        // connected until close at the end.
        MinetraDriverIf driver = session.getDriver();
        try {
            driver.createSession().connect("Administrator", "admin", "db");
            fail("a database user logged in");
        } catch (MinetraException e) {
            assertEquals(MinetraException.INVALID_LICENSE, e.getErrorCode());
        }
        close(session);
    }

    @Test(timeout = 60000)
    public void libraryKeptAcrossTransactionsIsWrittenInTheNext() throws Exception {
        // Creates a library "lib" and commits it, then keeps using that same Java object in later
        // transactions; the timeout stops the test after 60 seconds if one of those transactions
        // never returns.
        String boot = createFederation();
        MinetraSessionIf session = connect(boot, "first");
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        session.begin();
        MinetraLibraryIf lib = session.getFederation().getDatabase("db").getRoot().createLibrary();
        lib.setName("lib");
        session.getFederation().getDatabase("db").getRoot().appendChild(lib);
        session.commit();
        // The library object of the committed transaction is written in the next ones: first in
        // one that rolls back, then in one that commits, read meanwhile through a fresh object.
        for (String name : List.of("dropped", "kept")) {
            // The first pass appends "dropped" and rolls back; the second appends "kept" and
            // commits.
            session.begin();
            LSInput input = lib.createLSInput();
            input.setStringData("<" + name + "/>");
            MinetraDocumentIf doc = lib.createLSParser().parse(input);
            doc.setName(name);
            lib.appendChild(doc);
            if (name.equals("dropped")) {
                session.rollback();
            } else {
                // Before the commit, a library object fetched fresh by name reports one child:
                // "kept", appended through the old object in this transaction, while "dropped" was
                // rolled back.
                assertEquals(1, ((MinetraLibraryIf) session.getFederation().getDatabase("db").getRoot().get("lib"))
                        .getNumChildren());
                session.commit();
            }
        }
        close(session);

        // After reopening, "kept" is the library's only child, so the write through the old object
        // was stored and the rolled-back one was not.
        session = connect(boot, "first");
        session.begin();
        lib = (MinetraLibraryIf) session.getFederation().getDatabase("db").getRoot().get("lib");
        assertEquals(1, lib.getNumChildren());
        assertEquals("kept", lib.getFirstChild().getName());
        session.rollback();
        close(session);
    }

    @Test
    public void readOnlyTransactionsSeeWhatWasCommittedBeforeThem() throws Exception {
        // One document is committed; read-only mode is then switched on between transactions, and
        // the next transaction must still see that one child.
        MinetraSessionIf session = connect(createFederation(), "first");
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        session.begin();
        MinetraLibraryIf root = session.getFederation().getDatabase("db").getRoot();
        LSInput input = root.createLSInput();
        input.setStringData("<a/>");
        root.appendChild(root.createLSParser().parse(input));
        session.commit();
        session.setReadOnlyMode(true);
        session.begin();
        assertEquals(1, session.getFederation().getDatabase("db").getRoot().getNumChildren());
        session.rollback();
        close(session);
    }

    @Test
    public void readmeExampleStoresAndQueriesADocument() {
        // System.out is pointed at an autoflushing stream over a byte buffer while the example
        // runs, and restored in finally so that a failure leaves later output unaffected; the
        // example's whole output, trimmed, must be "A".
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            StoreAndQuery.main(new String[] {new File(folder.getRoot(), "fed").getPath()});
        } finally {
            System.setOut(out);
        }
        assertEquals("A", printed.toString().trim());
    }
}
