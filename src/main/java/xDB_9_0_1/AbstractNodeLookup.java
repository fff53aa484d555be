package xDB_9_0_1;

public abstract class AbstractNodeLookup extends AbstractIndex {
    public AbstractNodeLookup(Page page, int slot) {
        super(page, slot);
    }

    public static long nodeIdOf(Node3 node) {
        return node.getOid();
    }
    @Override
    public Node3 loadNode(long value, int lockType) {
        return Node3.nodeById(getSession(), value);
    }
    public abstract Updater createUpdater(Node3 top, boolean add);
    /**
     * By default there is no metadata updater and null is returned, so callers must accept null.
     */
    public Updater createMetadataUpdater(Node3 top, boolean add, MetadataEntry metadataEntry) {
        return null;
    }
    public abstract Updater createPageUpdater(PageCache pageUpdater);
}
