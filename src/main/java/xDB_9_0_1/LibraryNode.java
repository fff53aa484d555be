package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraMetadataMapIf;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryFilterIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A child of a library: a library, a catalog, a document or a blob. It is the owner of its own
 * storage, and its fields lie at the start of slot 0 of its owner page:
 * <pre>
 *  0: byte  node kind, read as the slot type of a node: 9 for a document, 11 for a blob, 0 for a library
 *  1: int   options given at creation (see MinetraLibraryIf)
 *  5: long  string id of the name (0 for none)
 * 13: long  page id of the parent library (0 for none)
 * 21: long  page id of the previous sibling (0 for none)
 * 29: long  page id of the next sibling (0 for none)
 * 37: long  oid of the metadata table (0 for none)
 * 45: long  oid of the first element of the index list (0 for none)
 * 53: long  string id of the description (0 for none)
 * 61: long  oid of the version this node is (0 when not versioned)
 * </pre>
 * A subclass keeps its own fields after {@link #LENGTH}.
 */
public abstract class LibraryNode extends AbstractNode
        implements MinetraLibraryChildIf, MinetraXQueryFilterIf.Item, MinetraLocationIf, MinetraAuthorityIf {

    protected static final int KIND = 0;
    protected static final int OPTIONS = 1;
    protected static final int NAME = 5;
    protected static final int PARENT = 13;
    protected static final int PREVIOUS = 21;
    protected static final int NEXT = 29;
    protected static final int METADATA = 37;
    protected static final int INDEXES = 45;
    protected static final int DESCRIPTION = 53;
    protected static final int VERSION = 61;
    /** The length of the fields of a library node; a subclass's own fields start here. */
    protected static final int LENGTH = 69;

    /** Whether this object has released its hold on the library (see releaseLibrary). */
    private boolean released;

    public LibraryNode(Page page, int slot) {
        super(page, slot);
    }

    /** The library node whose owner page is the given page. */
    public static StoredNode loadLibrary(Page page, int slot) {
        return getNodeAt(page, slot);
    }

    /* ---------- slot fields ---------- */

    protected final int fieldStart() {
        byte[] data = getPageData();
        return Page.readShort(data, slotOffset(data, getSlot()));
    }

    protected final long readLongField(int field) {
        return Page.readLong(getPageData(), fieldStart() + field);
    }

    protected final void writeLongField(int field, long value) {
        int start = fieldStart();
        Page.writeLong(getWritableData(), start + field, value);
    }

    protected final int readIntField(int field) {
        return Page.readInt(getPageData(), fieldStart() + field);
    }

    protected final void writeIntField(int field, int value) {
        int start = fieldStart();
        Page.writeInt(getWritableData(), start + field, value);
    }

    /** Writes the fields of a new library node; the slot must be LENGTH bytes or more. */
    protected final void initLibraryFields(int kind, int options) {
        int start = fieldStart();
        byte[] data = getWritableData();
        java.util.Arrays.fill(data, start, start + LENGTH, (byte) 0);
        Page.writeByte(data, start + KIND, kind);
        Page.writeInt(data, start + OPTIONS, options);
    }

    /** The owner of the page with the given id, or null for 0. */
    protected final LibraryNode nodeAtPage(long pageId) {
        if (pageId == 0L) {
            return null;
        }
        return (LibraryNode) getNodeAt(getPageSession().getPage(pageId), 0);
    }

    private static long pageIdOf(PersistentNode node) {
        return (node == null) ? 0L : node.getPageId();
    }

    /* ---------- identity ---------- */

    public long getId() {
        return getPageId();
    }

    public long getLibraryNodeId() {
        return getPageId();
    }

    public int getOptions() {
        return readIntField(OPTIONS);
    }

    public String getName() {
        long id = readLongField(NAME);
        return (id == 0L) ? null : readString(getPageSession(), id);
    }

    /**
     * Renames this node. A name must not be empty nor hold a slash, and must be free among the
     * siblings; the name indexes of the libraries above see the change.
     */
    public void setName(String newName) {
        checkWritable();
        if (newName != null && (newName.length() == 0 || newName.indexOf('/') >= 0)) {
            throw new MinetraException(MinetraException.ILLEGAL_NAME, newName);
        }
        String old = getName();
        if (newName == null ? old == null : newName.equals(old)) {
            return;
        }
        Library parent = getParentNode();
        if (parent != null && newName != null && parent.nameExists(newName)) {
            throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, newName);
        }
        if (parent != null) {
            IndexUpdater.applyIndexes(parent, this, false);
        }
        long id = readLongField(NAME);
        if (id != 0L) {
            freeStringChain(getPageSession(), getPageId(), id);
        }
        writeLongField(NAME, (newName == null) ? 0L : storeString(getPageSession(), getPageId(), newName));
        touchModified(getWritableData());
        if (parent != null) {
            IndexUpdater.applyIndexes(parent, this, true);
        }
    }

    public String getDescription() {
        long id = readLongField(DESCRIPTION);
        return (id == 0L) ? null : readString(getPageSession(), id);
    }

    public void setDescription(String newDescription) {
        checkWritable();
        long id = readLongField(DESCRIPTION);
        if (id != 0L) {
            freeStringChain(getPageSession(), getPageId(), id);
        }
        writeLongField(DESCRIPTION, (newDescription == null) ? 0L : storeString(getPageSession(), getPageId(), newDescription));
    }

    public String getNodeName() {
        return getName();
    }

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String value) {
    }

    public String getUri() {
        return getFullPath();
    }

    /** The path from the root library: "/" for the root (a library without parent), "/a/b" below it. */
    public String getFullPath() {
        Library parent = getParentNode();
        String name = getName();
        if (parent == null) {
            return (name == null || this instanceof Library) ? "/" : name;
        }
        String path = parent.getFullPath();
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    public short getLocationType() {
        return MinetraLocationIf.POINT;
    }

    /* ---------- authority ---------- */

    public MinetraAuthorityIf getAuthority() {
        return this;
    }

    /* ---------- the library tree ---------- */

    public Library getParentNode() {
        return (Library) nodeAtPage(readLongField(PARENT));
    }

    public Library getOwnerLibrary() {
        return getParentNode();
    }

    /** A library or blob lies in no document; a document is its own (see StoredDocument). */
    @Override
    public StoredDocument getDocument() {
        return null;
    }

    public LibraryNode getParentLibraryNode() {
        return getParentNode();
    }

    public Library parentLibrary() {
        return getParentNode();
    }

    public LibraryNode getPreviousSibling() {
        return nodeAtPage(readLongField(PREVIOUS));
    }

    public LibraryNode getNextSibling() {
        return nodeAtPage(readLongField(NEXT));
    }

    /** The next sibling; the name the library walkers use. */
    public LibraryNode nextLibraryChild() {
        return getNextSibling();
    }

    /** Links this node under the given library; the library keeps its child list. */
    public void setParentLibrary(LibraryNode parent) {
        writeLongField(PARENT, pageIdOf(parent));
    }

    public void setPreviousLibrarySibling(LibraryNode previous) {
        writeLongField(PREVIOUS, pageIdOf(previous));
    }

    public void setNextLibrarySibling(LibraryNode next) {
        writeLongField(NEXT, pageIdOf(next));
    }

    /**
     * The next library node in document order below root: the first child of a library, else the
     * next sibling of this node or of the nearest ancestor below root that has one; null past the
     * end of root's subtree.
     */
    public LibraryNode getNextInTree(LibraryNode root) {
        if (this instanceof Library) {
            Object first = ((Library) this).getFirstChild();
            if (first instanceof LibraryNode) {
                return (LibraryNode) first;
            }
        }
        for (LibraryNode node = this; node != null && !node.equals(root); node = node.getParentNode()) {
            LibraryNode next = node.getNextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    public boolean locksWithParent() {
        return (getOptions() & 1) != 0;
    }

    /**
     * Stops locking with the parent. A node created to lock with its parent keeps doing so until
     * this is called; disableConstraints is accepted for the interface's sake.
     */
    public void unlockFromParent(boolean disableConstraints) {
        checkWritable();
        writeIntField(OPTIONS, getOptions() & ~1);
    }

    /**
     * Frees the storage of this child, which was taken out of its library and added to none
     * again in the transaction; it may not be used after.
     */
    public void releaseLibrary() {
        released = true;
        Library.destroy(this);
    }

    public boolean isReleased() {
        return released;
    }

    public void lock(int lockMode) {
        setLockMode(lockMode);
    }

    public long getLockingContextId() {
        LibraryNode node = this;
        while (node.locksWithParent() && node.getParentNode() != null) {
            node = node.getParentNode();
        }
        return node.getPageId();
    }

    /** Null when no library child is at the path. */
    public MinetraLibraryChildIf getByPath(String path) {
        try {
            return LibraryPaths.resolvePath(this, path);
        } catch (MinetraException e) {
            if (e.getErrorCode() == MinetraException.INVALID_PATH)
                return null;
            throw e;
        }
    }

    public IterableIterator<? extends MinetraLocationIf> executeFullPathXPointerQuery(String query) {
        return LibraryPaths.resolveXPointer(this, query);
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query, StoredDocument document) {
        return super.executeXQuery(query, document);
    }

    /** The length of this node's slot: its fields and those of its kind. */
    public int getSlotSize() {
        byte[] data = getPageData();
        int offset = slotOffset(data, getSlot());
        return Page.readShort(data, offset - 2) - Page.readShort(data, offset);
    }

    /** The pages this node's storage takes. */
    public long getStoragePages() {
        java.util.Set<Long> seen = new java.util.HashSet<Long>();
        collectUsedPages(seen);
        return seen.size();
    }

    public void serialize(OutputStream out) throws IOException {
        Serializer serializer = new Serializer(out);
        serializer.writeObject(this);
        serializer.flush();
    }

    /**
     * Pushes what a library child writes after its own fields: its metadata table, then the
     * version space of its version, each as a referenced object (or the null marker).
     */
    protected final ChainedStage serializeReferences(ChainedStage stack) {
        Version version = getMinetraVersion();
        stack = new RefSerializeContinuation(version == null ? null : version.getVersionSpace(), stack);
        return new RefSerializeContinuation(getMetadataTable(), stack);
    }

    /**
     * Reads back what serializeReferences wrote, into the storage of this node, whose reading
     * (Deserializer.registerObject) ends once they are read.
     */
    protected final DeserializeStack deserializeReferences(DeserializeStack stack) {
        return new ReferencesContinuation(this, null, 0, stack);
    }

    /**
     * Reads the references of a library child: stage 0 reads the metadata table, stage 1 records
     * it and reads the version space, stage 2 takes the node's version from that space and ends
     * the node's reading. Each stage gets the object the stage before read (null for none).
     */
    private static final class ReferencesContinuation extends DeserializeStack {
        private final LibraryNode node;
        private final PersistentNode read;
        private final int stage;

        ReferencesContinuation(LibraryNode node, PersistentNode read, int stage, DeserializeStack next) {
            super(next);
            this.node = node;
            this.read = read;
            this.stage = stage;
        }

        @Override
        public DeserializeStack resume(Deserializer der, DeserializeStack stack) throws IOException {
            if (stage == 1 && read != null) {
                node.setMetadataTable((HashIndex) read);
            }
            if (stage == 2) {
                if (read != null) {
                    for (Version v : ((VersionSpace) read).getVersions()) {
                        LibraryNode child = v.getAsLibraryChild();
                        if (child != null && child.getPageId() == node.getPageId()) {
                            node.setMinetraVersion(v);
                            break;
                        }
                    }
                }
                der.endObject();
                return stack;
            }
            if (der.readByte() == -128) {
                return new ReferencesContinuation(node, null, stage + 1, stack);
            }
            PersistentNode object = (stage == 0) ? new HashIndex(null, 0) : new VersionSpace(null, 0);
            return new RefDeserializeContinuation(object, new ReferencesContinuation(node, object, stage + 1, stack));
        }
    }

    /* ---------- query filter item ---------- */

    public MinetraXQueryValueIf getFilterValue() {
        return this;
    }

    public MinetraLibraryChildIf getLibraryChild() {
        return this;
    }

    /* ---------- indexes ---------- */

    public TreeElement<PersistentIndex> getIndexListHead() {
        long oid = readLongField(INDEXES);
        if (oid == 0L) {
            return null;
        }
        return new IndexListElement(pageOf(getPageSession(), oid), toSlot(oid));
    }

    public void setIndexListHead(IndexListElement head) {
        writeLongField(INDEXES, (head == null) ? 0L : head.getOid());
    }

    /* ---------- metadata ---------- */

    /** The metadata table, or null while this node has no metadata. */
    public HashIndex getMetadataTable() {
        long oid = readLongField(METADATA);
        if (oid == 0L) {
            return null;
        }
        return new HashIndex(pageOf(getPageSession(), oid), toSlot(oid));
    }

    public void setMetadataTable(HashIndex table) {
        writeLongField(METADATA, (table == null) ? 0L : table.getOid());
    }

    public MinetraMetadataMapIf getMetadata() {
        return new MetadataMap(this, false);
    }

    public MinetraMetadataMapIf getMetadata(boolean recurse) {
        return new MetadataMap(this, recurse);
    }

    /** A metadata key must be a non-empty string. */
    public void checkKey(String key) {
        if (key == null || key.length() == 0) {
            throw new MinetraException(MinetraException.INVALID_PARAMETER, String.valueOf(key));
        }
        checkWritable();
    }

    /** Versioned metadata may only change while this node is the latest version. */
    public void checkVersionedUpdate() {
        Version version = getMinetraVersion();
        if (version != null && version.getNextVersion() != null) {
            throw new MinetraException(MinetraException.VERSION_ACCESS_DENIED, getFullPath());
        }
    }

    /** A change of unversioned metadata marks this node as modified. */
    public void logChange(String key, String value, boolean add) {
        touchModified(getWritableData());
    }

    /** Brings the indexes that cover this node up to date with an added or removed entry. */
    public void logEntry(MetadataEntry entry, boolean add) {
        IndexUpdater.applyEntryIndexes(this, entry, add);
    }

    /* ---------- versions ---------- */

    public Version getMinetraVersion() {
        long oid = readLongField(VERSION);
        if (oid == 0L) {
            return null;
        }
        return new Version(pageOf(getPageSession(), oid), toSlot(oid));
    }

    public void setMinetraVersion(Version version) {
        writeLongField(VERSION, (version == null) ? 0L : version.getOid());
    }

    /** Makes this node the first version of a new version space, unless it is versioned. */
    public MinetraVersionIf makeVersionable() {
        Version version = getMinetraVersion();
        if (version != null) {
            return version;
        }
        checkWritable();
        VersionSpace space = VersionSpace.create(this);
        version = space.createVersion(this, null);
        setMinetraVersion(version);
        Library parent = getParentNode();
        if (parent != null) {
            parent.importVersionSpace(space);
        }
        return version;
    }

    /* ---------- traversal ---------- */

    public org.w3c.dom.traversal.TreeWalker createTreeWalker(org.w3c.dom.Node root, int whatToShow, org.w3c.dom.traversal.NodeFilter filter, boolean expand) {
        return new TraversalFactory().createTreeWalker(root, whatToShow, filter, expand);
    }

    public org.w3c.dom.traversal.NodeIterator createNodeIterator(org.w3c.dom.Node root, int whatToShow, org.w3c.dom.traversal.NodeFilter filter, boolean expand) {
        return new TraversalFactory().createNodeIterator(root, whatToShow, filter, expand);
    }

    /** The metadata table and the version record of this node are reached from it. */
    @Override
    public void collectReachable(java.util.Set<Long> seen, java.util.Collection<PersistentNode> todo) {
        collectObject(seen, todo, getMetadataTable());
        collectObject(seen, todo, getMinetraVersion());
        collectObject(seen, todo, (PersistentNode) getIndexListHead());
    }

    /* ---------- read-only ---------- */

    public boolean getReadOnly() {
        return false;
    }

    public void setReadOnly(boolean readOnly) {
    }

    @Override
    public void checkWritable() {
        super.checkWritable();
        if (!isWritable()) {
            throw new MinetraException(MinetraException.ACCESS_DENIED, getFullPath());
        }
    }
}
