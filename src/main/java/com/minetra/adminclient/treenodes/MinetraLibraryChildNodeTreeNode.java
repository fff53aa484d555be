package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.adminclient.dialogs.MinetraMessageDialog;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/**
 * Tree node for one library child, labelled by its full path. Blob and document nodes extend it
 * and change only the icons.
 */
public class MinetraLibraryChildNodeTreeNode extends MinetraNodeTreeNode {
	private String name;

	/**
	 * This createes a node-representation for a library child in the
	 * tree-control.
	 *
	 * @param dbtree The parent databasetree
	 * @param n The databasenode.
	 */
	public MinetraLibraryChildNodeTreeNode(MinetraDatabaseTree dbtree,
		MinetraLibraryChildIf n) {
			super(dbtree, n);
			name = n.getFullPath();
		}

	/**
	 * Return the library child represented by this node.
	 *
	 * @return The library child represented by this node
	 */
	public MinetraLibraryChildIf getDocument() {
		return ((MinetraLibraryChildIf)getUserObject());
	}

	/**
	 * Convert this object to a human readable String: the full path of the
	 * library child, as read when this node was created.
	 *
	 * @return The human readable String
	 */
	public String toString() {
		return name;
	}

	/**
	 * Every library child subclass inherits this, so none is ever removed from this node; the user
	 * gets only an error message.
	 */
	public void doDelete(MinetraSessionIf session) {
		// Make sure the node will not be removed.
		MinetraMessageDialog.showErrorMessage("You cannot remove root-nodes here");
	}
}
