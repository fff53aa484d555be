package xDB_9_0_1;

/**
 * Base of the indexes over the library children of a library, such as the library name index:
 * each library child is indexed under a key derived from the child itself.
 */
public abstract class IndexBase extends AbstractIndex
{
    public IndexBase(final Page page, final int slot)
    {
        super(page, slot);
    }

    /**
     * The indexed values are the node ids of library children.
     */
    @Override
    public StoredNode loadNode(final long value, final int lockMode)
    {
        return StoredNode.load(getPageSession(), value, lockMode);
    }

    /**
     * The key under which the library child is indexed; null leaves it out of the index.
     */
    public abstract String nodeKey(LibraryNode node);
}
