package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraAttrIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A stored XML document: a library child whose owner page (owner type 4) holds the document's
 * nodes. Slot 0 of the owner page holds the library node fields (see LibraryNode) and then:
 * <pre>
 * +0: long  oid of the first child (0 for none)
 * +8: long  oid of the last child (0 for none)
 * +16: long oid of the name base (0 while there is none)
 * +24: long string id of the XML version (0: "1.0")
 * +32: long string id of the XML encoding
 * +40: long string id of the input encoding
 * +48: long string id of the document URI
 * +56: long string id of the doctype name (0 for no doctype)
 * +64: long string id of the doctype public id
 * +72: long string id of the doctype system id
 * +80: long page id of the internal subset (a schema document), 0 for none
 * +88: byte flags: 1 standalone, 2 read-only, 4 child order invalid
 * </pre>
 * The first byte of the slot is the node type 9, so the document is found as the parent of its
 * top-level nodes like any other node.
 */
public class StoredDocument extends LibraryNode implements MinetraDocumentIf {

    /** Owner type of the owner page of a document. */
    static final int OWNER_TYPE = 4;

    private static final int FIRST = LENGTH;
    private static final int LAST = LENGTH + 8;
    private static final int NAMEBASE = LENGTH + 16;
    private static final int XML_VERSION = LENGTH + 24;
    private static final int XML_ENCODING = LENGTH + 32;
    private static final int INPUT_ENCODING = LENGTH + 40;
    private static final int DOCUMENT_URI = LENGTH + 48;
    private static final int DOCTYPE_NAME = LENGTH + 56;
    private static final int DOCTYPE_PUBLIC = LENGTH + 64;
    private static final int DOCTYPE_SYSTEM = LENGTH + 72;
    private static final int INTERNAL_SUBSET = LENGTH + 80;
    private static final int FLAGS = LENGTH + 88;
    /** The length of slot 0 of a document. */
    static final int DOCUMENT_LENGTH = LENGTH + 89;

    private static final int STANDALONE = 1;
    private static final int READ_ONLY = 2;
    private static final int CHILD_ORDER_INVALID = 4;

    /** Option of a temporary document (see AbstractSession.createTemporaryDocument). */
    private static final int TEMPORARY = 8;

    /** The DOM configuration of this object, created on first use. */
    private DocumentDomConfiguration domConfig;

    /** Whether strict error checking is on (a setting of this object only). */
    private boolean strictErrorChecking = true;

    public StoredDocument(Page page, int slot) {
        super(page, slot);
    }

    public static StoredDocument fromPage(Page page, int slot) {
        return new StoredDocument(page, slot);
    }

    public static StoredDocument refAt(Page page, int slot) {
        return fromPage(page, slot);
    }

    /** The document whose node is at page and slot: the owner of the page. */
    public static StoredDocument loadDocument(Page page, int slot) {
        if (page.getPageId() != page.getOwnerId()) {
            page = page.getSession().getPage(page.getOwnerId());
        }
        int ownertype = Page.readByte(page.getData(), 33);
        if (ownertype == SchemaDocument.OWNER_TYPE) {
            return SchemaDocument.fromPage(page, 0);
        }
        return new StoredDocument(page, 0);
    }

    /**
     * Creates an empty document in the given segment, under no library yet when parent is null.
     * The page hint is the page the document should be near; 0 takes any. Call initialize before
     * adding nodes.
     */
    public static StoredDocument create(Segment segment, LibraryNode parent, long pageHint, int options) {
        AbstractSession session = segment.getSession();
        Page page = session.newSegmentPage(segment, 3);
        createOwnerPage(page, DOCUMENT_LENGTH, OWNER_TYPE);
        StoredDocument doc = new StoredDocument(page, 0);
        doc.initLibraryFields(DOCUMENT_NODE, options);
        int start = doc.fieldStart();
        java.util.Arrays.fill(doc.getWritableData(), start + LENGTH, start + DOCUMENT_LENGTH, (byte) 0);
        if (parent != null) {
            doc.setParentLibrary(parent);
        }
        return doc;
    }

    /** Creates the name base of a new document. */
    public void initialize() {
        if (readLongField(NAMEBASE) == 0L) {
            boolean concurrent = (getOptions() & 64) != 0;
            boolean temporary = (getOptions() & TEMPORARY) != 0;
            NameBase namebase = NameBase.create(this, concurrent && !temporary, temporary);
            writeLongField(NAMEBASE, namebase.getOid());
        }
    }

