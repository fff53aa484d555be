package com.minetra.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.minetra.MinetraDriverFactory;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import xDB_9_0_1.BehindLicenceCheck;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.TaskContainer;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.Reference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tasks of the antlib, run by Ant on a fresh federation: the superuser tasks as they are, the
 * tasks of a database user in a session that begins behind the licence check.
 */
public class AntTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String BUILD = "<project name='t' basedir='.'>\n"
            + "  <taskdef resource='com/minetra/anttasks/antlib.xml' onerror='fail'/>\n"
            + "  <property name='boot' location='fed/t.boot'/>\n"
            + "  <federation id='fed' bootstrap='${boot}' password='su'/>\n"
            + "  <database id='db' bootstrap='${boot}' name='one' user='Administrator' password='dba'/>\n"
            + "  <target name='run'>\n"
            + "    <mkdir dir='fed'/>\n"
            + "    <mkdir dir='restored'/>\n"
            + "    <createfederation bootstrap='${boot}' password='su' licensekey=''\n"
            + "                      logdir='log' pagesize='4096'/>\n"
            + "    <createdatabase name='one' dbapassword='dba' databaseref='fed'/>\n"
            + "    <createdatabase name='one' dbapassword='dba' failonerror='false' databaseref='fed'/>\n"
            + "    <getdatabases property='databases' databaseref='fed'/>\n"
            + "    <backup file='${basedir}/t.backup' overwrite='true' databaseref='fed'/>\n"
            + "    <closedriver bootstrap='${boot}'/>\n"
            + "    <restore file='${basedir}/t.backup' relativepath='true' bootstrap='${basedir}/restored/t.boot'/>\n"
            + "    <federation id='restored' bootstrap='${basedir}/restored/t.boot' password='su'/>\n"
            + "    <getdatabases property='restoredDatabases' databaseref='restored'/>\n"
            + "    <closedriver bootstrap='${basedir}/restored/t.boot'/>\n"
            + "  </target>\n"
            + "  <target name='duplicate'>\n"
            + "    <createdatabase name='one' dbapassword='dba' databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='closed'>\n"
            + "    <closedriver bootstrap='${boot}'/>\n"
            + "  </target>\n"
            + "  <target name='create'>\n"
            + "    <mkdir dir='fed'/>\n"
            + "    <createfederation bootstrap='${boot}' password='su' licensekey=''/>\n"
            + "  </target>\n"
            + "  <target name='noname'>\n"
            + "    <createdatabase dbapassword='dba' databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='nopassword'>\n"
            + "    <createdatabase name='two' databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='badconfig'>\n"
            + "    <echo file='bad.xml'>&lt;configuration&gt;</echo>\n"
            + "    <createdatabase name='two' dbapassword='dba' configuration='${basedir}/bad.xml' databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='nofile'>\n"
            + "    <backup databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='db' depends='create'>\n"
            + "    <updatefederation bootstrap='${boot}' password='su' licensekey='updated-key'/>\n"
            + "    <session databaseref='fed'>\n"
            + "      <createdatabase name='one' dbapassword='dba'/>\n"
            + "      <getdatabases property='inSession'/>\n"
            + "    </session>\n"
            + "  </target>\n"
            + "  <target name='replicate'>\n"
            + "    <session databaseref='fed'>\n"
            + "      <registerreplicator name='r1'/>\n"
            + "      <replicatefederation bootstrap='${basedir}/replica/t.boot' relativepath='true'/>\n"
            + "    </session>\n"
            + "  </target>\n"
            + "  <target name='unregister'>\n"
            + "    <unregisterreplicator name='r1' databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='copy'>\n"
            + "    <copydatabase name='one' destination='copy' supassword='su' sourcepassword='dba' databaseref='fed'/>\n"
            + "  </target>\n"
            + "  <target name='users'>\n"
            + "    <behind databaseref='db'>\n"
            + "      <adduser name='reader' password='r'/>\n"
            + "      <adduser name='reader' password='r' failonerror='false'/>\n"
            + "      <addgroup><group name='editors'><user name='editor' password='e'/></group></addgroup>\n"
            + "      <serializeusers file='${basedir}/users.ser'/>\n"
            + "      <deleteuser name='reader'/>\n"
            + "      <deletegroup name='editors'/>\n"
            + "      <deleteuser name='editor'/>\n"
            + "    </behind>\n"
            + "  </target>\n"
            + "  <target name='restoreusers'>\n"
            + "    <behind databaseref='db'><deserializeusers file='${basedir}/users.ser'/></behind>\n"
            + "  </target>\n"
            + "  <target name='duplicateuser'>\n"
            + "    <behind databaseref='db'><adduser name='reader' password='r'/></behind>\n"
            + "  </target>\n"
            + "  <target name='rename'>\n"
            + "    <behind databaseref='db'><renamedatabase destination='renamed'/></behind>\n"
            + "  </target>\n"
            + "  <target name='libraries'>\n"
            + "    <mkdir dir='data/sub'/>\n"
            + "    <mkdir dir='export'/>\n"
            + "    <echo file='data/novel.xml'><![CDATA[<book id='b1'><title>A novel</title><year>1990</year></book>]]></echo>\n"
            + "    <echo file='data/sub/notes.txt'>Notes</echo>\n"
            + "    <echo file='more/home.html'><![CDATA[<html><title>Home</title></html>]]></echo>\n"
            + "    <behind databaseref='db'><createlibrary name='books'/></behind>\n"
            + "    <behind><database refid='db'><library path='/books'/></database>\n"
            + "      <upload><fileset dir='data'/></upload>\n"
            + "      <parse overwrite='always'><fileset dir='data' includes='*.xml'/><fileset dir='more'/></parse>\n"
            + "      <valueindex name='years' elementname='year' valuetype='int'/>\n"
            + "      <elementindex name='titles' elements='title'/>\n"
            + "      <pathvalueindex name='bookids' path='/book[@id]'/>\n"
            + "      <libraryidindex name='libids'/>\n"
            + "      <idattributeindex name='ids'/>\n"
            + "      <fulltextindex name='text' elementname='title'/>\n"
            + "      <metadatavalueindex name='authors' key='author'/>\n"
            + "      <metadatafulltextindex name='abstracts' key='abstract'/>\n"
            + "      <listindexes/>\n"
            + "      <deleteindex name='years'/>\n"
            + "      <deleteindex name='years' failonerror='false'/>\n"
            + "      <serialize file='${basedir}/books.ser'/>\n"
            + "      <exportlibrary destdir='${basedir}/export'/>\n"
            + "    </behind>\n"
            + "    <behind><database refid='db'><document path='/books/novel.xml'/></database>\n"
            + "      <batchindexadder>\n"
            + "        <valueindex name='years' elementname='year' valuetype='int'/>\n"
            + "        <elementindex name='titles'/>\n"
            + "        <pathvalueindex name='bookids' path='/book[@id]'/>\n"
            + "        <idattributeindex name='ids'/>\n"
            + "        <fulltextindex name='text' elementname='title'/>\n"
            + "        <metadatavalueindex name='authors' key='author'/>\n"
            + "        <metadatafulltextindex name='abstracts' key='abstract'/>\n"
            + "      </batchindexadder>\n"
            + "    </behind>\n"
            + "  </target>\n"
            + "  <target name='reload'>\n"
            + "    <behind><database refid='db'><library path='/'/></database>\n"
            + "      <deletelibrary name='books'/>\n"
            + "      <deserialize file='${basedir}/books.ser'/>\n"
            + "    </behind>\n"
            + "  </target>\n"
            + "</project>\n";

    private Project project() throws Exception {
        File build = new File(folder.getRoot(), "build.xml");
        Files.write(build.toPath(), BUILD.getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        project.setCoreLoader(getClass().getClassLoader());
        project.init();
        project.addTaskDefinition("behind", Behind.class);
        project.setUserProperty("ant.file", build.getAbsolutePath());
        // Surefire sets a basedir system property, which would otherwise win over the build file's.
        project.setUserProperty("basedir", folder.getRoot().getAbsolutePath());
        ProjectHelper.configureProject(project, build);
        return project;
    }

    private static void expectFailure(Project project, String target, String inMessage) {
        try {
            project.executeTarget(target);
            fail(target + " did not fail");
        } catch (BuildException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(inMessage));
        }
    }

    @Test
    public void federationTasksRunInAnt() throws Exception {
        Project project = project();
        project.executeTarget("run");
        assertEquals("one", project.getProperty("databases"));
        assertTrue(new File(folder.getRoot(), "t.backup").length() > 0);
        assertEquals("one", project.getProperty("restoredDatabases"));

        expectFailure(project, "duplicate", "one");
        project.executeTarget("closed");
    }

    @Test
    public void missingRequiredAttributesFail() throws Exception {
        Project project = project();
        project.executeTarget("create");
        try {
            expectFailure(project, "noname", "name");
            expectFailure(project, "nopassword", "dbapassword");
            expectFailure(project, "nofile", "file");
            expectFailure(project, "badconfig", "must start and end within the same entity");
        } finally {
            project.executeTarget("closed");
        }
    }

    @Test(timeout = 60000)
    public void sessionUpdateAndReplicationRunInAnt() throws Exception {
        Project project = project();
        try {
            project.executeTarget("db");
            assertEquals("one", project.getProperty("inSession"));
            assertTrue(read("fed/t.boot").contains("updated-key"));
            project.executeTarget("replicate");
            assertTrue(read("replica/t.boot").contains("one"));
            assertEquals("[r1]", superuser(project, s -> replicators(s)));
            project.executeTarget("unregister");
            assertEquals("[]", superuser(project, s -> replicators(s)));
            // The copy logs in to the source database as its administrator.
            expectFailure(project, "copy", "INVALID_LICENSE");
        } finally {
            project.executeTarget("closed");
        }
    }

    @Test(timeout = 60000)
    public void usersAndGroupsRunBehindTheLicenceCheck() throws Exception {
        Project project = project();
        try {
            project.executeTarget("db");
            project.executeTarget("users");
            assertEquals("false false false", superuser(project, s -> users(s)));
            project.executeTarget("restoreusers");
            assertEquals("true true true", superuser(project, s -> users(s)));
            expectFailure(project, "duplicateuser", "reader");
            project.executeTarget("rename");
            assertEquals("renamed", superuser(project, s -> s.getFederation().getDatabaseNames().next()));
        } finally {
            project.executeTarget("closed");
        }
    }

    @Test(timeout = 60000)
    public void librariesAndIndexesRunBehindTheLicenceCheck() throws Exception {
        Project project = project();
        try {
            project.executeTarget("db");
            project.executeTarget("libraries");
            assertEquals("A novel 5 9 [abstracts, authors, bookids, ids, libids, text, titles]"
                    + " [abstracts, authors, bookids, ids, text, titles, years]", superuser(project, s -> {
                MinetraLibraryIf root = s.getFederation().getDatabase("one").getRoot();
                return root.executeXQuery("string(/book/title)").next().asString() + " "
                        + ((MinetraBlobNodeIf) root.getByPath("/books/sub/notes.txt")).getSize() + " "
                        + root.getByPath("/books/home.html").getNodeType() + " " + indexes(root.getByPath("/books"))
                        + " " + indexes(root.getByPath("/books/novel.xml"));
            }));
            assertTrue(read("export/books/novel.xml").contains("A novel"));
            assertEquals("Notes", read("export/books/sub/notes.txt").trim());
            project.executeTarget("reload");
            assertEquals("1 5", superuser(project, s -> {
                MinetraLibraryIf root = s.getFederation().getDatabase("one").getRoot();
                return root.executeXQuery("count(/book)").next().asString() + " "
                        + ((MinetraBlobNodeIf) root.getByPath("/books/sub/notes.txt")).getSize();
            }));
        } finally {
            project.executeTarget("closed");
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> indexes(MinetraLibraryChildIf child) {
        List<String> names = new ArrayList<>();
        for (MinetraIndexIf index : child.getIndexList().iterator()) {
            names.add(index.getName());
        }
        Collections.sort(names);
        return names;
    }

    /** Whether reader and the group editors exist, and whether editor is one of the editors. */
    private static String users(MinetraSessionIf session) {
        MinetraDatabaseIf db = session.getFederation().getDatabase("one");
        MinetraGroupIf editors = db.getGroupList().getGroup("editors");
        MinetraUserIf editor = db.getUserList().getUser("editor");
        return (db.getUserList().getUser("reader") != null) + " " + (editors != null) + " "
                + (editors != null && editor != null && editors.isMember(editor));
    }

    private static String replicators(MinetraSessionIf session) {
        List<String> ids = new ArrayList<>();
        session.getFederation().getReplicators().forEachRemaining(ids::add);
        return ids.toString();
    }

    /** What the query gives in a read of the federation as the superuser. */
    private static String superuser(Project project, Function<MinetraSessionIf, String> query) {
        Database fed = (Database) project.getReference("fed");
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(fed.getBootstrap());
        MinetraSessionIf session = driver.createSession();
        session.connect(fed.getUser(), fed.getPassword(), null);
        session.begin();
        try {
            return query.apply(session);
        } finally {
            session.rollback();
            session.disconnect();
            session.terminate();
        }
    }

    /** Runs its nested tasks as the session task does, in a session logged in behind the licence check. */
    public static class Behind extends Task implements TaskContainer {
        private final List<Task> tasks = new ArrayList<>();
        private Database database;

        public void setDatabaseRef(Reference reference) {
            database = (Database) reference.getReferencedObject(getProject());
        }

        public void addDatabase(Database database) {
            this.database = database;
        }

        public void addTask(Task task) {
            tasks.add(task);
        }

        @Override
        public void execute() {
            MinetraDriverIf driver = MinetraDriverFactory.getDriver(database.getBootstrap());
            if (!driver.isInitialized()) {
                driver.init(1024);
            }
            MinetraSessionIf session = BehindLicenceCheck.connect(driver, database.getUser(), database.getName());
            try {
                session.begin();
                for (Task t : tasks) {
                    ((UnknownElement) t).maybeConfigure();
                    MinetraTask task = (MinetraTask) ((UnknownElement) t).getTask();
                    task.setMinetraSession(session);
                    task.minetraExecute(database);
                }
                session.commit();
            } finally {
                if (session.isOpen()) {
                    session.rollback();
                }
                session.disconnect();
                session.terminate();
            }
        }
    }
}
