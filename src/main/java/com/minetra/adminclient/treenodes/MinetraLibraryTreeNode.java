package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.AdminProperties;
import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Tree node of a library. Its children are read from the database when the node is first
 * expanded. A library may hold more children than the options allow to show at once
 * ("com.minetra.adminclient.lcShown"), so the node shows one page of them, starting at the first
 * child shown, with a Previous node before the page when children precede it and a Next node
 * after it when children follow.
 */
public class MinetraLibraryTreeNode extends MinetraNodeTreeNode {
	private final String name;

	/**
	 * Index of the first child of the library that is shown.
	 */
	private int firstChildShown;

	/**
	 * Number of children of the library when they were last read.
	 */
	private int numChildren;

	/**
	 * Whether the children have been read since the node was created or refreshed.
	 */
	private boolean loaded;

	/**
	 * Creates the node of a library; call it in a transaction, as the library's path is read.
	 *
	 * @param dbtree the tree the node belongs to
	 * @param library the library
	 */
	public MinetraLibraryTreeNode(MinetraDatabaseTree dbtree, MinetraLibraryIf library) {
		super(dbtree, library);
		name = library.getFullPath();
	}

	/**
	 * Returns the library this node stands for.
	 *
	 * @return the library
	 */
	public MinetraLibraryIf getLibrary() {
		return (MinetraLibraryIf)getUserObject();
	}

	public String toString() {
		return name;
	}

	public boolean isLeaf() {
		return false;
	}

	/**
	 * Whether the children have been read.
	 *
	 * @return true once the children were read
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Reads the children if that has not happened yet.
	 */
	public void ensureLoaded() {
		if (!loaded) {
			setFirstChildShown(firstChildShown);
		}
	}

	/**
	 * Reads the children again, from the same first child on.
	 */
	public void refresh() {
		setFirstChildShown(firstChildShown);
	}

	/**
	 * Returns the index of the first child shown.
	 *
	 * @return the index, counted from 0
	 */
	public int getFirstChildShown() {
		return firstChildShown;
	}

	/**
	 * Number of children of the library when they were last read.
	 *
	 * @return the number of children
	 */
	public int getNumChildren() {
		return numChildren;
	}

	/**
	 * Maximum number of children shown at once, as the options set it (at least 1).
	 *
	 * @return the page size
	 */
	public static int getChildrenShown() {
		return Math.max(AdminProperties.getIntProperty(AdminProperties.LC_SHOWN), 1);
	}

	/**
	 * Shows the next page of children, or the previous one.
	 *
	 * @param next true for the next page, false for the previous one
	 */
	public void expandChildrenShown(boolean next) {
		int shown = getChildrenShown();
		long start = next? (long)firstChildShown + shown: (long)firstChildShown - shown;
		setFirstChildShown((int)Math.max(0, Math.min(start, Integer.MAX_VALUE)));
	}

	/**
	 * Shows the children from the given index on. The index is bounded so that the last page is
	 * full: an index past the end shows the last page.
	 *
	 * @param start the index of the first child to show, counted from 0
	 */
	public void setFirstChildShown(final int start) {
		final List<MinetraExtendedTreeNode> nodes = new ArrayList<MinetraExtendedTreeNode>();
		getDatabaseTree().inTransaction(new Callable<Object>() {
			public Object call() {
				readChildren(start, nodes);
				return null;
			}
		});
		removeAllChildren();
		for (MinetraExtendedTreeNode node: nodes) {
			add(node);
		}
		loaded = true;
		getDatabaseTree().nodeStructureChanged(this);
	}

	/**
	 * Reads one page of children into nodes, with the Previous and Next nodes as needed.
	 */
	private void readChildren(int start, List<MinetraExtendedTreeNode> nodes) {
		MinetraLibraryIf library = getLibrary();
		int shown = getChildrenShown();
		numChildren = library.getNumChildren();
		firstChildShown = Math.max(Math.min(start, numChildren - shown), 0);

		MinetraDatabaseTree dbtree = getDatabaseTree();
		if (firstChildShown > 0) {
			nodes.add(new MinetraExpansionTreeNode(dbtree, this, false));
		}
		Iterator<? extends MinetraLibraryChildIf> children = library.getChildren();
		for (int i = 0; i < firstChildShown && children.hasNext(); i++) {
			children.next();
		}
		for (int i = 0; i < shown && children.hasNext(); i++) {
			nodes.add(createChildNode(dbtree, children.next()));
		}
		if (firstChildShown + shown < numChildren) {
			nodes.add(new MinetraExpansionTreeNode(dbtree, this, true));
		}
	}

	/**
	 * Creates the tree node for a library child, after its kind.
	 *
	 * @param dbtree the tree the node belongs to
	 * @param child the library child
	 * @return the node
	 */
	public static MinetraNodeTreeNode createChildNode(MinetraDatabaseTree dbtree, MinetraLibraryChildIf child) {
		if (child instanceof MinetraLibraryIf) {
			return new MinetraLibraryTreeNode(dbtree, (MinetraLibraryIf)child);
		}
		if (child instanceof MinetraDocumentIf) {
			return new MinetraDocumentRootTreeNode(dbtree, (MinetraDocumentIf)child);
		}
		if (child instanceof MinetraBlobNodeIf) {
			return new MinetraBlobNodeTreeNode(dbtree, (MinetraBlobNodeIf)child);
		}
		return new MinetraLibraryChildNodeTreeNode(dbtree, child);
	}

	/**
	 * Popup menu: Refresh and Attach library, then the inherited entries.
	 */
	public void getMenuItems(MinetraSessionIf session, JPopupMenu menu, int type) {
		if (type == POPUP_MENU) {
			menu.add(new JMenuItem(new MinetraAction("Refresh", 'r', null) {
				public void minetraActionPerformed(ActionEvent evt) throws Exception {
					refresh();
				}
			}));
			menu.add(new JMenuItem(new MinetraAction("Attach library ...", 'a', null) {
				public void minetraActionPerformed(ActionEvent evt) throws Exception {
					getDatabaseTree().attachLibrary(MinetraLibraryTreeNode.this);
				}
			}));
		}
		super.getMenuItems(session, menu, type);
	}
}
