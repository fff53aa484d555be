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
public final class DocumentIndex extends Index3 implements MinetraCCIndexIf
{

    public DocumentIndex(Page p, int off) {super(p, off);}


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
    public Node3 loadNode(long key, int lockMode)
    {
        return Node3.load(getSession(), key, lockMode);

    }

    @Override
    public ResultCursor openKeyIterator(Object from, Object to, boolean fromIsPrefix, boolean toIsPrefix, boolean fromExclusive, boolean toExclusive, boolean descending)
    {
        return getKeyNodeMap().cursor(from, to,fromIsPrefix,toIsPrefix,fromExclusive,toExclusive,descending);

    }


    @Override
    public IndexEntry2 openIterator(Object key, int lockMode) {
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
    private DomTreeWalker createTreeWalker(Document2 document, final MinetraIndexNodeFilterIf filter) {
        // The first nextNode call offers the document node itself to the filter and returns it if
        // the filter accepts it. Later calls use the ordinary walk.
        return new DomTreeWalker(document, -1L, filter, false) {
            private boolean visited = false;
            @Override
            public Node3 nextNode()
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
        public Document2 document;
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

        Document2 droot = (Document2) document;

        IndexEntry2 nodeRef = numberToString.lookup(droot, 0);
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

        Node3 node;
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
                        stringToString.insert(toKey(ds), node.getId(), 0, false);
                        nodeToString.insert(toKey(keyString), node.getId(), 0, false);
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

        Document2 droot = (Document2) document;

        DocumentString emptystring = new DocumentString();
        emptystring.document = droot;
        emptystring.string = "";

        // start cursor on Document + Empty string
        ResultCursor cursor = stringToString.cursor(emptystring, null, false, false, false, false, false);

        while (cursor.hasNext()) {
            DocumentString stringkey = (DocumentString) cursor.next();
            if (!stringkey.document.equals(droot)) //filter on Document, skip other documents
                break;
            IndexEntry2 ref = cursor.getCursor();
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
