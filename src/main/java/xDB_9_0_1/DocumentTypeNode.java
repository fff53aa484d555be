package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraDocumentTypeIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;

import java.util.Objects;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * The document type of a document. A document keeps its doctype in its own fields (name, public
 * id, system id and the internal subset); this node has no storage of its own. Made by create it
 * stands alone and holds the values itself; made by of it reads and writes the fields of its
 * document.
 */
public class DocumentTypeNode extends StoredNode implements MinetraDocumentTypeIf {

    /** The document whose fields this node shows, or null for a doctype that stands alone. */
    private final StoredDocument document;

    private String name;

    private String publicId;

    private String systemId;

    private SchemaDocument schemaDocument;

    private DocumentTypeNode(StoredDocument document, String name, String publicId, String systemId) {
        super(null, 0);
        this.document = document;
        this.name = name;
        this.publicId = publicId;
        this.systemId = systemId;
    }

    /** A doctype that belongs to no document yet (DOMImplementation.createDocumentType). */
    public static DocumentTypeNode create(String qualifiedName, String publicId, String systemId) {
        return new DocumentTypeNode(null, qualifiedName, publicId, systemId);
    }

    /** The doctype of the given document, read and written through the document's fields. */
    public static DocumentTypeNode of(StoredDocument document) {
        return new DocumentTypeNode(document, null, null, null);
    }

    /* ---------- values ---------- */

    public String getName() {
        return document != null ? document.getDoctypeName() : name;
    }

    public String getPublicId() {
        return document != null ? document.getDoctypePublicId() : publicId;
    }

    public String getSystemId() {
        return document != null ? document.getDoctypeSystemId() : systemId;
    }

    /** The DTD of the internal subset, or null. */
    public SchemaDocument getSchemaDocument() {
        return document != null ? document.getInternalSubset() : schemaDocument;
    }

    public void setPublicId(String newPublicId) {
        if (document != null) {
            document.checkWritable();
            document.setDoctypePublicId(newPublicId);
        }
        else {
            publicId = newPublicId;
        }
    }

    public void setSystemId(String newSystemId) {
        if (document != null) {
            document.checkWritable();
            // the document writes all doctype fields at once: write them from a copy
            DocumentTypeNode copy = detachedCopy();
            copy.systemId = newSystemId;
            document.setDoctype(copy);
        }
        else {
            systemId = newSystemId;
        }
    }

    /** Sets the DTD of the internal subset; it takes the public id of this doctype. */
    public void setInternalSubset(SchemaDocument sd) {
        if (sd != null) {
            sd.setPublicId(getPublicId());
        }
        if (document != null) {
            document.checkWritable();
            document.setInternalSubset(sd);
        }
        else {
            schemaDocument = sd;
        }
    }

    /** The text of the internal subset's declarations, or null when there is none. */
    public String getInternalSubset() {
        SchemaDocument sd = getSchemaDocument();
        return sd == null ? null : DtdWriter.write(sd.getDocumentElement());
    }

    private DocumentTypeNode detachedCopy() {
        DocumentTypeNode copy = create(getName(), getPublicId(), getSystemId());
        copy.schemaDocument = getSchemaDocument();
        return copy;
    }

    /** Entities are not kept in the database: the map is always empty. */
    public MinetraNamedNodeMapIf getEntities() {
        return new EmptyMap();
    }

    /** Notations are not kept in the database: the map is always empty. */
    public MinetraNamedNodeMapIf getNotations() {
        return new EmptyMap();
    }

    /* ---------- node ---------- */

    @Override
    public StoredDocument getDocument() {
        return document;
    }

    @Override
    public StoredNode getParentNode() {
        return document;
    }

    @Override
    public short getNodeType() {
        return Node.DOCUMENT_TYPE_NODE;
    }

    @Override
    public String getNodeName() {
        return getName();
    }

    @Override
    public String getNodeValue() {
        return null;
    }

    @Override
    public void setNodeValue(String value) {
        // a doctype has no value (DOM)
    }

    @Override
    public String getTextContent() {
        return null;
    }

    @Override
    public MinetraNodeIf cloneNode(boolean deep) {
        return detachedCopy();
    }

    @Override
    public boolean getReadOnly() {
        return document != null && document.getReadOnly();
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The read-only state of a doctype is that of its document");
    }

    @Override
    public DocumentTypeNode cloneFor(AbstractSession session) {
        if (document == null) {
            return detachedCopy();
        }
        return of((StoredDocument) document.cloneFor(session));
    }

    /** The document writes its doctype fields itself. */
    @Override
    public ChainedStage serializeValue(Serializer serializer, ChainedStage stack) {
        throw new MinetraException(2, "A doctype is serialized with its document");
    }

    @Override
    public DeserializeStack deserializeValue(Deserializer deserializer, DeserializeStack stack) {
        throw new MinetraException(2, "A doctype is serialized with its document");
    }

    @Override
    public int hashCode() {
        return document != null ? document.hashCode() * 31 + 10 : Objects.hash(name, publicId, systemId);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DocumentTypeNode)) {
            return false;
        }
        DocumentTypeNode other = (DocumentTypeNode) o;
        if (document != null || other.document != null) {
            return document != null && document.equals(other.document);
        }
        return this == other;
    }

    @Override
    public String describe() {
        return getClass().getName() + "(" + getName() + ")";
    }

    /** A named node map without entries. */
    private static final class EmptyMap implements MinetraNamedNodeMapIf {

        public MinetraNodeIf getNamedItem(String name) {
            return null;
        }

        public MinetraNodeIf setNamedItem(Node arg) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The map is read-only");
        }

        public MinetraNodeIf removeNamedItem(String name) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No item " + name);
        }

        public MinetraNodeIf item(int index) {
            return null;
        }

        public int getLength() {
            return 0;
        }

        public MinetraNodeIf getNamedItemNS(String namespaceURI, String localName) {
            return null;
        }

        public MinetraNodeIf setNamedItemNS(Node arg) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The map is read-only");
        }

        public MinetraNodeIf removeNamedItemNS(String namespaceURI, String localName) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "No item {" + namespaceURI + "}" + localName);
        }
    }
}
