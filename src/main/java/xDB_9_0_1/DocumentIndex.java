package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraCCIndexIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Index on the keys that a node filter returns for the nodes of XML documents.
 *
 * @see MinetraIndexNodeFilterIf
 * @see MinetraCCIndexIf
 */
public final class DocumentIndex extends PersistentIndex implements MinetraCCIndexIf
{

    public DocumentIndex(Page p, int off) {super(p, off);}

    /*
     * The record of the index in its slot: the kind byte (7), the ids of the name string (8) and
     * of the node filter class name string (8), the oid of the node that created the index (8) and
     * the oids of the three maps (8 each): key to node, document to last-modified time and
     * document plus key to node; last the id of the description string (8).
     */
    private static final int NAME = 1;
    private static final int NODE_FILTER = 9;
    private static final int CREATOR = 17;
    private static final int KEY_NODE_MAP = 25;
    private static final int DOCUMENT_TIME_MAP = 33;
    private static final int DOCUMENT_KEY_MAP = 41;
    private static final int DESCRIPTION = 49;
    private static final int LENGTH = 57;

    /** A new record of the given kind in the storage of the anchor node. */
    private static DocumentIndex createIndex(AbstractNode anchor, int kind, String name, String nodeFilterClassName) {
        AbstractSession session = anchor.getPageSession();
        SlotRecord rec = SlotRecord.allocate(session, anchor.getOwnerId(), LENGTH, kind);
        DocumentIndex index = new DocumentIndex(rec.page, rec.slot);
        index.writeStringField(NAME, name);
        index.writeStringField(NODE_FILTER, nodeFilterClassName);
        return index;
    }

    private long readLongField(int field) {
        return SlotRecord.readLongInSlot(this, field);
    }

    private void writeLongField(int field, long value) {
        SlotRecord.writeLongInSlot(this, field, value);
    }

    private String readStringField(int field) {
        long id = readLongField(field);
        return id == 0L ? null : readString(getPageSession(), id);
    }

    /** Stores the string (null for none) in the field and frees the one it replaces. */
    private void writeStringField(int field, String value) {
        long old = readLongField(field);
        long id = value == null ? 0L : storeString(getPageSession(), getOwnerId(), value);
        writeLongField(field, id);
        if (old != 0L) {
            freeStringChain(getPageSession(), getOwnerId(), old);
        }
    }

    private StringIndex readMap(int field) {
        long id = readLongField(field);
        return id == 0L ? null : StringIndex.fromPage(loadPage(id), toSlot(id));
    }

    private StringIndex getKeyNodeMap() {
        return readMap(KEY_NODE_MAP);
    }

    private void setKeyNodeMap(StringIndex map) {
        writeLongField(KEY_NODE_MAP, map.getOid());
    }

    private StringIndex getDocumentTimeMap() {
        return readMap(DOCUMENT_TIME_MAP);
    }

    private void setDocumentTimeMap(StringIndex map) {
        writeLongField(DOCUMENT_TIME_MAP, map.getOid());
    }

    private StringIndex getDocumentKeyMap() {
        return readMap(DOCUMENT_KEY_MAP);
    }

    private void setDocumentKeyMap(StringIndex map) {
        writeLongField(DOCUMENT_KEY_MAP, map.getOid());
    }

    public String getDescription() {
        return readStringField(DESCRIPTION);
    }

    public void setDescription(String description) {
        writeStringField(DESCRIPTION, description);
    }

    public String getNodeFilterClassName() {
        return readStringField(NODE_FILTER);
    }

    @Override
    public String readName() {
        return readStringField(NAME);
    }

    @Override
    public void writeName(String name) {
        writeStringField(NAME, name);
    }

    private void setCreator(AbstractNode creator) {
        writeLongField(CREATOR, creator == null ? 0L : creator.getOid());
    }

    @Override
    public AbstractNode getContext() {
        long id = readLongField(CREATOR);
        return id == 0L ? null : (AbstractNode) StoredNode.nodeById(getPageSession(), id);
    }

    @Override
    public void setContext(AbstractNode context) {
        setCreator(context);
    }

    /** The node whose index list holds the index. */
    @Override
    public AbstractNode getIndexListOwner() {
        return getContext();
    }

    /** The maps take the key objects as they are: a string, a document or a DocumentString. */
    private static Object toKey(Object value) {
        return value;
    }

    /** Frees the strings of the record and the record itself; the maps are released before. */
    private void deleteHeader() {
        writeStringField(NAME, null);
        writeStringField(NODE_FILTER, null);
        writeStringField(DESCRIPTION, null);
        deallocate();
    }

