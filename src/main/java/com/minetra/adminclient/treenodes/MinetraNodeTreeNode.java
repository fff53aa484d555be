package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.concurrent.Callable;

/**
 * A node of the database tree that stands for a library child: a library, a document or a blob.
 */
public abstract class MinetraNodeTreeNode extends MinetraExtendedTreeNode {
	/**
	 * Creates the node of a library child.
	 *
	 * @param dbtree the tree the node belongs to
	 * @param n the library child
	 */
	public MinetraNodeTreeNode(MinetraDatabaseTree dbtree, MinetraLibraryChildIf n) {
		super(dbtree, n);
	}

	/**
	 * Returns the library child this node stands for.
	 *
	 * @return the library child
	 */
	public MinetraLibraryChildIf getLibraryChild() {
		return (MinetraLibraryChildIf)getUserObject();
	}

	/**
	 * Only libraries have children in the tree.
	 */
	public boolean isLeaf() {
		return true;
	}

	/**
	 * Removes the library child from its library, in a transaction of the tree, and then the
	 * node from the tree.
	 */
	public void doDelete(MinetraSessionIf session) {
		final MinetraLibraryChildIf child = getLibraryChild();
		getDatabaseTree().inTransaction(new Callable<Object>() {
			public Object call() {
				MinetraLibraryIf library = child.getParentNode();
				library.removeChild(child);
				return null;
			}
		});
		super.doDelete(session);
	}
}
