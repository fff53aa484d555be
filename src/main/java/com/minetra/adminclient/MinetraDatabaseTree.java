package com.minetra.adminclient;

import com.minetra.adminclient.dialogs.MinetraAttachLibraryDialog;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.adminclient.resources.MinetraResourceFactory;
import com.minetra.adminclient.treenodes.MinetraExtendedTreeNode;
import com.minetra.adminclient.treenodes.MinetraLibraryTreeNode;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The tree of a database's libraries, documents and blobs, read through a session, which the
 * tree joins to the thread it works in. The database is read in short transactions, each time a library is expanded or paged; a transaction the
 * session already has open is used instead. A right click opens the popup menu of a node, a
 * double-click runs the node's double-click action.
 */
public class MinetraDatabaseTree extends JTree {
	private final MinetraSessionIf session;

	private final MinetraLibraryTreeNode rootNode;

	/**
	 * Creates the tree of the database the session is connected to; its root is the root
	 * library.
	 *
	 * @param session a connected session
	 */
	public MinetraDatabaseTree(MinetraSessionIf session) {
		super(new DefaultTreeModel(null));
		this.session = session;
		rootNode = inTransaction(new Callable<MinetraLibraryTreeNode>() {
			public MinetraLibraryTreeNode call() {
				return new MinetraLibraryTreeNode(MinetraDatabaseTree.this,
					MinetraDatabaseTree.this.session.getDatabase().getRoot());
			}
		});
		// The root library cannot be removed.
		rootNode.setDeletable(false);
		getTreeModel().setRoot(rootNode);

		// A double-click runs the node's own action, which expands or pages.
		setToggleClickCount(0);
		setCellRenderer(new NodeRenderer());
		addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) {
				Object node = event.getPath().getLastPathComponent();
				if (node instanceof MinetraLibraryTreeNode) {
					try {
						((MinetraLibraryTreeNode)node).ensureLoaded();
					} catch (RuntimeException e) {
						MinetraMessageDialog.showException(e);
					}
				}
			}

			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopupMenu(e);
				} else if (e.getClickCount() == 2) {
					TreePath path = getPathForLocation(e.getX(), e.getY());
					if (path != null && path.getLastPathComponent() instanceof MinetraExtendedTreeNode) {
						((MinetraExtendedTreeNode)path.getLastPathComponent()).performDoubleClick();
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}
		});
		// Shows the children of the root library from the start. The tree counts its root as
		// expanded without asking the listener, so they are read here.
		rootNode.ensureLoaded();
		expandPath(new TreePath(rootNode));
	}

	/**
	 * Returns the session the tree reads the database with.
	 *
	 * @return the session
	 */
	public MinetraSessionIf getSession() {
		return session;
	}

	/**
	 * Returns the model of the tree.
	 *
	 * @return the model
	 */
	public DefaultTreeModel getTreeModel() {
		return (DefaultTreeModel)getModel();
	}

	/**
	 * Returns the node of the root library.
	 *
	 * @return the root node
	 */
	public MinetraLibraryTreeNode getRootNode() {
		return rootNode;
	}

	/**
	 * Returns the node of the selected library, or of the root library when no library is
	 * selected.
	 *
	 * @return a library node
	 */
	public MinetraLibraryTreeNode getSelectedLibraryNode() {
		TreePath path = getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof MinetraLibraryTreeNode) {
			return (MinetraLibraryTreeNode)path.getLastPathComponent();
		}
		return rootNode;
	}

	/**
	 * Does work in a transaction of the session: one of its own, committed when the work is done
	 * and rolled back when it fails, or the transaction the session has open.
	 *
	 * @param work the work
	 * @return the result of the work
	 */
	public <T> T inTransaction(Callable<T> work) {
		// The session works only in the thread joined to it.
		if (!session.isJoined()) {
			session.join();
		}
		boolean own = !session.isOpen();
		if (own) {
			session.begin();
		}
		try {
			T result = work.call();
			if (own) {
				session.commit();
			}
			return result;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (own && session.isOpen()) {
				session.rollback();
			}
		}
	}

	/**
	 * Tells the tree that the children of a node were replaced. An expanded node stays expanded.
	 *
	 * @param node the node
	 */
	public void nodeStructureChanged(MinetraExtendedTreeNode node) {
		TreePath path = new TreePath(node.getPath());
		boolean expanded = isExpanded(path);
		getTreeModel().nodeStructureChanged(node);
		if (expanded) {
			expandPath(path);
		}
	}

	/**
	 * Removes a node from the tree.
	 *
	 * @param node the node
	 */
	public void removeNode(MinetraExtendedTreeNode node) {
		if (node.getParent() != null) {
			getTreeModel().removeNodeFromParent(node);
		}
	}

	/**
	 * Expands a collapsed node or collapses an expanded one.
	 *
	 * @param node the node
	 */
	public void toggleExpansion(MinetraExtendedTreeNode node) {
		TreePath path = new TreePath(node.getPath());
		if (isExpanded(path)) {
			collapsePath(path);
		} else {
			expandPath(path);
		}
	}

	/**
	 * Lets the user pick a detached segment and attaches the library it holds to the library of
	 * the given node, whose children are then read again.
	 *
	 * @param node the node of the library to attach to
	 */
	public void attachLibrary(final MinetraLibraryTreeNode node) {
		final String segmentId = MinetraAttachLibraryDialog.showCreateSegment(session);
		if (segmentId == null) {
			return;
		}
		inTransaction(new Callable<MinetraLibraryIf>() {
			public MinetraLibraryIf call() {
				return node.getLibrary().attach(segmentId);
			}
		});
		node.refresh();
	}

	/**
	 * Fills a popup menu with the entries of the node at the mouse and shows it.
	 */
	private void showPopupMenu(MouseEvent e) {
		TreePath path = getPathForLocation(e.getX(), e.getY());
		if (path == null || !(path.getLastPathComponent() instanceof MinetraExtendedTreeNode)) {
			return;
		}
		setSelectionPath(path);
		JPopupMenu menu = new JPopupMenu();
		((MinetraExtendedTreeNode)path.getLastPathComponent()).getMenuItems(session, menu,
			MinetraExtendedTreeNode.POPUP_MENU);
		if (menu.getComponentCount() > 0) {
			menu.show(this, e.getX(), e.getY());
		}
	}

	/**
	 * Shows each node with the icons it names; a node that names none gets the look and feel's
	 * icon.
	 */
	private static final class NodeRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			if (value instanceof MinetraExtendedTreeNode) {
				MinetraExtendedTreeNode node = (MinetraExtendedTreeNode)value;
				Icon icon = MinetraResourceFactory.getImageIcon(expanded? node.getExpandedIconName(): node.getIconName());
				if (icon != null) {
					setIcon(icon);
				}
			}
			return this;
		}
	}
}
