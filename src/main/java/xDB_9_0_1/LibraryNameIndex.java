/*
 * Index over library nodes that keys each node by its name. create builds a new index for a
 * context node and initialises it without any plugin configuration.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

/**
 * Index on document and component library nodes.
 */
public class LibraryNameIndex extends IndexBase {

	public LibraryNameIndex(Page page, int slot) {
		super(page, slot);
	}

	public static LibraryNameIndex create(AbstractNode context, String name, int options) {
		LibraryNameIndex index = newIndex(context, 3, name, options);
		index.initializeWithContext(context, (MinetraIndexPluginConfigurationIf) null);
		return index;
	}

	@Override
	public String nodeKey(LibraryNode node) {
		return node.getName();
	}

	@Override
	public String toString() {
		return "Library name index";
	}

	@Override
	public int getType() {
		return 2;
	}

}