    /* ---------- small helpers ---------- */

    private String readStringField(int field) {
        long id = readLongField(field);
        return (id == 0L) ? null : readString(getPageSession(), id);
    }

    private void writeStringField(int field, String value) {
        long id = readLongField(field);
        if (id != 0L) {
            freeStringChain(getPageSession(), getPageId(), id);
        }
        writeLongField(field, (value == null) ? 0L : storeString(getPageSession(), getPageId(), value));
    }

    private int readFlags() {
        return getPageData()[fieldStart() + FLAGS] & 0xff;
    }

    private void setFlag(int flag, boolean on) {
        int flags = readFlags();
        int newflags = on ? (flags | flag) : (flags & ~flag);
        if (newflags != flags) {
            Page.writeByte(getWritableData(), fieldStart() + FLAGS, newflags);
        }
    }

    private StoredNode nodeAt(long oid) {
        return (oid == 0L) ? null : StoredNode.getNode(getPageSession(), oid);
    }

    /* ---------- identity ---------- */

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public String getNodeName() {
        return "#document";
    }

    public String getName() {
        return super.getName();
    }

    @Override
    public StoredDocument getDocument() {
        return this;
    }

    @Override
    public StoredDocument getOwnerDocument() {
        return null;
    }

    /** A document is the root of its node tree: the library that holds it is no parent of it. */
    @Override
    public StoredNode parent() {
        return null;
    }

    @Override
    public StoredDocument ownerDocument() {
        return this;
    }

    public AbstractSession getDocumentSession() {
        return getPageSession();
    }

    /** The owner of this document's storage. */
    public PersistentNode getSystemOwner() {
        return this;
    }

    @Override
    public String getTextContent() {
        return null;
    }

    @Override
    public void setTextContent(String text) {
    }

    /* ---------- name base ---------- */

    @Override
    public NameBase getNameBase() {
        long oid = readLongField(NAMEBASE);
        if (oid == 0L) {
            initialize();
            oid = readLongField(NAMEBASE);
        }
        return NameBase.load(pageOf(getPageSession(), oid), toSlot(oid));
    }

    public NameBase getNamebase() {
        return getNameBase();
    }

    /* ---------- the children ---------- */

    @Override
    public StoredNode getFirstChild() {
        return nodeAt(readLongField(FIRST));
    }

    @Override
    public StoredNode getLastChild() {
        return nodeAt(readLongField(LAST));
    }

    @Override
    public void setFirstChild(StoredNode value) {
        writeLongField(FIRST, (value == null) ? 0L : value.getOid());
    }

    @Override
    public void setLastChild(StoredNode value) {
        writeLongField(LAST, (value == null) ? 0L : value.getOid());
    }

    public Node getFirstChildImpl() {
        return getFirstChild();
    }

    public void removeChildImpl(Node child) {
        removeChildNode((StoredNode) child);
    }

    @Override
    public boolean hasChildNodes() {
        return readLongField(FIRST) != 0L;
    }

    /** The nodes of the document level, in order. */
    @Override
    public com.minetra.util.interfaces.IterableIterator<StoredNode> getChildren() {
        return super.getChildren();
    }

