package com.minetra.adminclient;

import com.minetra.MinetraDriverFactory;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.dialogs.MinetraOptionsDialog;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window of the admin client: the library tree of one database, with a menu for the
 * options and for attaching a library. Started from the command line with
 * <pre>
 *   MinetraAdminClient database user password [bootstrap]
 * </pre>
 * it opens the driver on the bootstrap file (when none is given, the one the driver factory
 * finds), connects to the database and shows the window; closing the window ends the session
 * and the program.
 */
public class MinetraAdminClient extends JFrame {
	private final MinetraSessionIf session;
	private final MinetraDatabaseTree tree;

	/**
	 * Creates the window for a connected session; the session is joined to the event thread
	 * when the tree first reads the database.
	 *
	 * @param session a session connected to the database to show
	 */
	public MinetraAdminClient(MinetraSessionIf session) {
		super("Admin client");
		this.session = session;
		tree = new MinetraDatabaseTree(session);
		setTitle("Admin client - " + tree.inTransaction(new Callable<String>() {
			public String call() {
				return MinetraAdminClient.this.session.getDatabase().getName();
			}
		}));

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		fileMenu.add(new JMenuItem(new MinetraAction("Options ...", 'o', null) {
			public void minetraActionPerformed(ActionEvent evt) throws Exception {
				MinetraOptionsDialog.showOptionsDialog();
				// Pages the tree again with the number of children now set.
				tree.getRootNode().refresh();
			}
		}));
		fileMenu.add(new JMenuItem(new MinetraAction("Attach library ...", 'a', null) {
			public void minetraActionPerformed(ActionEvent evt) throws Exception {
				tree.attachLibrary(tree.getSelectedLibraryNode());
			}
		}));
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(new MinetraAction("Exit", 'x', null) {
			public void minetraActionPerformed(ActionEvent evt) throws Exception {
				dispose();
			}
		}));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		setJMenuBar(menuBar);

		getContentPane().add(new JScrollPane(tree));
		setPreferredSize(new Dimension(500, 600));
		pack();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * Returns the library tree of the window.
	 *
	 * @return the tree
	 */
	public MinetraDatabaseTree getDatabaseTree() {
		return tree;
	}

	/**
	 * Ends the session: rolls back an open transaction, disconnects and terminates it.
	 */
	public void closeSession() {
		if (session.isTerminated()) {
			return;
		}
		if (!session.isJoined()) {
			session.join();
		}
		try {
			if (session.isOpen()) {
				session.rollback();
			}
			if (session.isConnected()) {
				session.disconnect();
			}
		} finally {
			session.terminate();
		}
	}

	/**
	 * Starts the admin client.
	 *
	 * @param args database name, user name, password and, optionally, the bootstrap file
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 3 || args.length > 4) {
			System.err.println("Usage: MinetraAdminClient database user password [bootstrap]");
			System.exit(1);
		}
		final MinetraDriverIf driver = (args.length == 4)? MinetraDriverFactory.getDriver(args[3]):
			MinetraDriverFactory.getDriver();
		if (!driver.isInitialized()) {
			driver.init(1024);
		}
		final MinetraSessionIf session = driver.createSession();
		try {
			session.connect(args[1], args[2], args[0]);
		} catch (RuntimeException e) {
			session.terminate();
			driver.close();
			throw e;
		}
		// The window works with the session in the event thread.
		session.leave();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final MinetraAdminClient client;
				try {
					client = new MinetraAdminClient(session);
				} catch (RuntimeException e) {
					MinetraMessageDialog.showException(e);
					try {
						session.join();
						session.terminate();
					} finally {
						driver.close();
						System.exit(1);
					}
					return;
				}
				client.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						try {
							client.closeSession();
						} finally {
							driver.close();
							System.exit(0);
						}
					}
				});
				client.setLocationRelativeTo(null);
				client.setVisible(true);
			}
		});
	}
}
