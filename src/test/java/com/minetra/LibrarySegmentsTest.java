/*
 * Exercises segments of database "db" and detachable libraries bound to them. Setup opens a
 * federation, creates "db" stored in db.dat, commits and leaves the session. Each test and close()
 * join the session before using it. Tests create segments, commit, build libraries assigned to
 * segments, then detach and attach them, checking segment usage and state. Every refusal is
 * checked by assertRefused with a MinetraException code. close() rolls back any open transaction
 * and disconnects, and its finally block closes the driver even if those steps throw.
 */
package com.minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.LSInput;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentState;
import com.minetra.core.interfaces.MinetraSegmentIf.SegmentUsage;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

/** Segments, and detachable libraries detached from and attached to their segments. */
public class LibrarySegmentsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MinetraDriverIf driver;
    private MinetraSessionIf session;

    @Before
    public void createDatabase() throws Exception {
        driver = TestFederation.open(folder.getRoot(), "secret");
        session = TestFederation.superuser(driver, "secret");
        session.begin();
        session.getFederation().createDatabase("db", path("db.dat"));
        session.commit();
        // Leaves the session after setup; each test and close() join it again before use.
        session.leave();
    }

    @After
    public void close() {
        try {
            session.join();
            if (session.isOpen()) {
                session.rollback();
            }
            session.disconnect();
        } finally {
            driver.close();
        }
    }

    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    private MinetraDatabaseIf db() {
        return session.getFederation().getDatabase("db");
    }

    /**
     * Passes options to createLibrary, appends the library, and only then assigns its child
     * segment; a null segment is passed on where a test sets or tries it later.
     */
    private MinetraLibraryIf library(MinetraLibraryIf parent, String name, int options, String segment) {
        MinetraLibraryIf lib = parent.createLibrary(options);
        lib.setName(name);
        parent.appendChild(lib);
        lib.setChildSegmentId(segment);
        return lib;
    }

    private static void append(MinetraLibraryIf lib, String xml) {
        LSInput input = lib.createLSInput();
        input.setStringData(xml);
        lib.appendChild(lib.createLSParser().parse(input));
    }

    /**
     * Takes a Runnable, so calls that throw no checked exception fit; a return without a
     * MinetraException fails the test.
     */
    private static void assertRefused(int code, Runnable call) {
        try {
            call.run();
            fail("no exception");
        } catch (MinetraException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Commits and at once begins the next transaction, so later calls still run inside one.
     */
    private void commit() {
        session.commit();
        session.begin();
    }

    @Test(timeout = 60000)
    public void aDetachedLibraryComesBackWhenAttached() throws Exception {
        session.join();
        session.begin();
        db().createSegment("seg", path("seg.dat"), -1);
        db().createSegment("sub", path("sub.dat"), 0);
        commit();
        MinetraLibraryIf lib = library(db().getRoot(), "lib", MinetraLibraryIf.DETACHABLE_LIBRARY, "seg");
        library(lib, "inner", 0, "sub");
        append(lib, "<a>1</a>");
        // Segment sub serves inner, which lies inside the detachable lib, so it becomes DETACHABLE
        // too.
        assertEquals(SegmentUsage.DETACHABLE, db().getSegment("seg").getUsage());
        assertEquals(SegmentUsage.DETACHABLE, db().getSegment("sub").getUsage());
        commit();

        // detach returns the ids of the detached segments: the detach point seg and sub below it.
        assertEquals(List.of("seg", "sub"), List.copyOf(lib.detach()));
        commit();
        // After the commit, seg is the detach point, sub is merely detached, and default stays
        // read-write.
        assertEquals(SegmentState.DETACH_POINT, db().getSegment("seg").getState());
        assertEquals(SegmentState.DETACHED, db().getSegment("sub").getState());
        assertEquals(SegmentState.READ_WRITE, db().getSegment("default").getState());
        MinetraLibraryIf detached = (MinetraLibraryIf) db().getRoot().get("lib");
        // The detached library is still listed, but reaching its children fails with
        // SEGMENT_DETACHED.
        assertRefused(MinetraException.SEGMENT_DETACHED, () -> detached.getFirstChild());
        commit();

        // Attaching at the detach point's id returns the library and brings sub back to
        // read-write.
        assertEquals("lib", detached.attach("seg").getName());
        commit();
        assertEquals(SegmentState.READ_WRITE, db().getSegment("sub").getState());
        // The query over the root finds the document appended to lib again.
        assertEquals("1", db().getRoot().executeXQuery("string(/a)").next().asString());
        session.commit();
        session.leave();
    }

    @Test(timeout = 60000)
    public void aLibraryFilledInTheTransactionThatDetachesItIsDetachedAtItsEnd() throws Exception {
        session.join();
        session.begin();
        db().createSegment("seg", path("seg.dat"), -1);
        commit();
        MinetraLibraryIf lib = library(db().getRoot(), "lib", MinetraLibraryIf.DETACHABLE_LIBRARY, "seg");
        append(lib, "<a>1</a>");
        // Detaching in the transaction that filled lib takes effect at the commit, leaving seg as
        // detach point.
        lib.detach();
        commit();
        assertEquals(SegmentState.DETACH_POINT, db().getSegment("seg").getState());
        ((MinetraLibraryIf) db().getRoot().get("lib")).attach("seg");
        commit();
        // A rollback undoes what the transaction wrote and completes the detach.
        lib = (MinetraLibraryIf) db().getRoot().get("lib");
        append(lib, "<a>2</a>");
        lib.detach();
        session.rollback();
        session.begin();
        assertEquals(SegmentState.DETACH_POINT, db().getSegment("seg").getState());
        ((MinetraLibraryIf) db().getRoot().get("lib")).attach("seg");
        commit();
        // Only "1" remains, because the rollback discarded the document "<a>2</a>" yet still
        // detached lib.
        assertEquals("1", db().getRoot().executeXQuery("string-join(/a, ',')").next().asString());
        session.commit();
        session.leave();
    }

    @Test(timeout = 60000)
    public void detachAttachAndSegmentAssignmentsAreRefusedWhereTheRulesForbid() throws Exception {
        session.join();
        session.begin();
        db().createSegment("seg", path("seg.dat"), 0);
        commit();
        MinetraLibraryIf root = db().getRoot();
        MinetraLibraryIf plain = library(root, "plain", 0, null);
        // A library created without DETACHABLE_LIBRARY cannot be detached.
        assertRefused(MinetraException.INVALID_USE, () -> plain.detach());
        MinetraLibraryIf lib = library(root, "lib", MinetraLibraryIf.DETACHABLE_LIBRARY, null);
        // An id that names no segment is refused.
        assertRefused(MinetraException.SEGMENT_ID_UNKNOWN, () -> lib.setChildSegmentId("none"));
        lib.setChildSegmentId("seg");
        // A detachable library takes only an unused segment, a plain one no detachable segment.
        MinetraLibraryIf other = library(root, "other", MinetraLibraryIf.DETACHABLE_LIBRARY, null);
        assertRefused(MinetraException.SEGMENT_INVALID_USE, () -> other.setChildSegmentId("seg"));
        assertRefused(MinetraException.SEGMENT_INVALID_USE, () -> plain.setChildSegmentId("seg"));
        // seg is assigned but never detached, so it is not a detach point to attach at.
        assertRefused(MinetraException.SEGMENT_NOT_DETACH_POINT, () -> lib.attach("seg"));
        session.commit();
        session.leave();
    }
}
