/*
 * JUnit tests that run against an embedded federation kept in a temporary folder, logged in as
 * superuser. They cover creating, listing, renaming and deleting databases; creating a database
 * from an exported configuration; refusing duplicate and missing names; adding and serializing
 * users and groups; and the rules on passwords and the administrator. Each test gets a fresh
 * federation from open, and close rolls back any transaction still open before disconnecting.
 * Changes are bracketed in begin and commit on the shared superuser session.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.MinetraException;

import xDB_9_0_1.BehindLicenceCheck;

/** Databases of an embedded federation, and the users and groups of a database. */
public class DatabasesAndUsersTest {

    /**
     * A fresh folder for each test holds the federation's files and every database or segment path
     * built by path().
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public Timeout timeout = Timeout.seconds(60);

    private MinetraDriverIf driver;
    private MinetraSessionIf session;

    /**
     * The same password opens the federation and logs in the superuser.
     */
    @Before
    public void open() throws Exception {
        driver = TestFederation.open(folder.getRoot(), "secret");
        session = TestFederation.superuser(driver, "secret");
    }

    @After
    public void close() {
        end(session);
        driver.close();
    }

    /**
     * Rolls back first when the session reports it is open, so a test that fails mid-transaction
     * does not leave that work behind at disconnect.
     */
    private static void end(MinetraSessionIf user) {
        if (user.isOpen()) {
            user.rollback();
        }
        user.disconnect();
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Copies an Iterable into a mutable ArrayList, so results can be compared with List.of,
     * indexed or sorted in place.
     */
    private static <T> List<T> list(Iterable<T> items) {
        List<T> result = new ArrayList<T>();
        for (T item : items) {
            result.add(item);
        }
        return result;
    }

    /**
     * Passes only when the action throws MinetraException with the given code. No exception fails
     * with the expected code in the message, and a wrong code fails with the exception's message.
     * Any other exception type propagates and fails the test.
     */
    private static void expectError(int code, Runnable action) {
        try {
            action.run();
            fail("no error " + code);
        } catch (MinetraException e) {
            assertEquals(e.getMessage(), code, e.getErrorCode());
        }
    }

    @Test
    public void databasesAreCreatedListedRenamedAndDeleted() throws Exception {
        MinetraFederationIf federation = session.getFederation();
        session.begin();
        federation.createDatabase("a", "pw");
        // Database b gets an explicit folder under the temporary root, which is checked below;
        // database a does not.
        federation.createDatabase("b", "pw", path("b"), 0L);
        session.commit();
        // Sorting first makes the check independent of the order getDatabaseNames returns.
        assertEquals(List.of("a", "b"), sorted(list(federation.getDatabaseNames())));

        session.begin();
        federation.getDatabase("a").renameDatabase("c");
        session.commit();
        // After the rename is committed, the old name is gone and the database is found under the
        // new name.
        assertFalse(federation.hasDatabase("a"));
        assertEquals("c", federation.getDatabase("c").getName());

        // The path names the folder of the database's data files, which go with the database.
        assertEquals(1, new File(path("b")).list().length);
        // This runs with no transaction begun. Afterwards the folder still exists but holds no
        // files.
        federation.deleteDatabase("b");
        assertEquals(0, new File(path("b")).list().length);
        assertEquals(List.of("c"), list(federation.getDatabaseNames()));
        assertNull(federation.getDatabase("b"));
    }

    /**
     * Sorts in place and returns the same list, so the argument must be mutable.
     */
    private static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    @Test
    public void aDatabaseIsCreatedFromAConfiguration() throws Exception {
        MinetraFederationIf federation = session.getFederation();
        session.begin();
        MinetraDatabaseIf db = federation.createDatabase("a", "pw");
        db.createSegment("extra", path("extra-files"), 0L);
        db.createTemporaryDataSegment("temp", path("temp-files"), 0L);
        session.commit();
        session.begin();
        StringWriter config = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(federation.getDatabase("a").getConfigurationFile()), new StreamResult(config));
        session.commit();
        // This is a plain text replace, so every occurrence of extra-files in the configuration
        // changes, not only the segment path.
        String copy = config.toString().replace("extra-files", "copy-files");
        File configFile = folder.newFile("config.xml");
        Files.writeString(configFile.toPath(), copy);

        session.begin();
        // The path of the configuration file takes the place of the folder path passed when b was
        // created in the first test.
        federation.createDatabase("b", "pw", configFile.getPath(), null);
        session.commit();
        session.begin();
        MinetraSegmentIf segment = federation.getDatabase("b").getSegment("extra");
        // Both sides are made absolute, so the check holds whether the stored path is relative or
        // absolute.
        assertEquals(new File(path("copy-files")).getAbsolutePath(),
                new File(list(segment.getFiles()).get(0).getPathName()).getAbsolutePath());
        assertEquals("temp", federation.getDatabase("b").getTemporaryDataSegment());
        session.commit();
    }

