package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * The library id index: each library child below the owner is indexed under its library node
 * id, so that a child can be found from its id.
 */
public class IdIndex extends IndexBase {

	public IdIndex(Page page, int slot) {
		super(page, slot);
	}

	public static IdIndex create(AbstractNode context, String name, int options) {
		IdIndex index = newIndex(context, 12, name, options);
		index.initializeWithContext(context, (MinetraIndexPluginConfigurationIf) null);
		return index;
	}

	/** The key of a library child: its library node id in decimal. */
	@Override
	public String nodeKey(LibraryNode node) {
		return Long.toString(node.getLibraryNodeId());
	}

	@Override
	public String toString() {
		return "Library id index";
	}

	@Override
	public int getType() {
		return 1;
	}

}
