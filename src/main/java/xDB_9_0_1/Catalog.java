package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraGrammarPoolIf;
import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.as.ASDOMBuilder;
import org.w3c.dom.as.ASModel;
import org.w3c.dom.as.DOMASWriter;
import org.xml.sax.SAXException;

/**
 * The catalog of a library: the DTDs and XML Schemas (schema documents) that the documents of
 * the library and of its descendants that have no catalog of their own are parsed and validated
 * with. A catalog is a library whose owner page carries owner type 3, owned by the library it
 * serves; its children are the schema documents, named after their ids so that its name index
 * finds them: a DTD by its public id, an XML Schema by its schema id. A lookup that may inherit
 * goes on in the catalog of the parent library when this one lacks the id.
 * <p>
 * The grammars compiled from the catalog's models, and the DTDs built from its DTD documents, are
 * cached per catalog and dropped whenever a model is added, removed or renamed.
 */
public class Catalog extends Library implements MinetraCatalogIf {

    /** Owner type of the owner page of a catalog. */
    static final int OWNER_TYPE = 3;

    /** Parser options of a schema read into a catalog: no validation, namespaces, no catalog. */
    private static final int SCHEMA_PARSE_OPTIONS = 0x01 | 0x02 | 0x10;

    /** The caches of the catalogs, by database and catalog id; see {@link #cacheKey()}. */
    private static final Map<String, CatalogGrammarPool> GRAMMAR_POOLS = new HashMap<String, CatalogGrammarPool>();
    private static final Map<String, DTDCache> DTD_CACHES = new HashMap<String, DTDCache>();


    public Catalog(Page page, int slot) {
        super(page, slot);
    }


    public static Catalog fromPage(Page page, int slot) {
        return new Catalog(page, slot);
    }


    /**
     * Creates the catalog of the given library, in the library's segment. The catalog is built as
     * a library owned by that library and its owner page then marked as the one of a catalog.
     */
    public static Catalog create(Library owner) {
        Segment segment = owner.getSegmentNode();
        Library lib = Library.create((DetachableSegment) segment, segment.getDatabase(), owner, 0L, 0);
        Page.writeByte(lib.getWritableData(), 33, OWNER_TYPE);
        Catalog catalog = new Catalog(lib.getPage(), lib.getSlot());
        catalog.setName("catalog");
        catalog.getIndexList().addLibraryNameIndex("Catalog Name Index");
        return catalog;
    }


    //------------------------------------------------------- schema documents

    /**
     * Returns a new empty schema document, in no catalog yet, stored in this catalog's segment.
     */
    public SchemaDocument createSchemaDocument(boolean dtd) {
        return SchemaDocument.create(getSegmentNode(), dtd, 0);
    }


    /**
     * Adds a DTD. A DTD without public id is named by a generated one until it gets its own.
     */
    public void addDocument(SchemaDocument dtd) {
        String publicId = dtd.getPublicId();
        dtd.setName(publicId != null ? publicId : dtd.createPublicId());
        appendChildNode(dtd);
        schemasChanged();
    }


    /**
     * Adds an XML Schema, named by its schema id.
     */
    public void addSchema(SchemaDocument schema) {
        String schemaId = schema.getSchemaId();
        if (schemaId != null) {
            schema.setName(schemaId);
        }
        appendChildNode(schema);
        schemasChanged();
    }


    /**
     * The DTD with the given public id, or null.
     */
    public SchemaDocument findDocument(String publicId, boolean inherited) {
        return find(publicId, true, inherited);
    }


    /**
     * The XML Schema with the given schema id, or null.
     */
    public SchemaDocument findSchema(String schemaId, boolean inherited) {
        return find(schemaId, false, inherited);
    }


    /**
     * The model, DTD or XML Schema, with the given id, or null.
     */
    public SchemaDocument getSchemaDocument(String id, boolean inherited) {
        for (Catalog catalog = this; catalog != null; catalog = inherited ? catalog.getParentCatalog() : null) {
            SchemaDocument doc = catalog.find(id, false, false);
            if (doc == null) {
                doc = catalog.find(id, true, false);
            }
            if (doc != null) {
                return doc;
            }
        }
        return null;
    }


    private SchemaDocument find(String id, boolean dtd, boolean inherited) {
        if (id == null) {
            return null;
        }
        for (Catalog catalog = this; catalog != null; catalog = inherited ? catalog.getParentCatalog() : null) {
            Object child = catalog.get(id);
            if (child instanceof SchemaDocument && ((SchemaDocument) child).isDtd() == dtd) {
                return (SchemaDocument) child;
            }
        }
        return null;
    }


    /**
     * The catalog that the libraries above this catalog's library use, or null for the catalog
     * of the root library.
     */
    Catalog getParentCatalog() {
        Library owner = getOwnerLibrary();
        Library parent = (owner == null) ? null : owner.getParent();
        return (parent == null) ? null : parent.getCatalog();
    }