    @Override
    public DocumentIndex cloneFor(AbstractSession session) {
        Page orig = getPage();
        orig.prepareClone();
        return new DocumentIndex(session.getPage(orig.getPageId()), getSlot());
    }

    /** Writes the name, the node filter class and the description; reading them back builds new, empty maps. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) throws java.io.IOException {
        serializer.writeString(readName());
        serializer.writeString(getNodeFilterClassName());
        serializer.writeString(getDescription());
        return stack;
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) throws java.io.IOException {
        AbstractNode context = (AbstractNode) deserializer.getOwner();
        String name = deserializer.readString();
        String className = deserializer.readString();
        DocumentIndex index = createIndex(context, 7, name, className);
        reposition(index.getPage(), index.getSlot());
        writeStringField(DESCRIPTION, deserializer.readString());
        initializeWithContext(context, null);
        return stack;
    }


    public static DocumentIndex create(AbstractNode anchor, String className, String name)
    {
        DocumentIndex di = createIndex(anchor, 7, name, className);
        di.initializeWithContext(anchor, null);
        return di;
    }

    private StringIndex createMap(Segment seg, int flags)
    {
        StringIndex fs = StringIndex.create(seg, flags);
        fs.setOwner(this);
        return fs;
    }

    @Override
    public void initialize(AbstractNode createdBy, Segment seg, MinetraIndexPluginConfigurationIf internalUseOnly) {
        assert  internalUseOnly == null;
        setCreator(createdBy);
        // create internal index
        setKeyNodeMap(createMap(seg, 0));
        setDocumentTimeMap(createMap(seg, 5));
        setDocumentKeyMap(createMap(seg, 6));



    }
    public int getOptions() {
        return 0;
    }


    @Override
    public StoredNode loadNode(long key, int lockMode)
    {
        return StoredNode.load(getSession(), key, lockMode);

    }

    @Override
    public ResultCursor openKeyIterator(Object from, Object to, boolean fromIsPrefix, boolean toIsPrefix, boolean fromExclusive, boolean toExclusive, boolean descending)
    {
        return getKeyNodeMap().cursor(from, to,fromIsPrefix,toIsPrefix,fromExclusive,toExclusive,descending);

    }


    @Override
    public IdIterator openIterator(Object key, int lockMode) {
        return getKeyNodeMap().lookup(key, lockMode);
    }

    // index maintenance

    public boolean indexDocument(Document document) {
        return indexDocument(document, null);
    }




    /**
     * With no class loader the session resolves the class name. The class needs an accessible
     * no-argument constructor. Lookup and instantiation failures become errors 1201, 1202 and
     * 1203.
     */
    private MinetraIndexNodeFilterIf loadNodeFilter(ClassLoader clazzLoader) {
        String nodeFilterClass = getNodeFilterClassName();
        try {
            Class<?> nodeFilterClazz = null;
            if (clazzLoader == null) {
                nodeFilterClazz = getSession().classForName(nodeFilterClass);
            } else {
                nodeFilterClazz = Class.forName(nodeFilterClass, true, clazzLoader);
            }
            return (MinetraIndexNodeFilterIf) nodeFilterClazz.newInstance();

        } catch (ClassNotFoundException cnfe) {
            throw new MinetraException(1201, cnfe, new Object[] {nodeFilterClass});
        } catch (InstantiationException ie) {
            throw new MinetraException(1202, ie, new Object[] {});
        } catch (IllegalAccessException ie) {
            throw new MinetraException(1203, ie, new Object[] {});
        }
    }

    // create a treeWalker with a nodefilter that uses the index node filter
    private DomTreeWalker createTreeWalker(StoredDocument document, final MinetraIndexNodeFilterIf filter) {
        // The first nextNode call offers the document node itself to the filter and returns it if
        // the filter accepts it. Later calls use the ordinary walk.
        return new DomTreeWalker(document, -1L, filter, false) {
            private boolean visited = false;
            @Override
            public StoredNode nextNode()
            {
                if (!visited) {
                    visited = true;
                    if (filter.acceptNode(document) == NodeFilter.FILTER_ACCEPT) {
                        return document;
                    }

                }
                return super.nextNode();
            }
        };
    }

    // Class representing internal index entry  (<document,string>, with string the string value (key) of document (document key)
    static class DocumentString {
        public StoredDocument document;
        public String string;

        public DocumentString() {
        }
    }

