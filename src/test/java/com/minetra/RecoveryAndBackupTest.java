/*
 * Checks that an embedded federation keeps its committed data across a killed driver, full and
 * incremental backup and restore, a library backup restored after a segment file is deleted, and
 * XA branches prepared before a crash. createFederation builds a federation with database "db" in
 * a temporary folder. The static helpers connect as superuser, close both session and driver,
 * append parsed documents, and read each document element's text, so the assertions compare plain
 * lists of titles. Each test creates its own federation and ends by closing its last session and
 * driver.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.LSInput;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.j2ee.ResourceFactoryIf;
import com.minetra.core.j2ee.TransactionalResourceIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import xDB_9_0_1.BehindLicenceCheck;

/** Recovery, backup and restore of an embedded federation. */
public class RecoveryAndBackupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The federation's superuser password "secret" is the one connect uses later; the database is
     * committed and the session closed before the boot path is returned.
     */
    private String createFederation() throws Exception {
        String boot = new File(folder.getRoot(), "fed.boot").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(boot,
                new File(folder.getRoot(), "log").getPath(), 8192, "secret");
        MinetraSessionIf session = connect(boot);
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        close(session);
        return boot;
    }

    /**
     * Each call gets a driver for the boot file and a superuser session; no transaction is begun.
     */
    private static MinetraSessionIf connect(String boot) {
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        return session;
    }

    private static void close(MinetraSessionIf session) {
        // The driver is read before the session disconnects, so both can be closed.
        MinetraDriverIf driver = session.getDriver();
        session.disconnect();
        driver.close();
    }

    private static MinetraLibraryIf root(MinetraSessionIf session) {
        return session.getFederation().getDatabase("db").getRoot();
    }

    private static void append(MinetraLibraryIf library, String xml) {
        LSInput input = library.createLSInput();
        input.setStringData(xml);
        library.appendChild(library.createLSParser().parse(input));
    }

    /**
     * Every child is cast to a document, and its element's text is read in the library's child
     * order.
     */
    private static List<String> titles(MinetraLibraryIf library) {
        List<String> result = new ArrayList<String>();
        for (MinetraLibraryChildIf child : library.getChildren()) {
            result.add(((MinetraDocumentIf) child).getDocumentElement().getTextContent());
        }
        return result;
    }

    @Test(timeout = 60000)
    public void recoveryKeepsCommittedAndDropsUncommittedWork() throws Exception {
        String boot = createFederation();
        MinetraSessionIf session = connect(boot);
        session.begin();
        append(root(session), "<title>A</title>");
        session.commit();
        session.begin();
        append(root(session), "<title>B</title>");
        // B is still uncommitted when the driver is killed, so recovery on the next connect must
        // keep A and drop B.
        session.getDriver().kill();

        session = connect(boot);
        session.begin();
        assertEquals(List.of("A"), titles(root(session)));
        session.rollback();
        close(session);
    }

    private void backup(MinetraSessionIf session, File file, int mode) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            session.getFederation().backup(out.getChannel(), mode);
        }
    }

    private static void restore(File backup, String boot) throws Exception {
        try (FileInputStream in = new FileInputStream(backup)) {
            MinetraDriverFactory.getFederationFactory().restoreFederation(in.getChannel(), boot,
                    MinetraDriverFactory.getFederationFactory().getRelativePathMapper());
        }
    }

    @Test(timeout = 60000)
    public void fullAndIncrementalBackupsRestoreTheFederation() throws Exception {
        String boot = createFederation();
        MinetraSessionIf session = connect(boot);
        session.begin();
        // Log files are kept, and the full backup uses BACKUP_KEEP_LOG_FILES. The incremental
        // backup taken after B is committed is restored on top of the full one, in that order, to
        // give A and B.
        session.getFederation().setKeepLogFiles(true);
        append(root(session), "<title>A</title>");
        session.commit();
        File full = new File(folder.getRoot(), "full.bak");
        backup(session, full, MinetraFederationIf.BACKUP_KEEP_LOG_FILES);
        session.begin();
        append(root(session), "<title>B</title>");
        session.commit();
        File incremental = new File(folder.getRoot(), "incremental.bak");
        backup(session, incremental, MinetraFederationIf.BACKUP_INCREMENTAL);
        close(session);

        // The restore goes into a fresh folder, so the restored federation has a boot file of its
        // own.
        String restored = new File(folder.newFolder("restored"), "fed.boot").getPath();
        restore(full, restored);
        restore(incremental, restored);
        session = connect(restored);
        session.begin();
        assertEquals(List.of("A", "B"), titles(root(session)));
        session.rollback();
        close(session);
    }

    @Test(timeout = 60000)
    public void libraryBackupRestoresTheLibrarySegment() throws Exception {
        String boot = createFederation();
        MinetraSessionIf superuser = connect(boot);
        superuser.begin();
        File segmentFolder = new File(folder.getRoot(), "seg");
        superuser.getFederation().getDatabase("db").createSegment("seg", segmentFolder.getPath(), 0);
        superuser.commit();
        MinetraSessionIf session = BehindLicenceCheck.connect(superuser.getDriver(), "Administrator", "db");
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        // The root's new children are placed in segment seg, and so are the detachable library and
        // its documents.
        root.setChildSegmentId("seg");
        MinetraLibraryIf library = root.createLibrary(MinetraLibraryIf.DETACHABLE_LIBRARY);
        library.setName("lib");
        root.appendChild(library);
        library.setChildSegmentId("seg");
        append(library, "<title>A</title>");
        session.commit();
        File backup = new File(folder.getRoot(), "lib.bak");
        session.begin();
        library = (MinetraLibraryIf) session.getDatabase().getRoot().get("lib");
        // The library is backed up while it holds only A; B is appended and committed afterwards.
        try (FileOutputStream out = new FileOutputStream(backup)) {
            library.backup(out.getChannel());
        }
        append(library, "<title>B</title>");
        session.commit();
        session.disconnect();
        close(superuser);

        // The first file in the segment folder is deleted before the restore, so "lib" can read A
        // only through the restored backup, not B.
        assertTrue(segmentFolder.listFiles()[0].delete());
        try (FileInputStream in = new FileInputStream(backup)) {
            MinetraDriverFactory.getFederationFactory().restoreLibrary(in.getChannel(), boot, null);
        }
        superuser = connect(boot);
        superuser.begin();
        assertEquals(List.of("A"), titles((MinetraLibraryIf) root(superuser).get("lib")));
        superuser.rollback();
        close(superuser);
    }

    /**
     * The record's component names match the accessor methods of Xid, so the record implements it.
     * Format 1, a one-byte global id taken from the argument, and branch qualifier {1}.
     */
    private record TestXid(int getFormatId, byte[] getGlobalTransactionId, byte[] getBranchQualifier)
            implements Xid {
        TestXid(int id) {
            this(1, new byte[] {(byte) id}, new byte[] {1});
        }
    }

    @Test(timeout = 60000)
    public void xaBranchesArePreparedAndCommittedOrRolledBack() throws Exception {
        // Threads alive before the federation starts are recorded, so the end of the test can
        // check only threads started since.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        String boot = createFederation();
        MinetraSessionIf session = connect(boot);
        TransactionalResourceIf resource =
                ((ResourceFactoryIf) session.getDriver()).getTransactionalResource("superuser", "secret", null);
        Xid committed = new TestXid(1);
        // Full two-phase commit: start, work, end, prepare, then a commit that is not one-phase
        // makes A durable.
        resource.start(committed, XAResource.TMNOFLAGS);
        append(root(resource.getSession()), "<title>A</title>");
        resource.end(committed, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, resource.prepare(committed));
        resource.commit(committed, false);
        Xid rolledBack = new TestXid(2);
        resource.start(rolledBack, XAResource.TMNOFLAGS);
        append(root(resource.getSession()), "<title>B</title>");
        resource.end(rolledBack, XAResource.TMSUCCESS);
        // This branch is ended but never prepared, and rolling it back discards B.
        resource.rollback(rolledBack);
        Xid prepared = new TestXid(3);
        resource.start(prepared, XAResource.TMNOFLAGS);
        append(root(resource.getSession()), "<title>C</title>");
        resource.end(prepared, XAResource.TMSUCCESS);
        // C is prepared but not committed when the driver is killed, leaving it in doubt.
        assertEquals(XAResource.XA_OK, resource.prepare(prepared));
        session.getDriver().kill();

        // The prepared branch outlives the driver and is committed after recovery.
        session = connect(boot);
        resource = ((ResourceFactoryIf) session.getDriver()).getTransactionalResource("superuser", "secret", null);
        // Recovery scanning reports the in-doubt branch, exactly one, and committing it makes C
        // visible after A.
        Xid[] recovered = resource.recover(XAResource.TMSTARTRSCAN);
        assertEquals(1, recovered.length);
        resource.commit(recovered[0], false);
        session.begin();
        assertEquals(List.of("A", "C"), titles(root(session)));
        session.rollback();
        close(session);
        // The timeout of the recovered branch ends with the federation: no thread of it keeps the JVM.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each non-daemon thread started during the test must finish within a 5-second join.
            if (!thread.isDaemon() && !before.contains(thread)) {
                thread.join(5000);
                assertTrue(thread.getName(), !thread.isAlive());
            }
        }
    }

    @Test(timeout = 60000)
    public void aPreparedBranchDoesNotHoldUpRedoOfALargerOpenTransaction() throws Exception {
        String boot = createFederation();
        MinetraSessionIf session = connect(boot);
        session.begin();
        // A second database, "other", holds the unfinished transaction while the prepared branch
        // lives in "db".
        session.getFederation().createDatabase("other", new File(folder.getRoot(), "other.dat").getPath());
        session.commit();
        TransactionalResourceIf resource =
                ((ResourceFactoryIf) session.getDriver()).getTransactionalResource("superuser", "secret", null);
        resource.start(new TestXid(1), XAResource.TMNOFLAGS);
        append(root(resource.getSession()), "<title>A</title>");
        resource.end(new TestXid(1), XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, resource.prepare(new TestXid(1)));
        session.begin();
        // The open transaction appends 20000 b elements, far more work than the prepared branch.
        // It is still uncommitted when the driver is killed.
        append(session.getFederation().getDatabase("other").getRoot(), "<t>" + "<b>B</b>".repeat(20000) + "</t>");
        session.getDriver().kill();

        session = connect(boot);
        resource = ((ResourceFactoryIf) session.getDriver()).getTransactionalResource("superuser", "secret", null);
        // The recovered branch is committed. Only A must show in "db", and the open transaction in
        // "other" is dropped.
        resource.commit(resource.recover(XAResource.TMSTARTRSCAN)[0], false);
        session.begin();
        assertEquals(List.of("A"), titles(root(session)));
        session.rollback();
        close(session);
    }
}