    /**
     * The schema documents of this catalog, in their order.
     */
    private List<SchemaDocument> getModels() {
        List<SchemaDocument> models = new ArrayList<SchemaDocument>();
        Object first = getFirstChild();
        SchemaDocument doc;
        if (first instanceof SchemaDocument) {
            doc = (SchemaDocument) first;
        } else {
            doc = (first == null) ? null : nextModel((LibraryNode) first);
        }
        for (; doc != null; doc = doc.getNextEntry()) {
            models.add(doc);
        }
        return models;
    }


    private static SchemaDocument nextModel(LibraryNode node) {
        for (Object next = node.getNextSibling(); next != null; next = ((LibraryNode) next).getNextSibling()) {
            if (next instanceof SchemaDocument) {
                return (SchemaDocument) next;
            }
        }
        return null;
    }


    /**
     * The models of this catalog, and if inherited those of the catalogs above whose ids this
     * catalog does not shadow.
     */
    private List<SchemaDocument> collectModels(boolean inherited) {
        List<SchemaDocument> models = new ArrayList<SchemaDocument>();
        Set<String> seen = new LinkedHashSet<String>();
        for (Catalog catalog = this; catalog != null; catalog = inherited ? catalog.getParentCatalog() : null) {
            for (SchemaDocument doc : catalog.getModels()) {
                String key = doc.isDtd() ? "D" + doc.getPublicId() : "S" + doc.getSchemaId();
                if (seen.add(key)) {
                    models.add(doc);
                }
            }
        }
        return models;
    }


    /**
     * Reads an XML Schema from the system id, or from the input source when that is given, into
     * a new schema document with the given schema id. A schema that is to be stored is read into
     * this catalog's segment (the caller adds it); otherwise into a temporary document. Returns
     * null when the source holds no schema.
     */
    public SchemaDocument loadSchema(String systemId, XMLInputSource input, String schemaId, boolean store) throws SAXException {
        SchemaDocument schemaDoc;
        if (store) {
            schemaDoc = createSchemaDocument(false);
        } else {
            schemaDoc = SchemaDocument.create(getPageSession().getRootDatabase().getTemporarySegment(), false, 8);
        }
        XMLInputSource source = (input != null) ? input : new XMLInputSource(null, systemId, null);
        try {
            XmlDocumentLoader loader = new XmlDocumentLoader(new SessionDomImplementation(getPageSession()));
            loader.setDocument(schemaDoc);
            loader.parseWithOptions(null, source, SCHEMA_PARSE_OPTIONS);
        } catch (SAXException e) {
            schemaDoc.delete();
            throw e;
        } catch (RuntimeException e) {
            schemaDoc.delete();
            throw e;
        }
        if (schemaDoc.getDocumentElement() == null) {
            schemaDoc.delete();
            return null;
        }
        schemaDoc.setSchemaId(schemaId);
        schemaDoc.setSystemId(source.getSystemId());
        return schemaDoc;
    }


    //------------------------------------------------------- caches

    private String cacheKey() {
        return getSegmentNode().getDatabase().getName() + '/' + getOid();
    }


    /**
     * The grammar pool that parses through this catalog share.
     */
    public CatalogGrammarPool getGrammarPool() {
        synchronized (GRAMMAR_POOLS) {
            String key = cacheKey();
            CatalogGrammarPool pool = GRAMMAR_POOLS.get(key);
            if (pool == null) {
                pool = new CatalogGrammarPool();
                GRAMMAR_POOLS.put(key, pool);
            }
            return pool;
        }
    }


    /**
     * The DTDs built from this catalog's DTD documents.
     */
    public DTDCache getCachePool() {
        synchronized (DTD_CACHES) {
            String key = cacheKey();
            DTDCache cache = DTD_CACHES.get(key);
            if (cache == null) {
                cache = new DTDCache();
                DTD_CACHES.put(key, cache);
            }
            return cache;
        }
    }


    /**
     * Drops the compiled grammars and built DTDs after a change of the catalog's models.
     */
    void schemasChanged() {
        getGrammarPool().clear();
        getCachePool().clear();
    }


    //------------------------------------------------------- MinetraCatalogIf