    @Test
    public void existingAndMissingDatabasesAreRefused() throws Exception {
        MinetraFederationIf federation = session.getFederation();
        session.begin();
        federation.createDatabase("a", "pw");
        session.commit();
        session.begin();
        expectError(MinetraException.DATABASE_EXISTS, () -> federation.createDatabase("a", "pw"));
        expectError(MinetraException.DATABASE_EXISTS, () -> federation.getDatabase("a").renameDatabase("a"));
        session.rollback();
        expectError(MinetraException.DATABASE_NOT_FOUND, () -> federation.deleteDatabase("missing"));
        assertNull(federation.getDatabase("missing"));
    }

    /**
     * Creates and commits database db, then leaves a new transaction open. The caller must commit
     * it, or close rolls it back.
     */
    private MinetraDatabaseIf database() {
        session.begin();
        session.getFederation().createDatabase("db", "pw");
        session.commit();
        session.begin();
        return session.getFederation().getDatabase("db");
    }

    @Test
    public void usersAndGroupsAreAddedFoundRemovedAndSerialized() throws Exception {
        MinetraDatabaseIf db = database();
        // addUser returns the new user, so the group created in the same call can be joined
        // directly.
        db.getUserList().addUser("ann", "pw").addGroup(db.getGroupList().addGroup("staff"));
        session.commit();

        session.begin();
        db = session.getFederation().getDatabase("db");
        MinetraUserListIf users = db.getUserList();
        MinetraGroupListIf groups = db.getGroupList();
        MinetraUserIf ann = users.getUser("ann");
        MinetraGroupIf staff = groups.getGroup("staff");
        assertTrue(staff.isMember(ann));
        assertEquals(List.of("ann"), names(list(staff.users())));
        assertEquals("staff", ann.groups().next().getName());
        // The user list includes the built-in Administrator, and the check expects this exact
        // order.
        assertEquals(List.of("Administrator", "ann"), names(list(users)));
        // The snapshot is taken while ann and staff still exist. Deserializing it later must
        // restore both the user and the membership.
        ByteArrayOutputStream serialized = new ByteArrayOutputStream();
        db.serializeUsers(serialized);
        // Removing the group also removes it from ann's groups.
        groups.removeGroup(staff);
        assertFalse(ann.groups().hasNext());
        users.removeUser(ann);
        assertFalse(users.hasUser("ann"));
        assertFalse(groups.hasGroup("staff"));

        db.deserializeUsers(new ByteArrayInputStream(serialized.toByteArray()));
        session.commit();
        session.begin();
        db = session.getFederation().getDatabase("db");
        // The restored membership is read in a new transaction after commit, not from the objects
        // that were removed.
        assertTrue(db.getGroupList().getGroup("staff").isMember(db.getUserList().getUser("ann")));
    }

    @Test
    public void userAndGroupRulesAreKept() throws Exception {
        MinetraDatabaseIf db = database();
        MinetraUserListIf users = db.getUserList();
        MinetraGroupListIf groups = db.getGroupList();
        MinetraUserIf admin = users.getUser("Administrator");
        MinetraGroupIf staff = groups.addGroup("staff");
        users.addUser("ann", "pw");
        expectError(MinetraException.NAME_ALREADY_EXISTS, () -> users.addUser("ann", "x"));
        expectError(MinetraException.GROUP_ALREADY_EXISTS, () -> groups.addGroup("staff"));
        expectError(MinetraException.PASSWORD_ERROR, () -> users.addUser("bob", null));
        expectError(MinetraException.ADMINISTRATOR_DELETION_ERROR, () -> users.removeUser(admin));
        // The administrator is not in staff, so removing that group from it is refused.
        expectError(MinetraException.NO_GROUP_OF_USER, () -> admin.removeGroup(staff));
        session.commit();

        // A user other than the administrator changes a password only with the old one.
        MinetraSessionIf ann = BehindLicenceCheck.connect(driver, "ann", "db");
        // The commit above makes ann able to connect to db. The finally block ends that session
        // even when an assertion fails.
        try {
            ann.begin();
            MinetraUserIf self = ann.getDatabase().getUserList().getUser("ann");
            expectError(MinetraException.PASSWORD_DOESNT_MATCH, () -> self.setPassword("wrong", "new"));
            self.setPassword("pw", "new");
            // Once the password has changed, the old one no longer matches.
            expectError(MinetraException.PASSWORD_DOESNT_MATCH, () -> self.setPassword("pw", "other"));
        } finally {
            end(ann);
        }
    }

    /**
     * Maps users to their names in iteration order, so the assertions compare plain strings.
     */
    private static List<String> names(List<? extends MinetraUserIf> users) {
        List<String> result = new ArrayList<String>();
        for (MinetraUserIf u : users) {
            result.add(u.getName());
        }
        return result;
    }
}
