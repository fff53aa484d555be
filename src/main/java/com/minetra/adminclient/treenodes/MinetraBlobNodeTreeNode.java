package com.minetra.adminclient.treenodes;

import com.minetra.adminclient.MinetraDatabaseTree;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;

/**
 * This class is the actual node representation of an MinetraBlobNode in the
 * tree-control.
 *
 */

public class MinetraBlobNodeTreeNode extends MinetraLibraryChildNodeTreeNode {
	public MinetraBlobNodeTreeNode(MinetraDatabaseTree dbtree,
		MinetraBlobNodeIf n) {
			super(dbtree, n);
		}

	/**
	 * Only the icon differs from a plain library child node; the label stays the full path.
	 */
	public String getIconName() { return "Blob.gif"; }
}
