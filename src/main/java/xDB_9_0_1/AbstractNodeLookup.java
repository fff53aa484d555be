/*
 * Base for indexes whose values are node object ids: nodeIdOf turns a node into its id, loadNode
 * turns an id back into a node through the index's session, and subclasses supply the updaters.
 */
package xDB_9_0_1;

public abstract class AbstractNodeLookup extends AbstractIndex {
    public AbstractNodeLookup(Page page, int slot) {
        super(page, slot);
    }

    public static long nodeIdOf(StoredNode node) {
        return node.getOid();
    }
    @Override
    public StoredNode loadNode(long value, int lockType) {
        return StoredNode.nodeById(getSession(), value);
    }
    public abstract Updater createUpdater(StoredNode top, boolean add);
    /**
     * Returns null unless a subclass overrides it, so by default there is no metadata updater.
     */
    public Updater createMetadataUpdater(StoredNode top, boolean add, MetadataEntry metadataEntry) {
        return null;
    }
    public abstract Updater createPageUpdater(IndexBuildBudget pageUpdater);
}
