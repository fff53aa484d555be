package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraSchemaDocIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASModel;

/**
 * A grammar stored in a catalog: an XML Schema as it was read, or a DTD. A DTD is kept as a
 * document whose root element <code>schema</code> (XML Schema namespace) holds one child element
 * per declaration, as {@link DtdBuilder} writes them; its DTD text is computed from those
 * declarations by {@link DtdWriter} and stored until the declarations change.
 * <p>
 * A schema document is a document whose owner page carries owner type 5. Its catalog is its
 * owner library. The ids of the model (public, system and schema id), its kind and the stored DTD
 * text are kept in the document's own property table. A document in a catalog is named after
 * its id, so that the catalog finds it through its name index: a DTD by its public id, an XML
 * Schema by its schema id. An internal subset is in no catalog; its public id is the one of the
 * document type that links it, and names the external subset it extends.
 */
public class SchemaDocument extends StoredDocument implements ASModel, MinetraSchemaDocIf {

    /** Owner type of the owner page of a schema document. */
    static final int OWNER_TYPE = 5;

    /** Schema type of a DTD, as the schema-type parameter names it. */
    static final String DTD_TYPE = "http://www.w3.org/TR/REC-xml";

    /** Schema type of an XML Schema, as the schema-type parameter names it. */
    static final String XML_SCHEMA_TYPE = "http://www.w3.org/2001/XMLSchema";

    private static final String KIND = "minetra-schema-kind";
    private static final String PUBLIC_ID = "minetra-schema-publicId";
    private static final String SYSTEM_ID = "minetra-schema-systemId";
    private static final String SCHEMA_ID = "minetra-schema-schemaId";
    private static final String STORED_DTD = "minetra-schema-dtd";


    public SchemaDocument(Page page, int slot) {
        super(page, slot);
    }


    public static SchemaDocument fromPage(Page page, int slot) {
        return new SchemaDocument(page, slot);
    }


    /**
     * Creates an empty schema document, in no catalog yet, in the given segment. The document is
     * built as any document and its owner page then marked as the one of a schema document.
     */
    static SchemaDocument create(Segment segment, boolean dtd, int options) {
        StoredDocument doc = StoredDocument.create(segment, null, 0L, options);
        doc.initialize();
        Page.writeByte(doc.getWritableData(), 33, OWNER_TYPE);
        SchemaDocument schemaDoc = new SchemaDocument(doc.getPage(), doc.getSlot());
        schemaDoc.properties().put(KIND, dtd ? DTD_TYPE : XML_SCHEMA_TYPE);
        return schemaDoc;
    }


    /**
     * The property table of this document. It is read and written through each time, so that a
     * change made through another instance of the same document is seen.
     */
    private Map<String, String> properties() {
        return new MetadataMap(this, false);
    }


    private void setProperty(String key, String value) {
        if (value == null) {
            properties().remove(key);
        } else {
            properties().put(key, value);
        }
    }


    public boolean isDtd() {
        return DTD_TYPE.equals(properties().get(KIND));
    }


    public boolean representsXMLSchema() {
        return !isDtd();
    }


    /**
     * A DTD is used by a document through its DOCTYPE; an XML Schema through a schema location.
     */
    public boolean usesDoctype() {
        return isDtd();
    }


    public String getPublicId() {
        return properties().get(PUBLIC_ID);
    }


    /**
     * The public id names a DTD in its catalog; renaming the document there keeps the catalog's
     * name index in step.
     */
    public void setPublicId(String value) {
        setProperty(PUBLIC_ID, value);
        if (isDtd() && value != null && getCatalog() != null) {
            setName(value);
        }
        invalidate();
    }


    public String getSystemId() {
        return properties().get(SYSTEM_ID);
    }


    public void setSystemId(String value) {
        setProperty(SYSTEM_ID, value);
    }


    public String getSchemaId() {
        String schemaId = properties().get(SCHEMA_ID);
        // A DTD is identified by its public id.
        if (schemaId == null && isDtd()) {
            schemaId = getPublicId();
        }
        return schemaId;
    }


    public void setSchemaId(String schemaId) {
        setProperty(SCHEMA_ID, schemaId);
        if (!isDtd() && schemaId != null && getCatalog() != null) {
            setName(schemaId);
        }
        invalidate();
    }


