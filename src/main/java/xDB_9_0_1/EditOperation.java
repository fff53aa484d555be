package xDB_9_0_1;

/**
 * A persistent change to a document that can be applied to it and inverted. Operations are stored
 * in slots beside the document they belong to.
 */
public abstract class EditOperation extends PersistentNode {

    public EditOperation(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The location of a node within its document: its oid, which stays the same while the node
     * lives.
     */
    public static long at(StoredNode node) {
        return node.getOid();
    }

    /**
     * Applies this operation to the given document.
     */
    public abstract void apply(StoredDocument document);

    /**
     * The operation that undoes this one on the given document.
     */
    public abstract EditOperation inverse(StoredDocument document);

    /**
     * Moves the names the operation holds from the old name base to the document's current one.
     */
    public abstract void convertNameBase(NameBase oldNamebase);

    /**
     * Drops what the operation caches of the document.
     */
    public abstract void clearCache();

    /**
     * An estimate of the bytes applying the operation writes.
     */
    public abstract long getEstimatedSize();
}