    public ElementNode getDocumentElement() {
        for (StoredNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof ElementNode) {
                return (ElementNode) child;
            }
        }
        return null;
    }

    /** Replaces the document element, or adds one. */
    public void setDocumentElement(StoredNode element) {
        checkWritable();
        ElementNode old = getDocumentElement();
        if (old != null) {
            removeChildNode(old);
        }
        if (element != null) {
            appendChild(element, true);
        }
    }

    public void setDocumentElement(ElementNode element) {
        setDocumentElement((StoredNode) element);
    }

    /** Adds a node of the document level; an element or text must be this document's own. */
    public void addChild(StoredNode child) {
        appendChild(child, true);
    }

    /** The document keeps its doctype in its own fields: appending one sets them. */
    public void appendChild(DocumentTypeNode docType, boolean updateIndex) {
        setDoctype(docType);
    }

    @Override
    public MinetraNodeIf appendChild(Node newChild) throws DOMException {
        if (newChild instanceof DocumentType) {
            setDoctype((DocumentType) newChild);
            return getDoctype();
        }
        checkChild(newChild);
        return super.appendChild(newChild);
    }

    @Override
    public MinetraNodeIf insertBefore(Node newChild, Node refChild) throws DOMException {
        if (newChild instanceof DocumentType) {
            setDoctype((DocumentType) newChild);
            return getDoctype();
        }
        checkChild(newChild);
        return super.insertBefore(newChild, refChild);
    }

    /**
     * Inserts a node of the document level without the single-element check: a pending update
     * list checks the document element once all its changes are applied.
     */
    void insertChildUnchecked(StoredNode child, Node refChild) {
        super.insertBefore(child, refChild);
    }

    /** A document holds at most one element. */
    private void checkChild(Node newChild) {
        if (newChild instanceof Element && getDocumentElement() != null && newChild != getDocumentElement()) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A document has only one document element");
        }
    }

    public boolean isChildOrderValid() {
        return (readFlags() & CHILD_ORDER_INVALID) == 0;
    }

    public void setChildOrderValid(boolean valid) {
        setFlag(CHILD_ORDER_INVALID, !valid);
    }

    /* ---------- read-only ---------- */

    @Override
    public boolean getReadOnly() {
        return (readFlags() & READ_ONLY) != 0;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        setFlag(READ_ONLY, readOnly);
    }

    /* ---------- indexes ---------- */

    /**
     * Brings the indexes that cover this document up to date with a node added to or taken from
     * it. A node not (yet) in the document's tree is left to the update of the subtree it joins;
     * only elements and attributes have entries of their own, other nodes and null change none.
     */
    public void updateIndex(StoredNode node, boolean add) {
        if (node instanceof AbstractTypedNode && isInTree(node)) {
            IndexUpdater.applyIndexes(this, node, add);
        }
    }

    private boolean isInTree(StoredNode node) {
        StoredNode start = node;
        if (node instanceof Attr) {
            // an attribute is in the tree when its element is
            Element owner = ((Attr) node).getOwnerElement();
            start = (owner instanceof StoredNode) ? (StoredNode) owner : null;
        }
        for (StoredNode n = start; n != null; n = n.getParentNode()) {
            if (n instanceof StoredDocument) {
                return n.getOid() == getOid();
            }
        }
        return false;
    }

    /* ---------- node factories ---------- */

    /** The name base codes of local name, namespace and prefix of a new element or attribute. */
    private int[] nameCodes(String namespaceURI, String qualifiedName, boolean namespaces) {
        NameBase namebase = getNameBase();
        String local = namespaces ? AbstractTypedNode.getLocalPartOf(qualifiedName) : qualifiedName;
        String prefix = namespaces ? AbstractTypedNode.getPrefixOf(qualifiedName) : null;
        int localCode = namebase.addName(local);
        int uriCode = (namespaceURI == null) ? -1 : namebase.addName(namespaceURI);
        int prefixCode = (prefix == null) ? -1 : namebase.addName(prefix);
        return new int[] {localCode, uriCode, prefixCode};
    }

    /**
     * Creates an element of this document, in no tree yet. With checkName the name is checked
     * first; without namespaces the whole name is the local name.
     */
    public ElementNode createElementNode(String namespaceURI, String qualifiedName, boolean checkName, boolean namespaces) {
        if (checkName) {
            checkQualifiedName(qualifiedName, namespaces);
        }
        if (namespaceURI != null && namespaceURI.length() == 0) {
            namespaceURI = null;
        }
        int[] codes = nameCodes(namespaceURI, qualifiedName, namespaces);
        return ElementNode.create(this, codes[0], codes[1], codes[2]);
    }

    public ElementNode createElement(String tagName) throws DOMException {
        checkWritable();
        return createElementNode(null, tagName, true, false);
    }

    public ElementNode createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        checkWritable();
        return createElementNode(namespaceURI, qualifiedName, true, true);
    }

    /**
     * Creates an attribute of this document. The raw value, when it differs from the value, is
     * kept beside it; type is the attribute type of the DTD (0 for CDATA).
     */
    public StoredAttribute createAttribute(String namespaceURI, String qualifiedName, String value, String rawValue,
            boolean specified, int type, boolean namespaces) {
        if (namespaceURI != null && namespaceURI.length() == 0) {
            namespaceURI = null;
        }
        int[] codes = nameCodes(namespaceURI, qualifiedName, namespaces);
        boolean declaration = namespaces && ("xmlns".equals(qualifiedName) || qualifiedName.startsWith("xmlns:"));
        String[] values = (rawValue == null || rawValue.equals(value))
            ? new String[] {value == null ? "" : value}
            : new String[] {value == null ? "" : value, rawValue};
        return AttributeNode.createAttr(this, declaration, specified, type, codes[0], codes[1], codes[2], -1, -1, values);
    }

    public StoredAttribute createAttribute(String name) throws DOMException {
        checkWritable();
        checkQualifiedName(name, false);
        return createAttribute(null, name, "", null, true, 0, false);
    }

    public StoredAttribute createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        checkWritable();
        checkQualifiedName(qualifiedName, true);
        return createAttribute(namespaceURI, qualifiedName, "", null, true, 0, true);
    }

    public MinetraAttrIf createIDAttribute(String name) {
        StoredAttribute attr = createAttribute(name);
        attr.setAttrType(1);
        return attr;
    }

    public MinetraAttrIf createIDAttributeNS(String namespaceURI, String qualifiedName) {
        StoredAttribute attr = createAttributeNS(namespaceURI, qualifiedName);
        attr.setAttrType(1);
        return attr;
    }

    public AbstractTextNode createTextNode(char[] content, int len) {
        return TextNode.createTextFromChars(this, content, len);
    }

    public AbstractTextNode createTextNode(String data) {
        return TextNode.createText(this, data);
    }

    public AbstractTextNode createCompressedTextNode(char[] content, int len) {
        return CompressedText.createTextFromChars(this, content, len);
    }

    public AbstractTextNode createCompressedTextNode(String data) {
        return CompressedText.createText(this, data);
    }

    /**
     * A CDATA section is stored as text: the stored tree keeps no CDATA boundaries, as with the
     * DOM parameter cdata-sections set to false.
     */
    public AbstractTextNode createCdataSection(char[] content, int len) {
        return createTextNode(content, len);
    }

    public AbstractTextNode createCompressedCdataSection(char[] content, int len) {
        return createCompressedTextNode(content, len);
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "CDATA sections are stored as text nodes");
    }

    public CDATASection createCompressedCDATASection(String data) {
        return createCDATASection(data);
    }

    /** A comment is stored as a text record whose type is that of a comment. */
    public CommentNode createComment(String data) {
        long ps = TextContentNode.createRecord(this, 1, COMMENT_NODE, true, data == null ? "" : data);
        return new CommentNode(pageOf(getPageSession(), ps), toSlot(ps));
    }

    public EntityRefNode createEntityRef(String name) {
        return EntityRefNode.create(this, name);
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        checkQualifiedName(name, false);
        return createEntityRef(name);
    }

    public StoredProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        return StoredProcessingInstruction.create(this, target, data);
    }

    public DocumentFragment createDocumentFragment() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Document fragments are not stored");
    }

    /* ---------- doctype ---------- */

    public DocumentTypeNode createDocumentType(String qualifiedName, String publicId, String systemId) {
        checkQualifiedName(qualifiedName, false);
        return DocumentTypeNode.create(qualifiedName, publicId, systemId);
    }

    /** Sets the doctype of this document from any doctype; null removes it. */
    public void setDoctype(DocumentType doctype) {
        checkWritable();
        if (doctype == null) {
            writeStringField(DOCTYPE_NAME, null);
            writeStringField(DOCTYPE_PUBLIC, null);
            writeStringField(DOCTYPE_SYSTEM, null);
            writeLongField(INTERNAL_SUBSET, 0L);
            return;
        }
        writeStringField(DOCTYPE_NAME, doctype.getName());
        writeStringField(DOCTYPE_PUBLIC, doctype.getPublicId());
        writeStringField(DOCTYPE_SYSTEM, doctype.getSystemId());
        if (doctype instanceof DocumentTypeNode) {
            SchemaDocument subset = ((DocumentTypeNode) doctype).getSchemaDocument();
            writeLongField(INTERNAL_SUBSET, (subset == null) ? 0L : subset.getPageId());
        } else {
            writeLongField(INTERNAL_SUBSET, 0L);
        }
    }

    /** The doctype of this document, or null; it reads and writes through this document. */
    public DocumentTypeNode getDoctype() {
        if (readLongField(DOCTYPE_NAME) == 0L) {
            return null;
        }
        return DocumentTypeNode.of(this);
    }

    public String getDoctypeName() {
        return readStringField(DOCTYPE_NAME);
    }

    public String getDoctypePublicId() {
        return readStringField(DOCTYPE_PUBLIC);
    }

    public void setDoctypePublicId(String publicId) {
        writeStringField(DOCTYPE_PUBLIC, publicId);
    }

    public String getDoctypeSystemId() {
        return readStringField(DOCTYPE_SYSTEM);
    }

    /** The DTD of the doctype's internal subset, or null. */
    public SchemaDocument getInternalSubset() {
        long pageId = readLongField(INTERNAL_SUBSET);
        return (pageId == 0L) ? null : SchemaDocument.fromPage(getPageSession().getPage(pageId), 0);
    }

    public void setInternalSubset(SchemaDocument subset) {
        writeLongField(INTERNAL_SUBSET, (subset == null) ? 0L : subset.getPageId());
    }

    /** The DTD of this document: its internal subset, or the one of its doctype's public id. */
    public SchemaDocument getDtd() {
        SchemaDocument subset = getInternalSubset();
        if (subset != null) {
            return subset;
        }
        String publicId = getDoctypePublicId();
        Catalog catalog = getSchemaCatalog();
        return (publicId == null || catalog == null) ? null : catalog.findDocument(publicId, true);
    }

    /* ---------- schemas ---------- */

    /** The catalog of the nearest library above that has one, else the database's. */
    public Catalog getSchemaCatalog() {
        for (Library lib = getOwnerLibrary(); lib != null; lib = lib.getOwnerLibrary()) {
            if (lib.hasLocalCatalog()) {
                return lib.getCatalog();
            }
        }
        return getPageSession().getDatabase().getRoot().getCatalog();
    }

    public String getSchemaLocation() {
        Object value = getDomConfig().getParameter("schema-location");
        return (value instanceof String) ? (String) value : null;
    }

    public Collection<String> getSchemaIds() {
        return SchemaLocations.getSchemaIds(this);
    }

    /* ---------- document properties ---------- */

    public String getXmlVersion() {
        String version = readStringField(XML_VERSION);
        return (version == null) ? "1.0" : version;
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
        if (xmlVersion != null && !"1.0".equals(xmlVersion) && !"1.1".equals(xmlVersion)) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "XML version " + xmlVersion);
        }
        writeStringField(XML_VERSION, "1.0".equals(xmlVersion) ? null : xmlVersion);
    }

    public String getXmlEncoding() {
        return readStringField(XML_ENCODING);
    }

    public void setXmlEncoding(String encoding) {
        writeStringField(XML_ENCODING, encoding);
    }

    public String getEncoding() {
        return getXmlEncoding();
    }

    public void setEncoding(String encoding) {
        setXmlEncoding(encoding);
    }

    public String getInputEncoding() {
        return readStringField(INPUT_ENCODING);
    }

    public void setInputEncoding(String encoding) {
        writeStringField(INPUT_ENCODING, encoding);
    }

    public boolean getXmlStandalone() {
        return (readFlags() & STANDALONE) != 0;
    }

    public void setXmlStandalone(boolean standalone) {
        setFlag(STANDALONE, standalone);
    }

    public String getDocumentURI() {
        return readStringField(DOCUMENT_URI);
    }

    public void setDocumentURI(String uri) {
        writeStringField(DOCUMENT_URI, uri);
    }

    @Override
    public String getBaseURI() {
        return getDocumentURI();
    }

    public boolean getStrictErrorChecking() {
        return strictErrorChecking;
    }

    public void setStrictErrorChecking(boolean strict) {
        strictErrorChecking = strict;
    }

    public DOMImplementation getImplementation() {
        return new SessionDomImplementation(getPageSession());
    }

    public DocumentDomConfiguration getDomConfig() {
        if (domConfig == null) {
            domConfig = new DocumentDomConfiguration(new SessionDomImplementation(getPageSession()));
        }
        return domConfig;
    }

    public DOMConfiguration getConfig() {
        return getDomConfig();
    }

    public void setErrorHandler(DOMErrorHandler handler) {
        getDomConfig().setParameter("error-handler", handler);
    }

    /** Whether the document must be validated again after an update (validate is set). */
    public boolean needsRevalidation() {
        Object validate = getDomConfig().getParameter("validate");
        return Boolean.TRUE.equals(validate);
    }

    public void normalizeDocument() {
        normalize();
    }

    public boolean validateDocument() {
        // The content is parsed again, with validation, into a temporary document.
        XmlDocumentLoader loader = new XmlDocumentLoader(new SessionDomImplementation(getPageSession()));
        loader.setDocument(getPageSession().createTemporaryDocument());
        try {
            loader.parseWithOptions(null, xmlSource(toXml()), 0x02);
            return true;
        }
        catch (org.xml.sax.SAXException e) {
            return false;
        }
    }

    private org.apache.xerces.xni.parser.XMLInputSource xmlSource(String xml) {
        return new org.apache.xerces.xni.parser.XMLInputSource(getDoctypePublicId(), getDocumentURI(), null,
            new java.io.StringReader(xml), "UTF-8");
    }

    public boolean fixupDoctypeIds(String type) {
        return false;
    }

    /* ---------- searches ---------- */

    public MinetraNodeListIf getElementsByTagName(String tagName) {
        return new TreeWalkerNodeList(getElementsByTagNameWalker(tagName));
    }

    public MinetraNodeListIf getElementsByTagNameNS(String namespaceURI, String localName) {
        return new TreeWalkerNodeList(getElementsByTagNameWalkerNS(namespaceURI, localName));
    }

    /** The element whose ID attribute has the given value, found by walking the document's elements. */
    public ElementNode getElementById(String elementId) {
        for (StoredNode node = getDocumentElement(); node != null; node = node.nextInTree(this)) {
            if (node instanceof ElementNode) {
                NamedNodeMap attrs = node.getAttributes();
                for (int i = 0, n = (attrs == null) ? 0 : attrs.getLength(); i < n; i++) {
                    Attr attr = (Attr) attrs.item(i);
                    if (attr.isId() && elementId.equals(attr.getValue())) {
                        return (ElementNode) node;
                    }
                }
            }
        }
        return null;
    }

    /* ---------- copies ---------- */

    /** A copy of the given node, of any document, owned by this one and in no tree yet. */
    public StoredNode copyNode(StoredNode node, boolean deep, boolean keepTypes) {
        return importNodeCopy(node, deep, keepTypes);
    }

    /**
     * A copy of the given node owned by this document and in no tree yet; a document gives a
     * copy of its document element. The copy's names go into this document's name base.
     */
    public StoredNode importNodeCopy(StoredNode node, boolean deep, boolean keepTypes) {
        return importNode(node, deep);
    }

    /**
     * Imports a node of any DOM: elements with their attributes, text, comments and entity
     * references; a document gives a copy of its document element.
     */
    public StoredNode importNode(Node node, boolean deep) throws DOMException {
        checkWritable();
        switch (node.getNodeType()) {
            case ELEMENT_NODE: {
                String ns = node.getNamespaceURI();
                String name = node.getNodeName();
                ElementNode copy = createElementNode(ns, name, false, ns != null || node.getLocalName() != null);
                NamedNodeMap attrs = node.getAttributes();
                for (int i = 0, n = (attrs == null) ? 0 : attrs.getLength(); i < n; i++) {
                    Attr attr = (Attr) attrs.item(i);
                    copy.setAttributeNode((AttributeNode) importAttribute(attr), false);
                }
                if (deep) {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        copy.appendChild(importNode(child, true), false);
                    }
                }
                return copy;
            }
            case ATTRIBUTE_NODE:
                return importAttribute((Attr) node);
            case TEXT_NODE:
            case CDATA_SECTION_NODE:
                return createTextNode(node.getNodeValue());
            case COMMENT_NODE:
                return createComment(node.getNodeValue());
            case ENTITY_REFERENCE_NODE:
                return createEntityRef(node.getNodeName());
            case PROCESSING_INSTRUCTION_NODE:
                return createProcessingInstruction(node.getNodeName(), node.getNodeValue());
            case DOCUMENT_NODE: {
                Element root = ((org.w3c.dom.Document) node).getDocumentElement();
                return (root == null) ? null : importNode(root, deep);
            }
            default:
                throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot import a node of type " + node.getNodeType());
        }
    }

    private StoredAttribute importAttribute(Attr attr) {
        String ns = attr.getNamespaceURI();
        return createAttribute(ns, attr.getName(), attr.getValue(), null, attr.getSpecified(), 0,
            ns != null || attr.getLocalName() != null);
    }

    /** Imports a copy of the given document's content as the content of this document. */
    private void copyContentFrom(StoredDocument source) {
        for (StoredNode child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
            StoredNode copy = importNode(child, true);
            if (copy != null) {
                appendChild(copy, true);
            }
        }
        if (source.getDoctype() != null) {
            setDoctype(source.getDoctype());
        }
    }

    /** A node of this document stays where it is; another node is imported. */
    public MinetraNodeIf adoptNode(Node source) throws DOMException {
        if (source instanceof StoredNode && ((StoredNode) source).getOwnerId() == getPageId()) {
            return (MinetraNodeIf) source;
        }
        MinetraNodeIf copy = importNode(source, true);
        if (source.getParentNode() != null) {
            source.getParentNode().removeChild(source);
        }
        return copy;
    }

    public MinetraNodeIf renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        if (!(n instanceof AbstractTypedNode) || ((StoredNode) n).getOwnerId() != getPageId()) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The node is not of this document");
        }
        checkQualifiedName(qualifiedName, namespaceURI != null);
        ((AbstractTypedNode) n).initializeFromDocument(this, namespaceURI, qualifiedName);
        return (MinetraNodeIf) n;
    }

    @Override
    public MinetraNodeIf cloneNode(boolean deep) {
        StoredDocument copy = create(getSegmentNode(), null, 0L, getOptions() & ~1);
        copy.initialize();
        copy.setXmlVersion(getXmlVersion());
        copy.setXmlEncoding(getXmlEncoding());
        copy.setXmlStandalone(getXmlStandalone());
        copy.setDocumentURI(getDocumentURI());
        if (deep) {
            copy.copyContentFrom(this);
        }
        return copy;
    }

    /* ---------- storage ---------- */

    @Override
    public PersistentNode cloneFor(AbstractSession session) {
        return new StoredDocument(session.getPage(getPageId()), getSlot());
    }

    @Override
    public ChainedStage serializeValue(Serializer ser, ChainedStage stage) throws IOException {
        ser.writeString(getName());
        ser.writeString(getXmlVersion());
        ser.writeString(getXmlEncoding());
        ser.writeString(getInputEncoding());
        ser.writeString(getDocumentURI());
        ser.writeByte((byte) readFlags());
        ser.writeString(getDoctypeName());
        ser.writeString(getDoctypePublicId());
        ser.writeString(getDoctypeSystemId());
        serializeMetadata(ser);
        ser.writeString(toXml());
        return serializeReferences(stage);
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer der, DeserializeStack stack) throws IOException {
        der.registerObject(this);
        initialize();
        setName(der.readString());
        setXmlVersion(der.readString());
        setXmlEncoding(der.readString());
        setInputEncoding(der.readString());
        setDocumentURI(der.readString());
        int flags = der.readByte() & 0xff;
        String dtName = der.readString();
        String dtPublic = der.readString();
        String dtSystem = der.readString();
        if (dtName != null) {
            writeStringField(DOCTYPE_NAME, dtName);
            writeStringField(DOCTYPE_PUBLIC, dtPublic);
            writeStringField(DOCTYPE_SYSTEM, dtSystem);
        }
        deserializeMetadata(der);
        String xml = der.readString();
        if (xml != null) {
            // The content is parsed into this document, without validation, keeping whitespace.
            XmlDocumentLoader loader = new XmlDocumentLoader(new SessionDomImplementation(getPageSession()));
            loader.setDocument(this);
            try {
                loader.parseWithOptions(null, xmlSource(xml), 0x01 | 0x02 | 0x04);
            }
            catch (org.xml.sax.SAXException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        Page.writeByte(getWritableData(), fieldStart() + FLAGS, flags);
        return deserializeReferences(stack);
    }

    @Override
    public void collectReachable(java.util.Set<Long> seen, Collection<PersistentNode> todo) {
        super.collectReachable(seen, todo);
        long namebase = readLongField(NAMEBASE);
        if (namebase != 0L) {
            collectObject(seen, todo, NameBase.load(pageOf(getPageSession(), namebase), toSlot(namebase)));
        }
        for (StoredNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
            collectObject(seen, todo, child);
        }
    }

    /* ---------- library child ---------- */

    @Override
    public Date getLastModified() {
        return super.getLastModified();
    }

    @Override
    public String toString() {
        return "Document " + getFullPath();
    }
}
