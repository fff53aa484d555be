package xDB_9_0_1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDSource;
import org.w3c.dom.Element;

/**
 * An XNI DTD handler that stores the DTD of a parsed document as schema documents: one for the
 * internal subset and one for the external subset. Each declaration becomes an element below the
 * root <code>schema</code> element:
 * <ul>
 * <li><code>element</code>: <code>name</code>, <code>ext:contentModel</code> (see
 * {@link ElementDeclaration});</li>
 * <li><code>attribute</code>: <code>name</code>, <code>ext:element</code>, <code>ext:type</code>,
 * <code>ext:defaultType</code>, <code>ext:defaultValue</code> (see
 * {@link AttributeDeclaration});</li>
 * <li><code>ext:entity</code>: <code>name</code> (parameter entities start with '%'), and
 * <code>ext:value</code> or <code>ext:publicId</code>, <code>ext:systemId</code> and
 * <code>ext:notation</code>; for external entities also <code>ext:inputEncoding</code>,
 * <code>ext:xmlEncoding</code> and <code>ext:xmlVersion</code> once they are read;</li>
 * <li><code>ext:notation</code>: <code>name</code>, <code>ext:publicId</code>,
 * <code>ext:systemId</code>.</li>
 * </ul>
 * Processing instructions of the DTD, and its comments unless the comments parameter is off,
 * are kept as such.
 */
public class DtdBuilder implements XMLDTDHandler, DtdListener {

    /** Namespace of the unprefixed declaration names. */
    static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

    /** Namespace of the extension attributes and elements. */
    static final String EXTENSION_NS = SchemaHelper.getNamespaceURI("ext:");

    public static final String ENTITY = "ext:entity";
    public static final String NOTATION = "ext:notation";
    public static final String VALUE = "ext:value";
    public static final String PUBLIC_ID = "ext:publicId";
    public static final String SYSTEM_ID = "ext:systemId";
    public static final String NOTATION_NAME = "ext:notation";
    public static final String INPUT_ENCODING = "ext:inputEncoding";
    public static final String XML_ENCODING = "ext:xmlEncoding";
    public static final String XML_VERSION = "ext:xmlVersion";

    private final MinetraDomImplementation domImplementation;
    private final DomBuilder domBuilder;
    private final MinetraDomParser config;

    private XMLDTDSource dtdSource;
    private SchemaDocument internalSubset;
    private SchemaDocument externalSubset;
    private boolean externalSubsetStored;
    private boolean internalSubsetOnly;
    private boolean inExternalSubset;

    /** Entity declarations by name, of both subsets, to record how the entities were read. */
    private final Map<String, Element> entities = new HashMap<String, Element>();

    /** Names of the entities whose references the document builder completed. */
    private final Set<String> referencedEntities = new HashSet<String>();

    public DtdBuilder(MinetraDomImplementation domImplementation, DomBuilder domBuilder, MinetraDomParser config) {
        this.domImplementation = domImplementation;
        this.domBuilder = domBuilder;
        this.config = config;
    }

    /**
     * Only the internal subset is stored; declarations of the external subset are left out.
     */
    public void setInternalSubsetOnly() {
        internalSubsetOnly = true;
    }

    /**
     * The external subset is a DTD the catalog already holds; it is not stored again.
     */
    public void setExternalSubsetStored(SchemaDocument stored) {
        externalSubset = stored;
        externalSubsetStored = true;
    }

    /**
     * Returns the stored internal subset, or null if the document has none.
     */
    public SchemaDocument getInternalSubset() {
        return internalSubset;
    }

    /**
     * Returns the stored external subset, or null if the document has none.
     */
    public SchemaDocument getExternalSubset() {
        return externalSubset;
    }

    /**
     * Returns the names of the entities referenced in the document content.
     */
    public Set<String> getReferencedEntities() {
        return referencedEntities;
    }

    //------------------------------------------------------- DtdListener

    public void setEntityEncoding(String name, String encoding) {
        Element entity = entities.get(name);
        if (entity != null && encoding != null) {
            setAttribute(entity, INPUT_ENCODING, encoding);
        }
    }

