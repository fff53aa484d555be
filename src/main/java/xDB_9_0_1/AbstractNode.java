package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexAdderIf;

import org.w3c.dom.DOMException;

/**
 * A node that owns a storage of its own: a library, a catalog, a document or a blob. It sits in
 * slot 0 of its owner page, carries the list of the indexes defined on it and is the context
 * that indexes, name bases and the index updaters address.
 */
public abstract class AbstractNode extends StoredNode {

    public AbstractNode(Page page, int slot) {
        super(page, slot);
    }

    /**
     * The node that owns the storage of the given page: the owner type at 33 of the owner page
     * tells a library (2), catalog (3), document (4), schema document (5) or blob (6). A slot
     * other than the owner's slot 0 names a node inside a storage, whose owner is returned.
     */
    public static AbstractNode getNodeAt(Page page, int slot) {
        if (slot != 0 || page.getPageId() != page.getOwnerId()) {
            // a node inside a storage: itself when it owns one, else the owner of its storage
            StoredNode node = StoredNode.load(page, slot);
            if (node instanceof AbstractNode) {
                return (AbstractNode) node;
            }
            return getNodeAt(page.getSession().getPage(page.getOwnerId()), 0);
        }
        Page owner = page;
        int ownertype = Page.readByte(owner.getData(), 33);
        switch (ownertype) {
            case 2:
                return (AbstractNode) Library.fromPage(owner, slot);
            case 3:
                return Catalog.fromPage(owner, slot);
            case 4:
                return StoredDocument.fromPage(owner, slot);
            case 5:
                return SchemaDocument.fromPage(owner, slot);
            case 6:
                return (AbstractNode) Blob.fromPage(owner, slot);
            default:
                throw new MinetraException(2, "Page " + owner.getPageId() + " holds no library node (owner type " + ownertype + ")");
        }
    }

    /**
     * Checks a qualified name of a new node: it must be an XML name and, when namespaces apply,
     * a QName (no empty prefix or local part, at most one colon).
     */
    public static void checkQualifiedName(String qualifiedName, boolean namespaces) {
        if (qualifiedName == null || !XmlNames.isValidName(qualifiedName, false)) {
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid name: " + qualifiedName);
        }
        if (namespaces && !XmlNames.isValidQName(qualifiedName, false)) {
            throw new DOMException(DOMException.NAMESPACE_ERR, "Invalid qualified name: " + qualifiedName);
        }
    }

    /* ---------- storage ---------- */

    /** The segment that holds this node's storage. */
    public Segment getDocumentRef() {
        return getSegmentNode();
    }

    /* ---------- indexes ---------- */

    /** The first element of the list of the indexes defined on this node, or null. */
    public abstract TreeElement<PersistentIndex> getIndexListHead();

    /** Stores the first element of the index list; null empties the list. */
    public abstract void setIndexListHead(IndexListElement head);

    public IndexList getIndexList() {
        return new IndexList(this);
    }

    /** An index list that adds its indexes in one batch. */
    public MinetraIndexAdderIf getIndexAdder() {
        return new IndexList(this, true);
    }

    /** The index list, or null when no index is defined on this node. */
    public IndexList getIndexListIfAny() {
        return (getIndexListHead() == null) ? null : new IndexList(this);
    }

    /* ---------- the library tree ---------- */

    /** The path of this node from the root library. */
    public abstract String getFullPath();

    /** The library that holds this node, or null for a root library or a free node. */
    public abstract Library getOwnerLibrary();

    /** The library above this one whose indexes also cover this node, or null. */
    public AbstractNode getParentLibrary() {
        return getOwnerLibrary();
    }

    /** Whether this node is locked together with its parent library. */
    public abstract boolean locksWithParent();
}
