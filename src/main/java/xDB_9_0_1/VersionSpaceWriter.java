package xDB_9_0_1;

/**
 * The VersionSpaceWriter is used to create and discard VersionSpaces.
 * It contains the list of all VSs of a library.
 */
public final class VersionSpaceWriter extends LinkedObjectList {
    private final Library library;

    public VersionSpaceWriter(Library library) {
        this.library = library;
    }

    public void insertVersionSpace(VersionSpace vs) {
        VersionSpaceNode vsn = VersionSpaceNode.create(library, vs);
        // New version spaces are linked in at the front of the list.
        addFirst(vsn);
    }

    public void writeVersionSpace(VersionSpace vs) {
        // Only unlinks the node; unlike commitVersionSpace, the version space is not discarded.
        removeElement((PersistentNode) vs);
    }

    @Override
    public TreeElement<VersionSpace> head() {
        // The list head is stored in the library, not in this object.
        return library.getVersionSpaceHead();
    }

    @Override
    public void setHead(TreeElement p) {
        library.removeVersionSpaceNode((VersionSpaceNode) p);
    }

    /**
     * discard runs only when remove returns true, so it happens once for a space that is in the
     * list.
     */
    public void commitVersionSpace(VersionSpace vs) {
        // remove this VS from the list and discard it.
        if (removeElement((PersistentNode) vs))
            vs.discard();
    }

    @Override
    public void delete(PersistentNode p) {
        commitVersionSpace((VersionSpace) p);
    }
}