    public void setEntityDecl(String name, String version, String encoding) {
        Element entity = entities.get(name);
        if (entity == null) {
            return;
        }
        if (version != null) {
            setAttribute(entity, XML_VERSION, version);
        }
        if (encoding != null) {
            setAttribute(entity, XML_ENCODING, encoding);
        }
    }

    public void endEntity(EntityRefNode entityRef) {
        referencedEntities.add(entityRef.getNodeName());
    }

    //------------------------------------------------------- XMLDTDHandler

    public void startDTD(XMLLocator locator, Augmentations augs) throws XNIException {
        inExternalSubset = false;
        entities.clear();
    }

    public void startParameterEntity(String name, XMLResourceIdentifier identifier, String encoding,
            Augmentations augs) throws XNIException {
        // Declarations of parameter entities belong to the subset that references them.
    }

    public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
        // The text declaration of an external parameter entity or of the external subset; the
        // encoding of the stored DTD is that of the database.
    }

    public void endParameterEntity(String name, Augmentations augs) throws XNIException {
        // See startParameterEntity.
    }

    public void startExternalSubset(XMLResourceIdentifier identifier, Augmentations augs)
            throws XNIException {
        inExternalSubset = true;
    }

    public void endExternalSubset(Augmentations augs) throws XNIException {
        inExternalSubset = false;
    }

    public void comment(XMLString text, Augmentations augs) throws XNIException {
        if (!config.getBoolean("comments")) {
            return;
        }
        Element root = currentRoot();
        if (root != null) {
            root.appendChild(root.getOwnerDocument().createComment(text.toString()));
        }
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs)
            throws XNIException {
        Element root = currentRoot();
        if (root != null) {
            root.appendChild(root.getOwnerDocument().createProcessingInstruction(target,
                    data == null ? "" : data.toString()));
        }
    }

    public void elementDecl(String name, String contentModel, Augmentations augs) throws XNIException {
        Element decl = createDeclaration("element", name);
        if (decl != null && contentModel != null) {
            setAttribute(decl, ElementDeclaration.CONTENT_MODEL, contentModel);
        }
    }

    public void startAttlist(String elementName, Augmentations augs) throws XNIException {
        // Each attribute declaration names its element.
    }

    public void attributeDecl(String elementName, String attributeName, String type,
            String[] enumeration, String defaultType, XMLString defaultValue,
            XMLString nonNormalizedDefaultValue, Augmentations augs) throws XNIException {
        Element decl = createDeclaration("attribute", attributeName);
        if (decl == null) {
            return;
        }
        setAttribute(decl, AttributeDeclaration.ELEMENT, elementName);
        setAttribute(decl, AttributeDeclaration.TYPE, typeOf(type, enumeration));
        if (defaultType != null) {
            setAttribute(decl, AttributeDeclaration.DEFAULT_TYPE, defaultType);
        }
        XMLString value = nonNormalizedDefaultValue != null ? nonNormalizedDefaultValue : defaultValue;
        if (value != null && !"#IMPLIED".equals(defaultType) && !"#REQUIRED".equals(defaultType)) {
            setAttribute(decl, AttributeDeclaration.DEFAULT_VALUE, value.toString());
        }
    }

    public void endAttlist(Augmentations augs) throws XNIException {
        // See startAttlist.
    }

    public void internalEntityDecl(String name, XMLString text, XMLString nonNormalizedText,
            Augmentations augs) throws XNIException {
        Element decl = createDeclaration(ENTITY, name);
        if (decl != null) {
            XMLString value = nonNormalizedText != null ? nonNormalizedText : text;
            setAttribute(decl, VALUE, value.toString());
            remember(name, decl);
        }
    }

    public void externalEntityDecl(String name, XMLResourceIdentifier identifier, Augmentations augs)
            throws XNIException {
        Element decl = createDeclaration(ENTITY, name);
        if (decl != null) {
            setIds(decl, identifier);
            remember(name, decl);
        }
    }

    public void unparsedEntityDecl(String name, XMLResourceIdentifier identifier, String notation,
            Augmentations augs) throws XNIException {
        Element decl = createDeclaration(ENTITY, name);
        if (decl != null) {
            setIds(decl, identifier);
            setAttribute(decl, NOTATION_NAME, notation);
            remember(name, decl);
        }
    }

    public void notationDecl(String name, XMLResourceIdentifier identifier, Augmentations augs)
            throws XNIException {
        Element decl = createDeclaration(NOTATION, name);
        if (decl != null) {
            setIds(decl, identifier);
        }
    }

    public void startConditional(short type, Augmentations augs) throws XNIException {
        // Declarations of included sections are reported one by one; ignored sections are left
        // out of the stored DTD.
    }

    public void ignoredCharacters(XMLString text, Augmentations augs) throws XNIException {
        // See startConditional.
    }

    public void endConditional(Augmentations augs) throws XNIException {
        // See startConditional.
    }

    public void endDTD(Augmentations augs) throws XNIException {
        inExternalSubset = false;
        // The builder is inside the DTD from the doctype declaration until the next content
        // event; the DTD is complete here.
        domBuilder.setInsideDtd(false);
    }

    public void setDTDSource(XMLDTDSource source) {
        dtdSource = source;
    }

    public XMLDTDSource getDTDSource() {
        return dtdSource;
    }

    //------------------------------------------------------- PRIVATE METHODS

    /**
     * Returns the root element of the subset being read, creating the subset's schema document
     * on first use, or null if the declarations of this subset are not stored.
     */
    private Element currentRoot() {
        if (inExternalSubset) {
            if (internalSubsetOnly || externalSubsetStored) {
                return null;
            }
            if (externalSubset == null) {
                externalSubset = createSchemaDocument();
            }
            return (Element) externalSubset.getDocumentElement();
        }
        if (internalSubset == null) {
            internalSubset = createSchemaDocument();
        }
        return (Element) internalSubset.getDocumentElement();
    }

    private SchemaDocument createSchemaDocument() {
        Catalog catalog = domImplementation.getCatalog();
        SchemaDocument doc = catalog.createSchemaDocument(true);
        if (doc.getDocumentElement() == null) {
            doc.appendChild(doc.createElementNS(SCHEMA_NS, "schema"));
        }
        return doc;
    }

    private Element createDeclaration(String kind, String name) {
        Element root = currentRoot();
        if (root == null) {
            return null;
        }
        Element decl = root.getOwnerDocument().createElementNS(SchemaHelper.getNamespaceURI(kind), kind);
        decl.setAttributeNS(null, "name", name);
        root.appendChild(decl);
        return decl;
    }

    /**
     * The first declaration of an entity is binding; later ones are kept but not recorded.
     */
    private void remember(String name, Element decl) {
        if (!entities.containsKey(name)) {
            entities.put(name, decl);
        }
    }

    private static void setIds(Element decl, XMLResourceIdentifier identifier) {
        if (identifier == null) {
            return;
        }
        if (identifier.getPublicId() != null) {
            setAttribute(decl, PUBLIC_ID, identifier.getPublicId());
        }
        if (identifier.getLiteralSystemId() != null) {
            setAttribute(decl, SYSTEM_ID, identifier.getLiteralSystemId());
        }
    }

    private static void setAttribute(Element decl, String qualifiedName, String value) {
        decl.setAttributeNS(SchemaHelper.getNamespaceURI(qualifiedName), qualifiedName, value);
    }

    /**
     * Writes an attribute type as a DTD does: CDATA, ID, ..., "(a|b)" for an enumeration and
     * "NOTATION (a|b)" for a notation type.
     */
    private static String typeOf(String type, String[] enumeration) {
        if (enumeration == null || enumeration.length == 0) {
            return type;
        }
        StringBuilder sb = new StringBuilder();
        if ("NOTATION".equals(type)) {
            sb.append("NOTATION ");
        }
        sb.append('(');
        for (int i = 0; i < enumeration.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            sb.append(enumeration[i]);
        }
        sb.append(')');
        return sb.toString();
    }
}
