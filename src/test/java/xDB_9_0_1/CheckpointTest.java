package xDB_9_0_1;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.minetra.TestFederation;
import com.minetra.core.interfaces.MinetraDriverIf;

/** Checkpoints of an embedded federation. */
public class CheckpointTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test(timeout = 60000)
    public void theRedoPointStaysBeforeAPageThatIsBeingLogged() {
        MinetraDriverIf driver = TestFederation.open(folder.getRoot(), "secret");
        ServerSession session = (ServerSession) TestFederation.superuser(driver, "secret");
        try {
            session.begin();
            session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
            session.commit();
            DatabaseServer server = session.getStorage();
            BufferPool pool = server.getBufferPool();
            long pageId = server.getDataFiles()[0].getFirstPageId();
            BufferFrame copy = pool.copyPage(pageId, pool.getPage(server, pageId), null);
            long end = server.getLogManager().getNextLSN();
            // A session writing the page: its record follows end, and the copy is put back after it.
            pool.prepareWrite(session, copy, 0L);
            server.getCheckpointer().checkpoint(server);
            server.getCheckpointer().checkpoint(server);
            assertTrue(server.getLogManager().getCheckpointState().getSystemRedoLSN() <= end);
            pool.putPage(session, pageId, copy, false);
        } finally {
            session.disconnect();
            driver.close();
        }
    }
}
