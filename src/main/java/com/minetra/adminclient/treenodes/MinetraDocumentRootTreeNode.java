package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.dom.interfaces.MinetraDocumentIf;

/**
 * This class is the actual node representation of an MinetraDocument in the
 * tree-control.
 *
 */

public class MinetraDocumentRootTreeNode extends MinetraLibraryChildNodeTreeNode {
	/**
	 * This createes a node-representation for an MinetraDocumentIf
	 * in the tree-control.
	 *
	 * @param dbtree The parent databasetree
	 * @param n The databasenode.
	 */
	public MinetraDocumentRootTreeNode(MinetraDatabaseTree dbtree,
		MinetraDocumentIf n) {
			super(dbtree, n);
		}

	public String getIconName() { return "Document.gif"; }

	/**
	 * Same image as the collapsed icon, so a document looks the same whether expanded or not.
	 */
	public String getExpandedIconName() { return "Document.gif"; }
}
