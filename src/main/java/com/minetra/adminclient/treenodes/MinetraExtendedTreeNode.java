package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraAction;
import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the database tree. It knows its tree, the icons it is shown with, the entries of its
 * popup menu and what a double-click on it does. The user object is what the node stands for.
 */
public abstract class MinetraExtendedTreeNode extends DefaultMutableTreeNode {
	/**
	 * Menu type of the popup menu of a node.
	 */
	public static final int POPUP_MENU = 0;

	private final MinetraDatabaseTree dbtree;

	/**
	 * Whether the popup menu offers to delete what this node stands for.
	 */
	private boolean deletable = true;

	/**
	 * Creates a node of the given tree.
	 *
	 * @param dbtree the tree the node belongs to
	 * @param userObject what the node stands for
	 */
	public MinetraExtendedTreeNode(MinetraDatabaseTree dbtree, Object userObject) {
		super(userObject);
		this.dbtree = dbtree;
	}

	/**
	 * Returns the tree this node belongs to.
	 *
	 * @return the tree
	 */
	public MinetraDatabaseTree getDatabaseTree() {
		return dbtree;
	}

	public boolean isDeletable() {
		return deletable;
	}

	public void setDeletable(boolean deletable) {
		this.deletable = deletable;
	}

	/**
	 * The label of this node.
	 *
	 * @return the label
	 */
	public String getName() {
		return super.toString();
	}

	/**
	 * The tree shows the label of the node.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * File name of the icon shown while this node is collapsed, as loaded by the resource
	 * factory; null for the look and feel's own icon.
	 *
	 * @return the icon name, or null
	 */
	public String getIconName() {
		return null;
	}

	/**
	 * File name of the icon shown while this node is expanded; the collapsed icon unless a
	 * subclass has another.
	 *
	 * @return the icon name, or null
	 */
	public String getExpandedIconName() {
		return getIconName();
	}

	/**
	 * What a double-click on this node does: expands or collapses it.
	 */
	public void performDoubleClick() {
		dbtree.toggleExpansion(this);
	}

	/**
	 * Adds the entries of this node to a menu: for the popup menu (type 0), Delete when the node
	 * is deletable. Subclasses add their own entries and then call this.
	 *
	 * @param session the session the entries work with
	 * @param menu the menu to add to
	 * @param type the kind of menu
	 */
	public void getMenuItems(final MinetraSessionIf session, JPopupMenu menu, int type) {
		if (type == POPUP_MENU && deletable) {
			if (menu.getComponentCount() > 0) {
				menu.addSeparator();
			}
			menu.add(new JMenuItem(new MinetraAction("Delete", 'd', null) {
				public void minetraActionPerformed(ActionEvent evt) throws Exception {
					int answer = JOptionPane.showConfirmDialog(dbtree, "Delete " + getName() + "?", "Delete",
						JOptionPane.YES_NO_OPTION);
					if (answer == JOptionPane.YES_OPTION) {
						doDelete(session);
					}
				}
			}));
		}
	}

	/**
	 * Deletes what this node stands for. Here only the node leaves the tree; subclasses delete
	 * the database object first and then call this.
	 *
	 * @param session the session to delete with
	 */
	public void doDelete(MinetraSessionIf session) {
		dbtree.removeNode(this);
	}
}