    /**
     * Synchronized together with removeDocument, so a reindex and a removal on the same index
     * object cannot interleave.
     */
    public synchronized boolean indexDocument(Document document, ClassLoader clazzLoader) {

        StringIndex nodeToString = getKeyNodeMap();
        StringIndex numberToString = getDocumentTimeMap();
        StringIndex stringToString = getDocumentKeyMap();

        StoredDocument droot = (StoredDocument) document;

        IdIterator nodeRef = numberToString.lookup(droot, 0);
        long lastModified = droot.getLastModified().getTime();

        // A stored time equal to the document's current last-modified time means the entries are
        // up to date. A different time means the old entries are removed before new ones are
        // written.
        if (nodeRef != null && nodeRef.hasNext()) {
            if (lastModified == nodeRef.nextId()) {
                return false; // nothing to do, document already indexed, and up-to-date, lastModified is equal
            } else { // if modified, remove document
                removeDocument(document);
            }
        }
        // Add the document to the index.
        numberToString.insert(toKey(droot), lastModified, 0, true);

        // Create node filter and DocumentString to be used.

        MinetraIndexNodeFilterIf filter = loadNodeFilter(clazzLoader);
        // One DocumentString is reused for every key; only its string field changes between
        // inserts.
        DocumentString ds = new DocumentString();
        ds.document = droot;

        // Create a treeWalker to walk through the document.
        DomTreeWalker treeWalker = createTreeWalker(droot, filter);

        StoredNode node;
        while ((node = treeWalker.nextNode()) != null) {
            List<String> keys = filter.getKeys(node);
            if (keys != null) {
                for (int i = 0; i < keys.size(); i++) {
                    String keyString = keys.get(i);
                    // Null and empty keys are skipped. removeDocument starts its cursor at the
                    // document paired with the empty string, so that start key never names a real
                    // entry.
                    if (keyString != null && !keyString.equals("")) {
                        ds.string = keyString;
                        // Each key is written twice: under document plus key, so removeDocument
                        // can find it, and under the key alone, for lookups.
                        stringToString.insert(toKey(ds), node.getNodeId(), 0, false);
                        nodeToString.insert(toKey(keyString), node.getNodeId(), 0, false);
                    }

                }
            }
        }
        return true;
    }

    public synchronized void removeDocument(Document document) {
        StringIndex nodeToString = getKeyNodeMap();
        StringIndex numberToString = getDocumentTimeMap();
        StringIndex stringToString = getDocumentKeyMap();

        StoredDocument droot = (StoredDocument) document;

        DocumentString emptystring = new DocumentString();
        emptystring.document = droot;
        emptystring.string = "";

        // start cursor on Document + Empty string
        ResultCursor cursor = stringToString.cursor(emptystring, null, false, false, false, false, false);

        while (cursor.hasNext()) {
            DocumentString stringkey = (DocumentString) cursor.next();
            if (!stringkey.document.equals(droot)) //filter on Document, skip other documents
                break;
            IdIterator ref = cursor.getCursor();
            while (ref.hasNext()) { // iterate string values of this document
                long cookie = ref.nextId();
                // Each node id stored under this document's key identifies one key-to-node entry
                // to delete.
                nodeToString.removeEntry(toKey(stringkey.string), cookie, 0); // remove entry from nodeToString
            }
        }
        // remove the document from the index.
        stringToString.removeKeysFrom(emptystring);
        numberToString.removeKey(droot);
    }

    public int getType() {return 0;}

    public boolean isKeySorted() {
        return true;
    }

    @Override
    public void release() {
        int options = getOptions();
        getKeyNodeMap().setOptions(options);
        getDocumentTimeMap().setOptions(options);
        getDocumentKeyMap().setOptions(options);
    }

    public void updateStatistics() {

    }

    /**
     * Returns the number of storage pages used by this index.
     *
     * @return the number of pages used by this index
     */
    public long getStoragePages() {
        // The page count is the sum over all three maps.
        return getKeyNodeMap().getStoragePages() + getDocumentTimeMap().getStoragePages() + getDocumentKeyMap().getStoragePages();
    }

    @Override
    public void deleteStorage() {
        getKeyNodeMap().releaseLocks();
        getDocumentTimeMap().releaseLocks();
        getDocumentKeyMap().releaseLocks();
        deleteHeader();
    }

    //Locking
    public void lock(int mode)
    {
        // Locking and the metadata getters below go through the key-to-node map only.
        getKeyNodeMap().lock(mode);
    }


    public long getLockingContextId()
    {
        return getKeyNodeMap().getLockingContextId();
    }

    @Override
    public MinetraSegmentIf getSegment() {
        return getKeyNodeMap().getSegment();
    }

    public MinetraAuthorityIf getAuthority()
    {
        return getKeyNodeMap();
    }

    @Override
    public Date getCreated()
    {
        return getKeyNodeMap().getCreated();
    }


    @Override
    public Date getLastModified()
    {
        return getKeyNodeMap().getLastModified();
    }
    @Override
    public MinetraUserIf getOwner()
    {
        return getKeyNodeMap().getOwner();
    }

}
