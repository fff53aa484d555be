package com.minetra.adminclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.ls.LSInput;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.dialogs.MinetraAttachLibraryDialog;
import com.minetra.adminclient.treenodes.MinetraBlobNodeTreeNode;
import com.minetra.adminclient.treenodes.MinetraDocumentRootTreeNode;
import com.minetra.adminclient.treenodes.MinetraExtendedTreeNode;
import com.minetra.adminclient.treenodes.MinetraLibraryTreeNode;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import xDB_9_0_1.BehindLicenceCheck;

/**
 * The admin client's window on a database holding /lib (five documents), /doc and /blob, driven
 * in code on the event thread. A database login ends at the licence check, so the window gets a
 * session connected behind it.
 */
public class AdminClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String home = System.getProperty("user.home");
    private String boot;
    private MinetraDriverIf driver;
    private MinetraAdminClient client;

    @Before
    public void createDatabase() throws Exception {
        System.setProperty("user.home", folder.getRoot().getPath());
        AdminProperties.reload();
        boot = new File(folder.getRoot(), "fed.boot").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(boot,
                new File(folder.getRoot(), "log").getPath(), 8192, "secret");
        driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", "secret", null);
        session.begin();
        session.getFederation().createDatabase("db", new File(folder.getRoot(), "db.dat").getPath());
        session.commit();
        session.begin();
        MinetraLibraryIf root = session.getFederation().getDatabase("db").getRoot();
        MinetraLibraryIf lib = root.createLibrary();
        lib.setName("lib");
        root.appendChild(lib);
        for (int i = 0; i < 5; i++) {
            lib.appendChild(parse(root, "d" + i));
        }
        root.appendChild(parse(root, "doc"));
        MinetraBlobNodeIf blob = root.createBlob();
        blob.setName("blob");
        blob.setContents(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        root.appendChild(blob);
        session.commit();
        session.disconnect();
    }

    private static MinetraDocumentIf parse(MinetraLibraryIf library, String name) {
        LSInput input = library.createLSInput();
        input.setStringData("<" + name + "/>");
        MinetraDocumentIf doc = library.createLSParser().parse(input);
        doc.setName(name);
        return doc;
    }

    @After
    public void closeWindow() throws Exception {
        try {
            edt(() -> {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
                if (client != null) {
                    client.closeSession();
                }
            });
        } finally {
            driver.close();
            System.setProperty("user.home", home);
            AdminProperties.reload();
        }
    }

    private interface Work {
        void run() throws Exception;
    }

    private static void edt(Work work) throws Exception {
        onEdt(() -> {
            work.run();
            return null;
        });
    }

    private static <T> T onEdt(Callable<T> work) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return work.call();
        }
        FutureTask<T> task = new FutureTask<T>(work);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Opens the window on a session connected to "db" behind the licence check. */
    private MinetraDatabaseTree open() throws Exception {
        return open(BehindLicenceCheck.connect(driver, "Administrator", "db"));
    }

    private MinetraDatabaseTree open(final MinetraSessionIf session) throws Exception {
        session.leave();
        client = onEdt(() -> new MinetraAdminClient(session));
        return client.getDatabaseTree();
    }

    /** The labels of the children of a node, as the tree model has them, each path's last step. */
    private static List<String> children(final TreeNode node) throws Exception {
        return onEdt(() -> {
            List<String> labels = new ArrayList<String>();
            for (int i = 0; i < node.getChildCount(); i++) {
                String label = node.getChildAt(i).toString();
                labels.add(label.substring(label.lastIndexOf('/') + 1));
            }
            return labels;
        });
    }

    /** Clicks a button later on the event thread, as the modal dialog it opens blocks there. */
    private static void clickLater(final AbstractButton button) {
        SwingUtilities.invokeLater(() -> button.doClick());
    }

    /** The shown dialog of the given title, or null; called on the event thread. */
    private static Dialog showing(String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog)window).getTitle())) {
                return (Dialog)window;
            }
        }
        return null;
    }

    /** Waits for the shown modal dialog of the given title. */
    private static Dialog dialog(String title) throws Exception {
        for (int i = 0; i < 500; i++) {
            Dialog found = onEdt(() -> showing(title));
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no dialog " + title);
    }

    private static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton)c).getText()))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container)c, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Presses OK in the dialog: it closes (null is returned), or it stays open after an error
     * message, which is closed and returned.
     */
    private static String pressOk(Dialog dialog) throws Exception {
        clickLater(find(dialog, AbstractButton.class, "OK"));
        for (int i = 0; i < 500; i++) {
            Thread.sleep(20);
            Object[] result = onEdt(() -> {
                Dialog error = showing("Error");
                if (error != null) {
                    Object message = find(error, JOptionPane.class, null).getMessage();
                    find(error, AbstractButton.class, "OK").doClick();
                    return new Object[] {message};
                }
                return dialog.isShowing()? null: new Object[] {null};
            });
            if (result != null) {
                assertEquals(result[0] != null, onEdt(() -> dialog.isShowing()));
                return (String)result[0];
            }
        }
        throw new AssertionError("the dialog neither closed nor showed an error");
    }

    private AbstractButton menuItem(String text) {
        JMenu file = client.getJMenuBar().getMenu(0);
        return find(file.getPopupMenu(), AbstractButton.class, text);
    }

    private static AbstractButton popupItem(MinetraDatabaseTree tree, MinetraExtendedTreeNode node, String text)
            throws Exception {
        return onEdt(() -> {
            JPopupMenu menu = new JPopupMenu();
            node.getMenuItems(tree.getSession(), menu, MinetraExtendedTreeNode.POPUP_MENU);
            return find(menu, AbstractButton.class, text);
        });
    }

    @Test(timeout = 60000)
    public void theStartEndsAtTheLicenceCheckAndTheWindowOpensBehindIt() throws Exception {
        try {
            MinetraAdminClient.main(new String[] {"db", "Administrator", "secret", boot});
            fail("a database user logged in");
        } catch (MinetraException e) {
            assertEquals(MinetraException.INVALID_LICENSE, e.getErrorCode());
        }
        // The start closed the driver as it ended.
        assertTrue(!driver.isInitialized());
        driver.init(100);
        MinetraDatabaseTree tree = open();
        edt(() -> client.setVisible(true));
        assertEquals("Admin client - db", client.getTitle());
        assertTrue(onEdt(() -> tree.isExpanded(new TreePath(tree.getRootNode()))));
    }

    @Test(timeout = 60000)
    public void theTreeShowsLibrariesDocumentsAndBlobs() throws Exception {
        MinetraDatabaseTree tree = open();
        MinetraLibraryTreeNode root = tree.getRootNode();
        assertEquals(List.of("lib", "doc", "blob"), children(root));
        assertTrue(root.getChildAt(0) instanceof MinetraLibraryTreeNode);
        assertTrue(root.getChildAt(1) instanceof MinetraDocumentRootTreeNode);
        assertTrue(root.getChildAt(2) instanceof MinetraBlobNodeTreeNode);
        MinetraLibraryTreeNode lib = (MinetraLibraryTreeNode)root.getChildAt(0);
        // A library's children are read when it is first expanded.
        assertEquals(List.of(), children(lib));
        edt(() -> tree.expandPath(new TreePath(lib.getPath())));
        assertEquals(List.of("d0", "d1", "d2", "d3", "d4"), children(lib));
    }

    @Test(timeout = 60000)
    public void aLibraryIsPagedThroughWithNextPreviousFirstLastAndGoto() throws Exception {
        AdminProperties.setProperty(AdminProperties.LC_SHOWN, 2);
        MinetraDatabaseTree tree = open();
        MinetraLibraryTreeNode lib = (MinetraLibraryTreeNode)tree.getRootNode().getChildAt(0);
        edt(() -> tree.expandPath(new TreePath(lib.getPath())));
        assertEquals(List.of("d0", "d1", "Next"), children(lib));
        edt(() -> ((MinetraExtendedTreeNode)lib.getChildAt(2)).performDoubleClick());
        assertEquals(List.of("Previous", "d2", "d3", "Next"), children(lib));
        edt(() -> ((MinetraExtendedTreeNode)lib.getChildAt(0)).performDoubleClick());
        assertEquals(List.of("d0", "d1", "Next"), children(lib));
        edt(() -> popupItem(tree, (MinetraExtendedTreeNode)lib.getChildAt(2), "Last").doClick());
        assertEquals(List.of("Previous", "d3", "d4"), children(lib));
        edt(() -> popupItem(tree, (MinetraExtendedTreeNode)lib.getChildAt(0), "First").doClick());
        assertEquals(List.of("d0", "d1", "Next"), children(lib));
        clickLater(popupItem(tree, (MinetraExtendedTreeNode)lib.getChildAt(2), "Goto ..."));
        Dialog gotoDialog = dialog("Goto library child");
        edt(() -> find(gotoDialog, JTextField.class, null).setText("1"));
        assertEquals(null, pressOk(gotoDialog));
        assertEquals(List.of("Previous", "d1", "d2", "Next"), children(lib));
    }

    @Test(timeout = 60000)
    public void theOptionsDialogSavesTheChildrenShownAndRefusesANonNumber() throws Exception {
        MinetraDatabaseTree tree = open();
        clickLater(menuItem("Options ..."));
        Dialog options = dialog("Admin client options");
        JTextField field = find(options, JTextField.class, null);
        assertEquals("100", onEdt(() -> field.getText()));
        // Text that is no integer as it stands, spaces included, is refused.
        edt(() -> field.setText(" 2"));
        assertEquals("Library children shown must be an integer", pressOk(options));
        edt(() -> field.setText("2"));
        assertEquals(null, pressOk(options));
        // The tree is paged again with the new number.
        assertEquals(List.of("lib", "doc", "Next"), children(tree.getRootNode()));
        AdminProperties.reload();
        assertEquals("2", AdminProperties.getProperty(AdminProperties.LC_SHOWN));
        assertTrue(new File(folder.getRoot(), ".minetra-adminclient.properties").isFile());
    }

    @Test(timeout = 60000)
    public void theAttachDialogOffersTheSegmentsAtADetachPoint() throws Exception {
        MinetraSessionIf session = BehindLicenceCheck.connect(driver, "Administrator", "db");
        session.begin();
        for (String id : new String[] {"point", "detached", "open"}) {
            session.getDatabase().createSegment(id, new File(folder.getRoot(), id + ".dat").getPath(), 0);
        }
        session.commit();
        // A detached library leaves its own segment at the detach point, those below it detached.
        session.begin();
        MinetraLibraryIf root = session.getDatabase().getRoot();
        MinetraLibraryIf outer = root.createLibrary(MinetraLibraryIf.DETACHABLE_LIBRARY);
        outer.setName("outer");
        root.appendChild(outer);
        outer.setChildSegmentId("point");
        MinetraLibraryIf inner = outer.createLibrary();
        inner.setName("inner");
        outer.appendChild(inner);
        inner.setChildSegmentId("detached");
        session.commit();
        session.begin();
        outer.detach();
        session.commit();
        open(session);
        AtomicReference<String> picked = new AtomicReference<String>("none");
        SwingUtilities.invokeLater(() -> picked.set(MinetraAttachLibraryDialog.showCreateSegment(session)));
        Dialog attach = dialog("Attach a library");
        JComboBox<?> choice = find(attach, JComboBox.class, null);
        assertEquals(List.of("<none selected>", "point"), onEdt(() -> {
            List<Object> items = new ArrayList<Object>();
            for (int i = 0; i < choice.getItemCount(); i++) {
                items.add(choice.getItemAt(i));
            }
            return items;
        }));
        assertEquals("A segment must be provided to attach a library from.", pressOk(attach));
        edt(() -> choice.setSelectedItem("point"));
        assertEquals(null, pressOk(attach));
        for (int i = 0; i < 100 && "none".equals(picked.get()); i++) {
            Thread.sleep(20);
        }
        assertEquals("point", picked.get());
    }
}
