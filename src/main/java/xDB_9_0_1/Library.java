package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraDeserializeOptionsIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraDocumentTypeIf;
import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.w3c.dom.traversal.TreeWalker;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A persistent library: the owner page (owner type 2) of a container of documents, blobs and
 * other libraries. Its children form a doubly linked list through their sibling fields (see
 * {@link LibraryNode}); the library keeps the ends of that list and its length. After the fields
 * of a library node, slot 0 holds
 * <pre>
 *  0: long  page id of the first child (0 for none)
 *  8: long  page id of the last child (0 for none)
 * 16: int   number of children
 * 20: long  page id of the local catalog (0 for none)
 * 28: long  oid of the first element of the list of version spaces (0 for none)
 * 36: long  string id of the segment id for new children (0 for none)
 * 44: byte  flags: 1 not searchable, 2 read-only
 * 45: long  page id of the database (0 when unknown)
 * </pre>
 * (offsets counted from {@link LibraryNode#LENGTH}). A library is also the DOM implementation
 * through which the documents stored in it are created and parsed; documents and libraries so
 * created belong to no library until they are added.
 */
public class Library extends LibraryNode implements MinetraLibraryIf, MinetraDomImplementation {

    /** Owner type of the owner page of a library. */
    static final int OWNER_TYPE = 2;

    /** The node type by which queries tell a library. */
    public static final short LIBRARY_NODE = 201;

    private static final int FIRST_CHILD = LENGTH;
    private static final int LAST_CHILD = LENGTH + 8;
    private static final int CHILD_COUNT = LENGTH + 16;
    private static final int CATALOG = LENGTH + 20;
    private static final int VERSION_SPACES = LENGTH + 28;
    private static final int CHILD_SEGMENT = LENGTH + 36;
    private static final int FLAGS = LENGTH + 44;
    private static final int DATABASE = LENGTH + 45;
    private static final int LIBRARY_LENGTH = LENGTH + 53;

    private static final int FLAG_NON_SEARCHABLE = 1;
    private static final int FLAG_READ_ONLY = 2;

    /** How long a waiting take sleeps between two looks at the library. */
    private static final long TAKE_POLL_MILLIS = 50L;

    private static final String XML_SCHEMA_TYPE = "http://www.w3.org/2001/XMLSchema";
    private static final String DTD_TYPE = "http://www.w3.org/TR/REC-xml";


    public Library(Page page, int slot) {
        super(page, slot);
    }


    public static Library fromPage(Page page, int slot) {
        return new Library(page, slot);
    }


    /** The library (or catalog) whose owner page is the given page. */
    public static Library forPage(Page page, int slot) {
        if (Page.readByte(page.getData(), 33) == Catalog.OWNER_TYPE) {
            return Catalog.fromPage(page, slot);
        }
        return new Library(page, slot);
    }


    /**
     * Creates a new empty library in the given segment. The owner is the library the new one
     * belongs to without being one of its children (the library a catalog serves), null for a
     * root library or one that is added to a library later. A nonzero created time is kept as
     * the creation time of the library (a restored library keeps its own).
     */
    public static Library create(Segment segment, Database database, Library owner, long created, int options) {
        AbstractSession session = segment.getSession();
        Page page = session.newSegmentPage(segment, 3);
        byte[] data = createOwnerPage(page, LIBRARY_LENGTH, OWNER_TYPE);
        if (created != 0L) {
            Page.writeLong(data, 44, created);
        }
        Library lib = new Library(page, 0);
        lib.initLibraryFields(0, options);
        int start = lib.fieldStart();
        java.util.Arrays.fill(lib.getWritableData(), start + LENGTH, start + LIBRARY_LENGTH, (byte) 0);
        if (owner != null) {
            lib.setParentLibrary(owner);
        }
        if (database != null) {
            lib.writeLongField(DATABASE, database.getPageId());
        }
        return lib;
    }


    /**
     * Checks the arguments of a new parser: only synchronous parsers are made, for no schema
     * language or for XML Schema or DTDs.
     */
    public static void checkParserArguments(short mode, String schemaType) {
        if (mode != DOMImplementationLS.MODE_SYNCHRONOUS) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only synchronous parsers are supported");
        }
        if (schemaType != null && !XML_SCHEMA_TYPE.equals(schemaType) && !DTD_TYPE.equals(schemaType)) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Unsupported schema type: " + schemaType);
        }
    }


    /**
     * Whether the DOM implementation supports a feature in a version (any version when the
     * version is null or empty). A feature may be asked for with a leading '+'. When the
     * implementation object itself is asked for (getFeature), only the features that it serves
     * count: Core, XML and Load and Save; hasFeature also admits Traversal.
     */
    public static boolean hasFeature(String feature, String version, boolean asObject) {
        if (feature == null) {
            return false;
        }
        String name = feature.startsWith("+") ? feature.substring(1) : feature;
        boolean anyVersion = version == null || version.length() == 0;
        if ("Core".equalsIgnoreCase(name) || "XML".equalsIgnoreCase(name)) {
            return anyVersion || "1.0".equals(version) || "2.0".equals(version) || "3.0".equals(version);
        }
        if ("LS".equalsIgnoreCase(name)) {
            return anyVersion || "3.0".equals(version);
        }
        if (!asObject && "Traversal".equalsIgnoreCase(name)) {
            return anyVersion || "2.0".equals(version);
        }
        return false;
    }


    /* ---------- identity ---------- */

    public short getNodeType() {
        return LIBRARY_NODE;
    }

    /** The page that holds this library, by which it is found again. */
    public long getPageNumber() {
        return getPageId();
    }

    /** The oid of this library, by which a backup names it. */
    public long getPosition() {
        return getOid();
    }

    /** The object that owns the storage of this library: the library itself. */
    public PersistentNode getSystemOwner() {
        return this;
    }

    public Database getDatabase() {
        long id = readLongField(DATABASE);
        if (id == 0L) {
            return getSegmentNode().getDatabase();
        }
        return Database.fromPage(getPageSession().getPage(id), 0);
    }

    @Override
    public Library getParent() {
        return getParentNode();
    }

    @Override
    public boolean getReadOnly() {
        return (getFlags() & FLAG_READ_ONLY) != 0;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setFlag(FLAG_READ_ONLY, readOnly);
    }

    public void setState(LibraryState state) {
        setReadOnly(state == LibraryState.READ_ONLY);
    }

    public LibraryState getState() {
        return getReadOnly() ? LibraryState.READ_ONLY : LibraryState.READ_WRITE;
    }

    /** Whether queries that search the libraries skip this one. */
    public boolean getNonSearchable() {
        return (getFlags() & FLAG_NON_SEARCHABLE) != 0;
    }

    public void setNonSearchable(boolean state) {
        checkWritable();
        setFlag(FLAG_NON_SEARCHABLE, state);
    }

    private int getFlags() {
        return Page.readByte(getPageData(), fieldStart() + FLAGS);
    }

    private void setFlag(int flag, boolean on) {
        int flags = getFlags();
        flags = on ? (flags | flag) : (flags & ~flag);
        int start = fieldStart();
        Page.writeByte(getWritableData(), start + FLAGS, flags);
    }

    public boolean isDetachable() {
        return (getOptions() & DETACHABLE_LIBRARY) != 0;
    }

    public String getChildSegmentId() {
        long id = readLongField(CHILD_SEGMENT);
        return (id == 0L) ? null : readString(getPageSession(), id);
    }

    public void setChildSegmentId(String segmentId) {
        checkWritable();
        if (segmentId != null) {
            Library ancestor = getParentNode();
            while (ancestor != null && !ancestor.isDetachable()) {
                ancestor = ancestor.getParentNode();
            }
            boolean onDetachableSegment = getSegmentNode().getUsage() == MinetraSegmentIf.SegmentUsage.DETACHABLE;
            getDatabase().getSegment(segmentId).validateDetachState(isDetachable(), onDetachableSegment,
                    isDetachable() && getAllSegmentIds().contains(segmentId), ancestor != null,
                    onDetachableSegment && ancestor != null && ancestor.getAllSegmentIds().contains(segmentId));
        }
        long id = readLongField(CHILD_SEGMENT);
        if (id != 0L) {
            freeStringChain(getPageSession(), getPageId(), id);
        }
        writeLongField(CHILD_SEGMENT, (segmentId == null) ? 0L : storeString(getPageSession(), getPageId(), segmentId));
    }

    /** The segment in which the children created here are stored. */
    private Segment childSegment() {
        String id = getChildSegmentId();
        if (id != null) {
            return getDatabase().getSegment(id);
        }
        return getSegmentNode();
    }

    /* ---------- children ---------- */

    public int getNumChildren() {
        return readIntField(CHILD_COUNT);
    }

    @Override
    public boolean hasChildNodes() {
        return readLongField(FIRST_CHILD) != 0L;
    }

    @Override
    public LibraryNode getFirstChild() {
        return nodeAtPage(readLongField(FIRST_CHILD));
    }

    @Override
    public LibraryNode getLastChild() {
        return nodeAtPage(readLongField(LAST_CHILD));
    }

    /** The children, in their order; the list is taken when the call is made. */
    public IterableIterator<LibraryNode> childIterator() {
        List<LibraryNode> children = new ArrayList<LibraryNode>();
        for (LibraryNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            children.add(c);
        }
        return StoredNode.iterate(children);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public IterableIterator getChildren() {
        return childIterator();
    }

    /** The child with the given name, or null. */
    public LibraryNode get(String name) {
        if (name == null) {
            return null;
        }
        for (LibraryNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    public LibraryNode get(String name, int options) {
        return get(name);
    }

    /** The child with the given id, or null when no child of this library has it. */
    public LibraryNode get(long id) {
        if (id <= 0L) {
            return null;
        }
        for (LibraryNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getId() == id) {
                return c;
            }
        }
        return null;
    }

    public LibraryNode get(long id, int options) {
        return get(id);
    }

    public boolean nameExists(String name) {
        return get(name) != null;
    }

    /**
     * The order of two children of this library: negative when first comes before second, 0 for
     * the same child, positive otherwise.
     */
    public int compareChildren(LibraryNode first, LibraryNode second) {
        if (first.getPageId() == second.getPageId()) {
            return 0;
        }
        for (LibraryNode c = first.getNextSibling(); c != null; c = c.getNextSibling()) {
            if (c.getPageId() == second.getPageId()) {
                return -1;
            }
        }
        return 1;
    }

    /** Adds a library child at the end of the children. */
    public void addChild(MinetraLibraryChildIf child) {
        appendChildNode((LibraryNode) child);
    }

    public void addLibrary(LibraryNode library) {
        appendChildNode(library);
    }

    /**
     * Links a child that belongs to no library as the last child of this library. Its name must
     * be free here; the indexes of this library and of those above take it in, and the version
     * space of a versioned child is listed here.
     */
    public void appendChildNode(LibraryNode child) {
        insertChild(child, null);
    }

    /** Links child before ref, or last when ref is null. */
    private void insertChild(LibraryNode child, LibraryNode ref) {
        checkWritable();
        if (child.getParentNode() != null) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The node " + child.getName() + " is in a library already");
        }
        if (child instanceof Library && isSameOrBelow((Library) child)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A library cannot be added to itself or below itself");
        }
        String name = child.getName();
        if (name != null && nameExists(name)) {
            throw new MinetraException(105, name);
        }
        LibraryNode prev = (ref == null) ? getLastChild() : ref.getPreviousSibling();
        SessionNodeRegistry.removeNode(child, 2);
        child.setParentLibrary(this);
        child.setPreviousLibrarySibling(prev);
        child.setNextLibrarySibling(ref);
        if (prev == null) {
            writeLongField(FIRST_CHILD, child.getPageId());
        } else {
            prev.setNextLibrarySibling(child);
        }
        if (ref == null) {
            writeLongField(LAST_CHILD, child.getPageId());
        } else {
            ref.setPreviousLibrarySibling(child);
        }
        writeIntField(CHILD_COUNT, getNumChildren() + 1);
        touchModified(getWritableData());
        IndexUpdater.applyIndexes(this, child, true);
        Version version = child.getMinetraVersion();
        if (version != null) {
            importVersionSpace(version.getVersionSpace());
        }
    }

    private boolean isSameOrBelow(Library other) {
        for (Library lib = this; lib != null; lib = lib.getParentNode()) {
            if (lib.getPageId() == other.getPageId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The DOM calls on a library work on its child list: documents, blobs and libraries are
     * linked as library children (appendChild comes here with a null refChild).
     */
    @Override
    public MinetraNodeIf insertBefore(Node newChild, Node refChild) throws DOMException {
        if (!(newChild instanceof LibraryNode)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "Only library children can be added to a library");
        }
        insertChild((LibraryNode) newChild, refChild == null ? null : checkChild(refChild));
        return (LibraryNode) newChild;
    }

    /**
     * Unlinks the child, as detachChild; the removed node can be added to a library again in
     * this transaction, else it is freed when the transaction commits.
     */
    @Override
    public MinetraNodeIf removeChild(Node oldChild) throws DOMException {
        LibraryNode child = checkChild(oldChild);
        detachChild(child);
        return child;
    }

    /**
     * Puts newChild in the place of oldChild, which is unlinked first, so that newChild may take
     * its name; oldChild is returned.
     */
    @Override
    public MinetraNodeIf replaceChild(Node newChild, Node oldChild) throws DOMException {
        LibraryNode old = checkChild(oldChild);
        LibraryNode next = old.getNextSibling();
        detachChild(old);
        insertBefore(newChild, next);
        return old;
    }

    /**
     * Unlinks a child from this library, and the version space of a versioned child from its
     * list; its storage stays until the transaction commits, so it may be added elsewhere before.
     * A child that is in no library by then is freed (see SessionNodeRegistry).
     */
    public void detachChild(Node node) {
        LibraryNode child = checkChild(node);
        checkWritable();
        IndexUpdater.applyIndexes(this, child, false);
        Version version = child.getMinetraVersion();
        if (version != null) {
            new VersionSpaceWriter(this).writeVersionSpace(version.getVersionSpace());
        }
        LibraryNode prev = child.getPreviousSibling();
        LibraryNode next = child.getNextSibling();
        if (prev == null) {
            writeLongField(FIRST_CHILD, (next == null) ? 0L : next.getPageId());
        } else {
            prev.setNextLibrarySibling(next);
        }
        if (next == null) {
            writeLongField(LAST_CHILD, (prev == null) ? 0L : prev.getPageId());
        } else {
            next.setPreviousLibrarySibling(prev);
        }
        child.setParentLibrary(null);
        child.setPreviousLibrarySibling(null);
        child.setNextLibrarySibling(null);
        writeIntField(CHILD_COUNT, getNumChildren() - 1);
        touchModified(getWritableData());
        SessionNodeRegistry.addNode(child, 2);
    }

    private LibraryNode checkChild(Node node) {
        if (!(node instanceof LibraryNode)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not a child of this library");
        }
        LibraryNode child = (LibraryNode) node;
        Library parent = child.getParentNode();
        if (parent == null || parent.getPageId() != getPageId()) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not a child of this library: " + child.getName());
        }
        return child;
    }

    /** Removes a child from this library and frees its storage, with all it contains. */
    public void removeNode(Node node) {
        LibraryNode child = checkChild(node);
        detachChild(child);
        destroy(child);
    }

    /** Frees the storage of a library child that belongs to no library. */
    static void destroy(LibraryNode node) {
        SessionNodeRegistry.removeNode(node, 2);
        if (node instanceof Library) {
            Library lib = (Library) node;
            for (LibraryNode c = lib.getFirstChild(); c != null; c = lib.getFirstChild()) {
                lib.detachChild(c);
                destroy(c);
            }
            if (lib.hasLocalCatalog()) {
                lib.removeLocalCatalog();
            }
        }
        node.freeAllPages();
    }

    /** Puts newChild in the place of oldChild, whose storage is freed. */
    public void replaceChildNode(Node newChild, Node oldChild) {
        LibraryNode old = checkChild(oldChild);
        LibraryNode child = (LibraryNode) newChild;
        LibraryNode next = old.getNextSibling();
        detachChild(old);
        insertChild(child, next);
        destroy(old);
    }

    /**
     * Takes the first child out of this library and returns it. With a negative wait null is
     * returned at once when there is none; with 0 the call waits until a child is added; with a
     * positive wait at most that many milliseconds.
     */
    public MinetraLibraryChildIf takeChild(long millis) {
        long deadline = (millis > 0L) ? System.currentTimeMillis() + millis : 0L;
        for (;;) {
            LibraryNode first = getFirstChild();
            if (first != null) {
                detachChild(first);
                return first;
            }
            if (millis < 0L) {
                return null;
            }
            long pause = TAKE_POLL_MILLIS;
            if (millis > 0L) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) {
                    return null;
                }
                pause = Math.min(pause, left);
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public BlockingQueue<MinetraLibraryChildIf> asBlockingQueue() {
        return new LibraryChildQueue(this);
    }

    /**
     * Takes a preexisting document or library out of the library it is in, so that it can be
     * added to this library.
     */
    public MinetraLibraryChildIf adoptNode(Node n) {
        if (!(n instanceof LibraryNode)) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only library children can be adopted by a library");
        }
        if (n instanceof Catalog) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A catalog belongs to its library");
        }
        LibraryNode child = (LibraryNode) n;
        Library parent = child.getParentNode();
        if (parent != null) {
            parent.detachChild(child);
        }
        return child;
    }

    /**
     * A copy of the given document stored in this library's segment, in no library yet. Only
     * documents can be imported into a library.
     */
    public MinetraNodeIf importNode(Node node, boolean deep) {
        if (node.getNodeType() != Node.DOCUMENT_NODE) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only documents can be imported into a library");
        }
        StoredDocument copy = createDocument();
        Document source = (Document) node;
        if (deep) {
            for (Node c = source.getFirstChild(); c != null; c = c.getNextSibling()) {
                copy.appendChild(copy.importNode(c, true));
            }
        }
        return copy;
    }

    /* ---------- creating children ---------- */

    public Library createLibrary() {
        return createLibrary(0);
    }

    public Library createLibrary(int options) {
        checkWritable();
        return create(childSegment(), getDatabase(), null, 0L, options);
    }

    /**
     * A new library with the lock attribute given as "name=value" set in its metadata.
     */
    public Library createLibrary(int options, String encodedLockAttribute) {
        Library lib = createLibrary(options);
        if (encodedLockAttribute != null) {
            int eq = encodedLockAttribute.indexOf('=');
            if (eq <= 0) {
                throw new MinetraException(107, encodedLockAttribute);
            }
            lib.getMetadata().put(encodedLockAttribute.substring(0, eq), encodedLockAttribute.substring(eq + 1));
        }
        return lib;
    }

    /** A new empty document stored in this library's segment, in no library yet. */
    public StoredDocument createDocument() {
        checkWritable();
        StoredDocument doc = StoredDocument.create(childSegment(), null, 0L, 0);
        doc.initialize();
        return doc;
    }

    public StoredDocument createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        StoredDocument doc = createDocument();
        if (doctype != null) {
            doc.setDoctype(doctype);
        }
        if (qualifiedName != null) {
            doc.setDocumentElement(doc.createElementNS(namespaceURI, qualifiedName));
        }
        return doc;
    }

    public MinetraDocumentIf createDocumentPSVI(String namespaceURI, String qualifiedName, DocumentType doctype) {
        return createDocument(namespaceURI, qualifiedName, doctype);
    }

    public MinetraDocumentTypeIf createDocumentType(String qualifiedName, String publicId, String systemId) {
        AbstractNode.checkQualifiedName(qualifiedName, true);
        return DocumentTypeNode.create(qualifiedName, publicId, systemId);
    }

    /** A new empty blob stored in this library's segment, in no library yet. */
    public Blob createBlob() {
        checkWritable();
        Blob blob = Blob.create(childSegment(), null, 0L, 0);
        blob.initialize();
        return blob;
    }

    /* ---------- DOM implementation ---------- */

    public boolean hasFeature(String feature, String version) {
        return hasFeature(feature, version, false);
    }

    @Override
    public Object getFeature(String feature, String version) {
        return hasFeature(feature, version, true) ? this : null;
    }

    public DomLSParser createLSParser(short mode, String schemaType) {
        checkParserArguments(mode, schemaType);
        return new DomLSParser(this, schemaType);
    }

    public MinetraLSParserIf createLSParser() {
        return new DomLSParser(this, null);
    }

    public LSSerializer createLSSerializer() {
        return new LSSerializerImpl();
    }

    public LSInput createLSInput() {
        return new DomLsInput();
    }

    public LSOutput createLSOutput() {
        return new LSOutputImpl();
    }

    public MinetraDocumentIf parseDocument(URL url) throws SAXException {
        return parseDocument(url, PARSER_NAMESPACES_ENABLED);
    }

    public MinetraDocumentIf parseDocument(URL url, int options) throws SAXException {
        return parseDocument(new InputSource(url.toExternalForm()), options);
    }

    public MinetraDocumentIf parseDocument(InputSource src) throws SAXException {
        return parseDocument(src, PARSER_NAMESPACES_ENABLED);
    }

    /**
     * Parses a document into a new document of this library's segment, in no library yet. The
     * option bits are those of MinetraLibraryIf.
     */
    public MinetraDocumentIf parseDocument(InputSource src, int options) throws SAXException {
        DomLSParser parser = new DomLSParser(this, null);
        DOMConfiguration config = parser.getDomConfig();
        setParameter(config, "validate", (options & PARSER_NO_VALIDATION) == 0);
        setParameter(config, "namespaces", (options & PARSER_NAMESPACES_ENABLED) != 0);
        setParameter(config, "element-content-whitespace", (options & PARSER_KEEP_WHITESPACES) != 0);
        setParameter(config, "entities", (options & PARSER_OMIT_ENTITY_REFERENCES) == 0);
        LSInput input = createLSInput();
        input.setByteStream(src.getByteStream());
        input.setCharacterStream(src.getCharacterStream());
        input.setEncoding(src.getEncoding());
        input.setPublicId(src.getPublicId());
        input.setSystemId(src.getSystemId());
        try {
            return parser.parse(input);
        } catch (org.w3c.dom.ls.LSException e) {
            throw new SAXException(e);
        }
    }

    private static void setParameter(DOMConfiguration config, String name, boolean value) {
        if (config != null && config.canSetParameter(name, Boolean.valueOf(value))) {
            config.setParameter(name, Boolean.valueOf(value));
        }
    }

    /* ---------- traversal ---------- */

    public TreeWalker createTreeWalker(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
        return new DomTreeWalker((StoredNode) root, whatToShow, filter, entityReferenceExpansion);
    }

    public NodeIterator createNodeIterator(Node root, int whatToShow, NodeFilter filter, boolean entityReferenceExpansion) {
        return new NodeIteratorImpl((StoredNode) root, whatToShow, filter, entityReferenceExpansion);
    }

    /* ---------- catalog ---------- */

    public boolean hasLocalCatalog() {
        return readLongField(CATALOG) != 0L;
    }

    /** The local catalog, else the one of the nearest library above that has one. */
    public Catalog getCatalog() {
        for (Library lib = this; lib != null; lib = lib.getParentNode()) {
            long id = lib.readLongField(CATALOG);
            if (id != 0L) {
                return Catalog.fromPage(getPageSession().getPage(id), 0);
            }
        }
        return null;
    }

    public void addLocalCatalog() {
        addLocalCatalog(0);
    }

    public void addLocalCatalog(int options) {
        checkWritable();
        if (hasLocalCatalog()) {
            throw new MinetraException(105, "catalog");
        }
        Catalog catalog = Catalog.create(this);
        writeLongField(CATALOG, catalog.getPageId());
    }

    public void removeLocalCatalog() {
        checkWritable();
        long id = readLongField(CATALOG);
        if (id == 0L) {
            return;
        }
        Catalog catalog = Catalog.fromPage(getPageSession().getPage(id), 0);
        writeLongField(CATALOG, 0L);
        catalog.setParentLibrary(null);
        destroy(catalog);
    }

    /* ---------- indexes and segments ---------- */

    /** The indexes defined on this library. */
    public Iterable<AbstractIndex> getIndexes() {
        List<AbstractIndex> indexes = new ArrayList<AbstractIndex>();
        IndexList list = getIndexListIfAny();
        if (list != null) {
            for (PersistentIndex index : list) {
                if (index instanceof AbstractIndex) {
                    indexes.add((AbstractIndex) index);
                }
            }
        }
        return indexes;
    }

    /** The indexes kept outside the database, defined on this library or on a library below. */
    public Collection<AbstractIndex> getExternalIndexes() {
        List<AbstractIndex> result = new ArrayList<AbstractIndex>();
        collectExternalIndexes(this, result);
        return result;
    }

    private static void collectExternalIndexes(Library lib, List<AbstractIndex> result) {
        for (AbstractIndex index : lib.getIndexes()) {
            if (index.getConcurrentIndex() instanceof ExternalIndex) {
                result.add(index);
            }
        }
        for (LibraryNode c = lib.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Library) {
                collectExternalIndexes((Library) c, result);
            }
        }
    }

    /**
     * The ids of the segments that hold what this library contains: the segment its children are
     * stored in, and those of the libraries below.
     */
    public Collection<String> getAllSegmentIds() {
        Set<String> ids = new LinkedHashSet<String>();
        collectSegmentIds(this, ids);
        return ids;
    }

    private static void collectSegmentIds(LibraryNode node, Set<String> ids) {
        ids.add((node instanceof Library ? ((Library) node).childSegment() : node.getSegmentNode()).getId());
        if (node instanceof Library) {
            Library lib = (Library) node;
            Catalog catalog = lib.hasLocalCatalog() ? Catalog.fromPage(lib.getPageSession().getPage(lib.readLongField(CATALOG)), 0) : null;
            if (catalog != null) {
                collectSegmentIds(catalog, ids);
            }
            for (LibraryNode c = lib.getFirstChild(); c != null; c = c.getNextSibling()) {
                collectSegmentIds(c, ids);
            }
        }
    }

    /**
     * Detaches the segments of this detachable library, and returns their ids; they leave use
     * when the session commits. The segment its children are stored in becomes the detach point,
     * the segments of the libraries below become detached.
     */
    public Collection<String> detach() {
        if (!isDetachable()) {
            throw new MinetraException(MinetraException.INVALID_USE, "The library " + getFullPath() + " is not detachable");
        }
        List<String> ids = new ArrayList<String>(getAllSegmentIds());
        for (String id : ids) {
            getDatabase().getSegment(id).setDetachPoint(id.equals(ids.get(0)));
        }
        return ids;
    }

    /**
     * Attaches the library held by the given detach-point segment again: that segment and the
     * detached segments of the libraries below go back to use.
     */
    public MinetraLibraryIf attach(String detachedParentVersionId) {
        Segment point = getDatabase().getSegment(detachedParentVersionId);
        if (point.getState() != MinetraSegmentIf.SegmentState.DETACH_POINT) {
            throw new MinetraException(MinetraException.SEGMENT_NOT_DETACH_POINT, detachedParentVersionId);
        }
        point.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
        for (String id : getAllSegmentIds()) {
            Segment segment = getDatabase().getSegment(id);
            if (segment.getState() == MinetraSegmentIf.SegmentState.DETACHED) {
                segment.setState(MinetraSegmentIf.SegmentState.READ_WRITE);
            }
        }
        return this;
    }

    /** Writes a backup of this library and what it contains to the channel. */
    public void backup(WritableByteChannel channel) {
        getPageSession().dumpToChannel(this, channel);
    }

    public void backup(FileChannel channel) {
        backup((WritableByteChannel) channel);
    }

    /* ---------- version spaces ---------- */

    /** The first element of the list of this library's version spaces, or null. */
    public TreeElement<VersionSpace> getVersionSpaceHead() {
        long oid = readLongField(VERSION_SPACES);
        if (oid == 0L) {
            return null;
        }
        return new VersionSpaceNode(pageOf(getPageSession(), oid), toSlot(oid));
    }

    /** Stores the first element of the list of version spaces; null empties the list. */
    public void removeVersionSpaceNode(VersionSpaceNode head) {
        writeLongField(VERSION_SPACES, (head == null) ? 0L : head.getOid());
    }

    /** The version spaces of the versioned children of this library. */
    public IterableIterator<VersionSpace> getVersionSpaces() {
        List<VersionSpace> spaces = new ArrayList<VersionSpace>();
        for (TreeElement<VersionSpace> e = getVersionSpaceHead(); e != null; e = e.getNext()) {
            spaces.add(e.getValue());
        }
        return StoredNode.iterate(spaces);
    }

    /** Lists a version space among those of this library. */
    public MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf vs) {
        checkWritable();
        VersionSpace space = (VersionSpace) vs;
        for (TreeElement<VersionSpace> e = getVersionSpaceHead(); e != null; e = e.getNext()) {
            if (e.getValue().getOid() == space.getOid()) {
                return space;
            }
        }
        new VersionSpaceWriter(this).insertVersionSpace(space);
        return space;
    }

    /* ---------- serialization ---------- */

    public MinetraDeserializeOptionsIf createDeserializerOptions() {
        return new DeserializeOptions();
    }

    /** Options of a deserialization: the memory that index adders may use (0 for the default). */
    public static final class DeserializeOptions implements MinetraDeserializeOptionsIf {
        private long indexAdderMaxBytesUsed;

        public long getIndexAdderMaxBytesUsed() {
            return indexAdderMaxBytesUsed;
        }

        public void setIndexAdderMaxBytesUsed(long indexAdderMaxBytesUsed) {
            this.indexAdderMaxBytesUsed = indexAdderMaxBytesUsed;
        }
    }

    public MinetraLibraryChildIf deserialize(InputStream in) throws IOException {
        return deserialize(in, createDeserializerOptions());
    }

    /**
     * Reads a library child written by serialize, made in this library's segment; the caller adds
     * it where it belongs.
     */
    public MinetraLibraryChildIf deserialize(InputStream in, MinetraDeserializeOptionsIf options) throws IOException {
        checkWritable();
        Deserializer der = new Deserializer(in, getPageSession(), this);
        int type = der.readByte();
        LibraryNode child = newChild(type);
        der.readObject(child);
        return child;
    }

    /** An empty child of the kind that the type byte of a serialized child tells. */
    private LibraryNode newChild(int type) {
        if (type == Node.DOCUMENT_NODE) {
            return StoredDocument.create(childSegment(), null, 0L, 0);
        }
        if (type == Blob.KIND_BLOB) {
            return Blob.create(childSegment(), null, 0L, 0);
        }
        return create(childSegment(), getDatabase(), null, 0L, 0);
    }

    @Override
    public Library cloneFor(AbstractSession session) {
        return forPage(session.getPage(getPageId()), getSlot());
    }

    /**
     * The options, name and description of the library, its flags and the number of children,
     * then its metadata table and version space (see serializeReferences), then each child as a
     * referenced object (in their order).
     */
    @Override
    public ChainedStage serializeValue(Serializer ser, ChainedStage stage) throws IOException {
        ser.writeInt(getOptions());
        ser.writeString(getName());
        ser.writeString(getDescription());
        ser.writeByte((byte) getFlags());
        List<LibraryNode> children = new ArrayList<LibraryNode>();
        for (LibraryNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            children.add(c);
        }
        ser.writeInt(children.size());
        ChainedStage result = stage;
        for (int i = children.size() - 1; i >= 0; i--) {
            result = new RefSerializeContinuation(children.get(i), result);
        }
        return serializeReferences(result);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer der, DeserializeStack stack) throws IOException {
        der.registerObject(this);
        writeIntField(OPTIONS, der.readInt());
        setName(der.readString());
        setDescription(der.readString());
        int flags = der.readByte();
        int start = fieldStart();
        Page.writeByte(getWritableData(), start + FLAGS, flags & ~FLAG_READ_ONLY);
        int count = der.readInt();
        // The library becomes read-only only after its children have been added.
        DeserializeStack result = stack;
        if ((flags & FLAG_READ_ONLY) != 0) {
            result = new ReadOnlyContinuation(this, result);
        }
        if (count > 0) {
            result = new ChildContinuation(this, count, result);
        }
        return deserializeReferences(result);
    }

    /** Reads the children of a library one after the other and adds each as it is complete. */
    private static final class ChildContinuation extends DeserializeStack {
        private final Library library;
        private final int remaining;

        ChildContinuation(Library library, int remaining, DeserializeStack next) {
            super(next);
            this.library = library;
            this.remaining = remaining;
        }

        @Override
        public DeserializeStack resume(Deserializer der, DeserializeStack stack) throws IOException {
            int type = der.readByte();
            LibraryNode child = library.newChild(type);
            DeserializeStack rest = (remaining > 1) ? new ChildContinuation(library, remaining - 1, stack) : stack;
            DeserializeStack add = new AddContinuation(library, child, rest);
            return new RefDeserializeContinuation(child, add);
        }
    }

    /** Adds a child once it has been read. */
    private static final class AddContinuation extends DeserializeStack {
        private final Library library;
        private final LibraryNode child;

        AddContinuation(Library library, LibraryNode child, DeserializeStack next) {
            super(next);
            this.library = library;
            this.child = child;
        }

        @Override
        public DeserializeStack resume(Deserializer der, DeserializeStack stack) throws IOException {
            library.appendChildNode(child);
            return stack;
        }
    }

    /** Makes a library read-only once its children have been read. */
    private static final class ReadOnlyContinuation extends DeserializeStack {
        private final Library library;

        ReadOnlyContinuation(Library library, DeserializeStack next) {
            super(next);
            this.library = library;
        }

        @Override
        public DeserializeStack resume(Deserializer der, DeserializeStack stack) throws IOException {
            library.setReadOnly(true);
            return stack;
        }
    }

    @Override
    public void collectReachable(Set<Long> seen, Collection<PersistentNode> todo) {
        super.collectReachable(seen, todo);
        for (LibraryNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            collectObject(seen, todo, c);
        }
        collectObject(seen, todo, (PersistentNode) getVersionSpaceHead());
        long catalog = readLongField(CATALOG);
        if (catalog != 0L) {
            collectObject(seen, todo, Catalog.fromPage(getPageSession().getPage(catalog), 0));
        }
    }
}