    /**
     * Returns a public id for a DTD read without one, unique within the database.
     */
    public String createPublicId() {
        return "minetra:dtd:" + getId();
    }


    /**
     * The targetNamespace of an XML Schema, or null for a schema without one and for a DTD.
     */
    public String getTargetNamespace() {
        if (isDtd()) {
            return null;
        }
        Element root = getDocumentElement();
        if (root == null) {
            return null;
        }
        String ns = root.getAttributeNS(null, "targetNamespace");
        return (ns == null || ns.length() == 0) ? null : ns;
    }


    /**
     * True when the document holds no declaration.
     */
    public boolean isEmpty() {
        Element root = getDocumentElement();
        return root == null || !root.hasChildNodes();
    }


    /**
     * The declarations of this DTD, in document order. Unless internalSubsetOnly is set, the
     * declarations of the external subset named by the public id follow those of an internal
     * subset.
     */
    public Iterator<ElementNode> getDeclarations(boolean internalSubsetOnly) {
        List<ElementNode> declarations = new ArrayList<ElementNode>();
        addDeclarations(this, declarations);
        if (!internalSubsetOnly) {
            SchemaDocument external = getExternalSubset();
            if (external != null) {
                addDeclarations(external, declarations);
            }
        }
        return declarations.iterator();
    }


    private static void addDeclarations(SchemaDocument doc, List<ElementNode> declarations) {
        Element root = doc.getDocumentElement();
        if (root == null) {
            return;
        }
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                declarations.add((ElementNode) child);
            }
        }
    }


    /**
     * The external subset an internal subset extends: the DTD of the catalog whose public id is
     * the one of this document. A document in a catalog has none.
     */
    private SchemaDocument getExternalSubset() {
        String publicId = getPublicId();
        if (publicId == null || getCatalog() != null) {
            return null;
        }
        Catalog catalog = getSegmentNode().getDatabase().getRoot().getCatalog();
        if (catalog == null) {
            return null;
        }
        SchemaDocument external = catalog.findDocument(publicId, true);
        return (external == null || external.equals(this)) ? null : external;
    }


    /**
     * The catalog holding this document, or null if it is in none.
     */
    @Override
    public Catalog getOwnerLibrary() {
        Object owner = super.getOwnerLibrary();
        return (owner instanceof Catalog) ? (Catalog) owner : null;
    }


    Catalog getCatalog() {
        return getOwnerLibrary();
    }


    /**
     * The next schema document of the catalog holding this one, or null after the last.
     */
    public SchemaDocument getNextEntry() {
        for (Object next = getNextSibling(); next != null; next = ((LibraryNode) next).getNextSibling()) {
            if (next instanceof SchemaDocument) {
                return (SchemaDocument) next;
            }
        }
        return null;
    }


    /**
     * The cache of built DTDs of this document's catalog; null for a document in no catalog.
     */
    public DTDCache getCachePool() {
        Catalog catalog = getCatalog();
        return (catalog == null) ? null : catalog.getCachePool();
    }


    /**
     * The DTD text of the declarations as they are now.
     */
    public String computeDtd() {
        Element root = getDocumentElement();
        return (root == null) ? "" : DtdWriter.write(root);
    }


    public String getStoredDtd() {
        return properties().get(STORED_DTD);
    }


    /**
     * Only a DTD that this session may write keeps its DTD text.
     */
    public boolean canStoreDtd() {
        return isDtd() && isWritable();
    }


    public void storeDtd(String dtd) {
        setProperty(STORED_DTD, dtd);
    }


    public String toDtdString() {
        return NodeUtils.getDtd(this);
    }


    public String serializeToString() {
        return new LSSerializerImpl().writeToString(this);
    }


    /**
     * Removes the document: from its catalog if it is in one, and frees its storage.
     */
    public void delete() {
        NodeUtils.evict(this);
        Catalog catalog = getCatalog();
        if (catalog != null) {
            catalog.removeASModel(this);
        } else {
            beforeFree();
            freeAllPages();
        }
    }


    /**
     * A changed id or content makes the cached grammars of the catalog stale.
     */
    private void invalidate() {
        Catalog catalog = getCatalog();
        if (catalog != null) {
            catalog.schemasChanged();
        }
    }
}
