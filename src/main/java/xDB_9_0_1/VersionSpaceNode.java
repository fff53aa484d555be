package xDB_9_0_1;

/**
 * A persistent node that holds a version space.
 */
public final class VersionSpaceNode extends TreeElement<VersionSpace>
{
	public VersionSpaceNode(Page page, int slot)
	{
		super(page, slot);
	}

    /** Creates a persistent node in the given library for the given version space. */
    public static VersionSpaceNode create(Library2 library, VersionSpace versionSpace) {
    	// The node is allocated in the library's storage first, then the version space is stored
    	// as its content.
    	VersionSpaceNode node = allocate(library);
        node.setContent(versionSpace);
    	return node;
    }

	@Override
	public TreeElement<VersionSpace> getNext()
	{
		return getSibling();
	}

	@Override
	public void setNext(TreeElement<VersionSpace> node)
	{
		// The sibling must be a VersionSpaceNode, otherwise the cast throws.
		setSibling((VersionSpaceNode) node);
	}

	@Override
	public VersionSpace getValue()
	{
		return getContent();
	}
}
