package com.minetra.anttasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The superuser tasks of the antlib, run by Ant on a fresh federation. */
public class AntTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String BUILD = "<project name='t' basedir='.'>\n"
            + "  <taskdef resource='com/minetra/anttasks/antlib.xml' onerror='fail'/>\n"
            + "  <property name='boot' location='fed/t.boot'/>\n"
            + "  <federation id='fed' bootstrap='${boot}' password='su'/>\n"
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
            + "  <target name='nofile'>\n"
            + "    <backup databaseref='fed'/>\n"
            + "  </target>\n"
            + "</project>\n";

    private Project project() throws Exception {
        File build = new File(folder.getRoot(), "build.xml");
        Files.write(build.toPath(), BUILD.getBytes(StandardCharsets.UTF_8));
        Project project = new Project();
        project.setCoreLoader(getClass().getClassLoader());
        project.init();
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
        } finally {
            project.executeTarget("closed");
        }
    }
}