    private SchemaDocument toModel(ASModel model) {
        if (!(model instanceof SchemaDocument)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        return (SchemaDocument) model;
    }


    /**
     * A model of this catalog, or error 2204 for any other object.
     */
    private SchemaDocument toOwnModel(ASModel model) {
        SchemaDocument doc = toModel(model);
        if (!equals(doc.getCatalog())) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        return doc;
    }


    public void setPublicId(String id, ASModel schema) {
        toModel(schema).setPublicId(id);
    }


    public void setSystemId(String id, ASModel schema) {
        toModel(schema).setSystemId(id);
    }


    public void setSchemaId(String id, ASModel schema) {
        toModel(schema).setSchemaId(id);
    }


    /** @deprecated */
    public boolean publicIdExists(String publicId) {
        return publicIdExists(publicId, false);
    }


    /** @deprecated */
    public boolean publicIdExists(String publicId, boolean inherited) {
        return findDocument(publicId, inherited) != null;
    }


    public boolean idExists(String id, boolean inherited) {
        return getSchemaDocument(id, inherited) != null;
    }


    /** @deprecated */
    public IterableIterator<String> getPublicIds(boolean inherited) {
        return getIds(SchemaDocument.DTD_TYPE, inherited);
    }


    /** @deprecated */
    public IterableIterator<String> getPublicIds() {
        return getPublicIds(false);
    }


    /**
     * The ids of the models of the given schema type (null for all): public ids of DTDs, schema
     * ids of XML Schemas.
     */
    public IterableIterator<String> getIds(String type, boolean inherited) {
        List<String> ids = new ArrayList<String>();
        for (SchemaDocument doc : collectModels(inherited)) {
            String docType = doc.isDtd() ? SchemaDocument.DTD_TYPE : SchemaDocument.XML_SCHEMA_TYPE;
            String id = doc.isDtd() ? doc.getPublicId() : doc.getSchemaId();
            if ((type == null || type.equals(docType)) && id != null) {
                ids.add(id);
            }
        }
        return CastIterator.of(ids.iterator(), String.class);
    }


    public IterableIterator<String> getIds(boolean inherited) {
        return getIds(null, inherited);
    }


    /** @deprecated */
    public IterableIterator<ASModel> getASModels() {
        return getASModels(false);
    }


    public IterableIterator<ASModel> getASModels(boolean inherited) {
        return CastIterator.of(collectModels(inherited).iterator(), ASModel.class);
    }


    /** @deprecated */
    public ASModel getASModelByPublicId(String publicId) {
        return getASModelByPublicId(publicId, false);
    }


    /** @deprecated */
    public ASModel getASModelByPublicId(String publicId, boolean useParentCatalog) {
        return findDocument(publicId, useParentCatalog);
    }


    public ASModel getASModelById(String id, boolean inherited) {
        return getSchemaDocument(id, inherited);
    }


    public void addASModel(ASModel schema) {
        SchemaDocument doc = toModel(schema);
        if (doc.isDtd()) {
            addDocument(doc);
        } else {
            addSchema(doc);
        }
    }


    public void removeASModel(ASModel schema) {
        SchemaDocument doc = toOwnModel(schema);
        NodeUtils.evict(doc);
        removeNode(doc);
        schemasChanged();
    }


    /**
     * Only a DTD of this catalog can be the default model; it is recorded by its public id.
     */
    public void setDefaultASModel(ASModel schema) {
        SchemaDocument doc = toModel(schema);
        if (!doc.isDtd()) {
            throw new MinetraException(MinetraException.AS_DEFAULT_MODEL_ERROR);
        }
        if (!equals(doc.getCatalog())) {
            throw new MinetraException(MinetraException.AS_ACTIVATE_NOTYETADDED_MODEL);
        }
        new MetadataMap(this, false).put(DEFAULT_MODEL, doc.getPublicId());
    }


    /** Property of the catalog that holds the public id of the default model. */
    private static final String DEFAULT_MODEL = "minetra-catalog-default";


    public ASModel getDefaultASModel() {
        return findDocument(new MetadataMap(this, false).get(DEFAULT_MODEL), false);
    }


    public ASModel getASModelByCatalogId(long catalogId) {
        Object child = get(catalogId);
        return (child instanceof SchemaDocument) ? (SchemaDocument) child : null;
    }


    public ASDOMBuilder createASDOMBuilder() {
        throw new MinetraException(MinetraException.AS_UNSUPPORTED_METHOD);
    }


    public DOMASWriter createDOMASWriter() {
        return new LSSerializerImpl();
    }


    public IterableIterator<? extends MinetraDocumentIf> getDocumentsUsingASModel(ASModel model) {
        return new SchemaDocumentIterator().iterate(toOwnModel(model));
    }


    /**
     * Writes a model to the stream in the given encoding (UTF-8 if null): a DTD as DTD text, an
     * XML Schema as XML.
     */
    public static void writeModel(OutputStream destination, ASModel model, String encoding) throws Exception {
        if (!(model instanceof SchemaDocument)) {
            throw new MinetraException(MinetraException.CATALOG_INCORRECT_VARIABLE);
        }
        SchemaDocument doc = (SchemaDocument) model;
        String enc = (encoding != null) ? encoding : "UTF-8";
        if (doc.isDtd()) {
            Writer writer = new OutputStreamWriter(destination, enc);
            writer.write(NodeUtils.getDtd(doc));
            writer.flush();
        } else {
            LSOutputImpl output = new LSOutputImpl();
            output.setByteStream(destination);
            output.setEncoding(enc);
            new LSSerializerImpl().write(doc, output);
        }
    }
}
