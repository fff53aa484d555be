/*
 * Receives Xerces XNI parse events and builds a stored document tree from them. A stack holds the
 * open parents: the document is pushed at startDocument, accepted or skipped elements at
 * startElement, and entity reference nodes at startGeneralEntity when entity nodes are kept.
 * Character data is collected in a growable buffer and turned into a text or CDATA node by
 * flushText, which runs before each structural event so nodes keep source order. An LSParserFilter
 * can accept, skip or reject nodes; a rejected element sets skip state that makes handlers ignore
 * events until its matching end tag. Every failure leaves as a MinetraXMLException carrying the
 * locator's line and column when a locator is set.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNodeCallbackIf;

import java.util.EmptyStackException;
import java.util.Stack;

import javax.xml.XMLConstants;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.ItemPSVI;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSParserFilter;

/**
 * An XNI document handler for Xerces that builds the DOM. Errors are thrown
 * as MinetraXMLException.
 */
public class DomBuilder implements XMLDocumentHandler
{

    //------------------------------------------------------- CLASSES

    /**
     * A record containing the current parent and its information.
     */
    private static final class StackElement
    {
        /**
         * The open parent; it may not be attached to the tree yet, see currentStackElement.
         */
        private final StoredNode node;
        /**
         * True when the element's schema type allows element content only; shouldFlushText then
         * drops whitespace-only text inside it.
         */
        private final boolean elementContentOnly;
        /**
         * Entity identifier whose expanded system id startElement may copy into xml:base on child
         * elements; set while an entity is open.
         */
        private XMLResourceIdentifier baseId;

        private StackElement(final StoredNode node, final boolean elementContentOnly)
        {
            this.node = node;
            this.elementContentOnly = elementContentOnly;
        }

        public static StoredNode getNode(final StackElement stackElement)
        {
            return stackElement.node;
        }

        public static XMLResourceIdentifier getBaseId(final StackElement stackElement)
        {
            return stackElement.baseId;
        }

        /**
         * Returns the id it stores so the caller can chain the call.
         */
        public static XMLResourceIdentifier setBaseId(final StackElement stackElement,
            final XMLResourceIdentifier id)
        {
            stackElement.baseId = id;
            return id;
        }

        public static boolean isElementContentOnly(final StackElement stackElement)
        {
            return stackElement.elementContentOnly;
        }
    }
    
    
//------------------------------------------------------- FIELDS

    /** The DOM implementation creating the document. */
    private final MinetraDomImplementation implementation;

    /** The document to build. */
    private StoredDocument document;

    /** The current stack elements. */
    private final Stack<StackElement> stack;

    /** Where to report notifications to. */
    private TreeNotifier notifier;

    /** Where to report doctypes to. */
    private DtdListener dtdHandler;

    /** The feature manager. */
    private final MinetraDomParser config;
    
    /** The document locator. */
    private XMLLocator locator;

    /** If we have encountered any Augmentations. */
    private boolean hasAugmentations;

    /** The systemID of the doctype declaration. */
    private String systemId;
    
    /** The publicID of the doctype declaration. */
    private String publicId;

    /** Name of the parsed entity. */
    private String entityName;

    /** The element we skipped. */
    private Element skippedElement;
    
    /** The depth of the skipped stack. */
    private int skipDepth;

    /** If we're inside a DTD. */
    private boolean insideDtd;
    
    /** The current text to be flushed. */
    private char[] textBuffer = new char[16];

    /** The text index. */
    private int textLength;

    /** If all text is whitespace. */
    private boolean allWhitespace = true;
        
    /** If we're inside a CDATA section. */
    private boolean inCdata;
    
    /**
     * Enable namespaces attributes (xmlns:) in documents. 
     */
    private boolean namespaceDeclarations;

    /**
     * Enable namespace aware parsing. 
     */
    private boolean namespaces;
    
    /**
     * Enable the creation of PSVI for nodes. 
     */
    private boolean psviEnabled;

    /**
     * Enable validation if a schema is found in the document.
     */
    private boolean validateIfSchema;

    /**
     * Enable validation. 
     */
    private boolean validate;

    /**
     * Enable whitespace in element content. 
     */
    private boolean elementContentWhitespace;

    /**
     * Keep entity reference nodes in the document. 
     */
    private boolean entities;

    /**
     * Enable raw attributes. 
     */
    private boolean rawAttributes;
    
    //------------------------------------------------------- METHODS

    public DomBuilder(final MinetraDomImplementation implementation, final MinetraDomParser config) {
        this.config = config;
        stack = new Stack<StackElement>();
        this.implementation = implementation;
    }
    
    /**
     * Runs at each startDocument, so parameter changes take effect on the next parse.
     * validateIfSchema uses a non-short-circuit or and is true when either validate or
     * validate-if-schema is set.
     */
    private void readFeatures() {
        namespaceDeclarations = config.getBoolean("namespace-declarations");
        namespaces = config.getBoolean("namespaces");
        psviEnabled = config.getBoolean("minetra-psvi");
        validateIfSchema = config.getBoolean("validate") |
            config.getBoolean("validate-if-schema");
        validate = config.getBoolean("validate");
        elementContentWhitespace = config.getBoolean("element-content-whitespace");
        entities = config.getBoolean("entities");
        rawAttributes = config.getBoolean("minetra-raw-attributes");
    }
    
    

    //------------------------------------------------------- XMLDocumentHandler

    public void startDocument(final XMLLocator locator,
                              final String encoding,
                              final NamespaceContext context,
                              final Augmentations augs) {
        readFeatures();
        try {
            // A document set through setDocument is filled in place; only when none is set is a
            // new one created.
            if (document == null) {
    
                document = implementation.createDocument(null, null, null);
                
                if (psviEnabled && namespaces) {
                    final DomConfiguration config = document.getDomConfig();
                    config.setParameter("minetra-psvi",
                        Boolean.TRUE);
                }
            }

            this.locator = locator;
            // The document is the bottom stack entry, and endDocument pops it.
            pushNode(document);

            document.setInputEncoding(encoding);
            document.setDocumentURI(locator.getExpandedSystemId());
    
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    public void xmlDecl(final String version,
                        final String encoding,
                        final String standalone,
                        final Augmentations augs) {
        document.setXmlVersion(version);
        document.setXmlEncoding(encoding);
        // Only the exact string yes gives true; null or no gives false.
        document.setXmlStandalone("yes".equals(standalone));
    }

    public void doctypeDecl(final String rootElement,
                            final String publicId,
                            final String systemId,
                            final Augmentations augs) {

        // The fatal error goes to the user's handler when one is set; in every case the document
        // is then rejected and the doctype is not built.
        if(config.getBoolean("disallow-doctype")){
            // When disallow-doctype is set, the error goes to the user's handler if there is one,
            // and then throwError always throws, so no doctype node is made.
            final DOMErrorHandler userHandler = (DOMErrorHandler)config.getParameter("error-handler");

            if(userHandler!=null) {
                final DomErrorImpl error = new DomErrorImpl(
                    DOMError.SEVERITY_FATAL_ERROR,
                    "Doctype encountered while 'disallow-doctype' set",
                    null, null, null,
                    new DOMLocatorImpl(currentNode(false)));
                error.setType("doctype-not-allowed");

                userHandler.handleError(error);

            }
            throwError("Doctype encountered while 'disallow-doctype' set", this.locator, null);
        }
        
        this.publicId = publicId;
        this.systemId = systemId;

        final StoredNode parent = currentNode(false);
        // A doctype can only be a direct child of the document.
        if (!(parent instanceof StoredDocument))
            throwError("Document type not a child of document", this.locator, null);
        final StoredDocument doc = (StoredDocument)parent;
        final DocumentTypeNode docType = doc.createDocumentType(rootElement, publicId, systemId);
        doc.appendChild(docType, false);
        setInsideDtd(true);
    }


    public void comment(final XMLString text, final Augmentations augs) {
        if (isSkipping()) {
            return;
        }

        // With the comments feature off, comments are dropped.
        if (!config.getBoolean("comments")) {
            return;
        }

        final String txt = new String(text.ch, text.offset, text.length);

        try {
            // Pending text is flushed first so it comes before the new node in the tree.
            flushText();
            final StoredNode parent = currentNode(true);
            final CommentNode comment = document.createComment(txt);
            parent.appendChild(comment, false);
            applyNodeFilter(comment);
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    public void processingInstruction(final String target,
                                      final XMLString data,
                                      final Augmentations augs) {
        if (isSkipping()) {
            return;
        }

        try {
            flushText();
            final StoredNode parent = currentNode(true);
            final StoredNode pi = document.createProcessingInstruction(target,
                    data.toString());
            parent.appendChild(pi, false);
            applyNodeFilter(pi);
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }
    
    public void startElement(final QName element,
            final XMLAttributes attributes,
            final Augmentations augs) {
        // Recorded before the skip check, so augmentations inside a rejected subtree still count.
        if (augs != null) {
            hasAugmentations = true;
        }

        // Inside a rejected element, only the nesting depth is tracked, so the matching end tag
        // can be found.
        if (isSkipping()) {
            skipDepth++;
            return;
        }

        try {
            flushText();

            final StackElement parentStackElement = currentStackElement(true);
            final StoredNode parent = StackElement.getNode(parentStackElement);

            // When validation is on and an element arrives without augmentations, PSVI is switched
            // off for the rest of the document, both here and in the document's configuration.
            if (psviEnabled && augs == null && this.validate) {
                psviEnabled = false;
                final DomConfiguration config = document.getDomConfig();
                config.setParameter("minetra-psvi", Boolean.FALSE);
            }

            final ElementNode elem = createElement(element.uri, element.rawname);
            final XMLResourceIdentifier identifier = StackElement.getBaseId(parentStackElement);
            // Inside an entity with an expanded system id, xml:base is added when
            // minetra-insert-xmlbase is set, unless the element already carries its own xml:base.
            if (identifier != null) {
                final String expandedSystemId = identifier.getExpandedSystemId();
                if (expandedSystemId != null)
                    if (config.getBoolean("minetra-insert-xmlbase"))
                        if (attributes.getIndex("xml:base") == -1) {
                            final AttributeNode attribute = document.createAttribute(
                                    "http://www.w3.org/XML/1998/namespace",
                                    "xml:base", expandedSystemId,
                                    null, false,
                                    0, true);
                            elem.setAttributeNode(attribute, true);
                        }
            }
            addAttributes(attributes, elem);

            short acceptCode = LSParserFilter.FILTER_ACCEPT;
            final LSParserFilter nodeFilter = config.getFilter();
            // Children of the document are never passed to the filter, and they are not appended
            // here either; endElement appends them after their content is built.
            if (nodeFilter != null && !(parent instanceof Document)) {
                acceptCode = nodeFilter.startElement(elem);
            }

            if (acceptCode == LSParserFilter.FILTER_ACCEPT) {
                if (!(parent instanceof Document))
                    parent.appendChild(elem, false);
                notifyNode(elem, false);
            }

            // Accepted and skipped elements are both pushed, so their children are handled. A
            // skipped element is never attached, and currentStackElement then gives its children
            // to the nearest attached ancestor.
            if (acceptCode != LSParserFilter.FILTER_REJECT) {
                boolean elementContentOnly = false;
                if (augs != null) {
                    final ElementPSVI elemPSVI = (ElementPSVI)augs.getItem("ELEMENT_PSVI");
                    if (elemPSVI != null) {
                        final XSTypeDefinition type = elemPSVI.getTypeDefinition();
                        if (type instanceof XSComplexTypeDefinition) {
                            final XSComplexTypeDefinition complex = (XSComplexTypeDefinition)type;
                            if (complex.getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT) {
            
                                elementContentOnly = true;
                            }
                        }
                    }
                }
                stack.push(new StackElement(elem, elementContentOnly));
            } else {
                // A rejected element is not pushed; the skip state ignores all events until its
                // end tag.
                skippedElement = elem;
            }
        }
        catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    /**
     * Handled as a start tag followed by an end tag, so filtering and skipping behave the same as
     * for an element with no content.
     */
    public void emptyElement(final QName element, final XMLAttributes attributes, final Augmentations augs) {
        startElement(element, attributes, augs);
        endElement(element, augs);
    }

    public void startGeneralEntity(final String name,
                                   final XMLResourceIdentifier identifier, final String encoding,
                                   final Augmentations augs) {
        // Stored so textDecl can name the entity whose text declaration it reports.
        entityName = name;

        // The encoding is reported before the skip check, so it reaches the DTD listener even
        // inside a rejected subtree.
        if (encoding != null && dtdHandler != null) {
            dtdHandler.setEntityEncoding(name, encoding);
        }

        if (isSkipping()) {
            return;
        }

        if (entities) {

            try {
                flushText();
                final EntityRefNode er = document.createEntityRef(name);
                final StoredNode parent = currentNode(true);
                parent.appendChild(er, false);
                // The entity reference is pushed so its content builds under it, and its
                // identifier becomes the base id for xml:base insertion.
                final StackElement stackElement = new StackElement(er, false);
                StackElement.setBaseId(stackElement, identifier);
                stack.push(stackElement);
            } catch (final Exception e) {
                throwError(e.getMessage(), this.locator, e);
            }

        } else {
            // Without entity nodes, the identifier is stored on the current in-tree parent until
            // endGeneralEntity clears it.
            final StackElement stackElement = currentStackElement(true);
            StackElement.setBaseId(stackElement, identifier);
        }
    }

    public void textDecl(final String version, final String encoding, final Augmentations augs) {
        final String name = entityName;
        if (version != null || encoding != null) {
            if(dtdHandler!=null){
                dtdHandler.setEntityDecl(name, version, encoding);
            }
        }
    }

    public void endGeneralEntity(final String name, final Augmentations augs) {

        if (isSkipping()) {
            return;
        }
        EntityRefNode result = null;
        if (entities) {

            try {
                final StoredNode er = currentNode(false);
                // The top of the stack must be the entity reference opened by startGeneralEntity;
                // anything else means unbalanced events.
                if (er.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                    flushText();
                    result = (EntityRefNode)popNode();
                    result.setComplete(true);
                    applyNodeFilter(result);
                } else {
                    throwError("mismatch begin end ParsedEntity", this.locator, null);
                }
            } catch (final Exception e) {
                throwError(e.getMessage(), this.locator, e);
            }
        } else {
            final StackElement stackElement = currentStackElement(true);
            StackElement.setBaseId(stackElement, null);
        }
        
        
        // The DTD listener only hears about completed entity reference nodes, so nothing is sent
        // when entity nodes are not kept.
        if(result!=null){
            if(dtdHandler!=null){
                dtdHandler.endEntity(result);
            }
        }
    }

    public void characters(final XMLString text, final Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            appendText(text.ch, text.offset, text.length);
            // Any text from this handler clears the whitespace flag, even if the chars are all
            // whitespace.
            allWhitespace = false;
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    public void ignorableWhitespace(final XMLString text, final Augmentations augs) {
        if (isSkipping()) {
            return;
        }
        try {
            // Whitespace Xerces reports as ignorable is kept only when element-content-whitespace
            // is set; otherwise it is dropped.
            if (elementContentWhitespace) {
                appendText(text.ch, text.offset, text.length);
            }
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    public void endElement(final QName element, final Augmentations augs) {
        StoredNode node = null;
        
        if (isSkipping()) {
            // Depth zero means this end tag closes the rejected element itself. For a rejected a
            // holding b, start b raises the depth to 1, end b lowers it to 0, and end a clears the
            // skip state.
            if (skipDepth == 0) {
                skippedElement = null;
                return;
            }
            skipDepth--;
            return;
        }

        try {
            // The notifier hears about the element before its trailing text is flushed and it is
            // popped.
            notifyCurrentNode();
            flushText();
            node = popNode();

            if (node instanceof Element) {
                // A child of the document is appended only now, with its whole subtree built;
                // startElement left it unattached.
                if(currentNode(false) instanceof Document) {
                    currentNode(false).appendChild(node,true);
                }
                applyNodeFilter(node);
                
            } else if (!(node instanceof Text)) {
                throwError("mismatch begin end Element " + node, locator, null);
            }
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }

        if (augs != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final ElementPSVI elemPSVI = (ElementPSVI)augs.getItem("ELEMENT_PSVI");
                if (elemPSVI != null) {
                    if (psviEnabled) {
                        ((ElementNode)node).applyPsvi(elemPSVI);
                    }
                    if (elemPSVI.getSchemaInformation() != null) {
                    }
                }
            }
        }
    }

    public void startCDATA(final Augmentations augs) {
        if (isSkipping()) {
            return;
        }
            
        try {
            // With cdata-sections off, CDATA content is merged into the surrounding text node.
            if (config.getBoolean("cdata-sections")) {
                flushText();
                inCdata = true;
            }
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    public void endCDATA(final Augmentations augs) {
        if (isSkipping()) {
            return;
        }

        try {
            // Flushing while inCdata is set turns the buffered content into a CDATA section.
            if (inCdata) {
                flushText();
                inCdata = false;
            } else if (config.getBoolean("cdata-sections")) {
                throwError("mismatch begin end CDATA", locator, null);
            }
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }
    }

    public void endDocument(final Augmentations augs) {
        try {
            flushText();
            // Removes the document pushed in startDocument.
            popNode();
        } catch (final Exception e) {
            throwError(e.getMessage(), this.locator, e);
        }

        DomConfiguration.finishDocument(document, false);
    }

    public void setDocumentSource(final XMLDocumentSource source) {
        // Ignore.
    }

    public XMLDocumentSource getDocumentSource() {
        return null;
    }



    //------------------------------------------------------- OTHER METHODS
    
    
    /**
     * Set the DOM notification handler
     */
    public void setErrorHandler(final TreeNotifier errorHandler) {
        notifier = errorHandler;
    }

    /**
     * Set the DOM doctype handler
     */
    public void setDtdHandler(final DtdListener dtdHandler) {
        this.dtdHandler = dtdHandler;
    }
        

    /**
     * Set the document to use.
     */
    public void setDocument(final StoredDocument document) {
        this.document = document;
    }

    /**
     * Return the document to use.
     */
    public StoredDocument getDocument() {
        return document;
    }
    
    /**
     * Return the system id of the doctype.
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Sets the public id of the doctype.
     */
    public void setPublicId(final String publicId) {
        this.publicId = publicId;
    }

    /**
     * Return the public id of the doctype.
     */
    public String getPublicId() {
        // When minetra-ignore-catalog is set, the public id is hidden and null is returned even
        // though it is stored.
        if (!config.getBoolean("minetra-ignore-catalog")) {
            return publicId;
        }
        return null;
    }
    
    
    public void setInsideDtd(final boolean insideDtd) {
        this.insideDtd = insideDtd;
    }
    

    public boolean isInsideDtd() {
        return insideDtd;
    }
    
    // ----------------------------------------------------------------- PRIVATE METHODS

    /**
     * Notify the notifier that text changed.
     */
    private void notifyTextChanged() {
        if (notifier != null) {
            // A null node with postponed set tells the notifier that buffered text grew without a
            // node being made yet.
            notifier.onNode(null, true);
        }
    }

    /**
     * Notify the notifier.
     */
    private void notifyNode(final Node node, final boolean postponed) {
        if (notifier != null) {
            notifier.onNode(node, postponed);
        }
    }
    
    /**
     * Notify the notifier of the current node.
     */
    private void notifyCurrentNode() {
        if (notifier != null && !stack.empty()) {
            notifier.onNode(currentNode(false), false);
        }
    }
    
    /**
     * Indicates if we're skipping.
     */
    private boolean isSkipping() {
        // Every call also resets insideDtd to false, so the first event handler that checks
        // skipping ends the DTD state set by doctypeDecl.
        insideDtd = false;
        return skippedElement != null;
    }

    /**
     * Create an element object. First creates an element and possiblity puts it
     * in the newly passed namespace.
     */
    private ElementNode createElement(final String namespaceURI, final String qName) {
        final ElementNode element;
        if (namespaces) {
            // An empty namespace URI from the parser becomes null, meaning no namespace.
            final String uri = normalizeNamespace(namespaceURI);
            element = document.createElementNode(uri, qName, false, true);
        } else {
            element = document.createElementNode(null, qName, false, false);
        }
        return element;
    }

    /**
     * Adds the attributes to the current document.
     */
    private void addAttributes(final XMLAttributes attrs, final ElementNode element) {
        for (int i = 0; i < attrs.getLength(); i++) {
            final String attributeName = attrs.getQName(i);
            final boolean specified = attrs.isSpecified(i);
            final String attValue = attrs.getValue(i);
            final String nonNormalizedValue;
            // A raw value is kept only when minetra-raw-attributes is on and the parser's
            // non-normalized value exists and differs from the normalized one; otherwise it is
            // null.
            final String rawValue =
                (!rawAttributes || (nonNormalizedValue = attrs.getNonNormalizedValue(i)) == null
                 || nonNormalizedValue.equals(attValue)) ?
                        null : nonNormalizedValue;

            Attr attribute = null;

            AttributePSVI attrPSVI = null;
            if (attrs.getAugmentations(i) != null) {
                attrPSVI = (AttributePSVI)attrs.getAugmentations(i).getItem("ATTRIBUTE_PSVI");
              }

            int attrType;
            // Without schema type information, the DTD type name decides the type code. With it, a
            // type outside the XML Schema namespace is reduced to its primitive type name first.
            if (attrPSVI == null || attrPSVI.getTypeDefinition() == null) {
                attrType = StoredAttribute.typeCode(attrs.getType(i));
            } else {
                final XSTypeDefinition typeDef = attrPSVI.getTypeDefinition();
                String typeName = attrPSVI.getTypeDefinition().getName() ;
                if (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(typeDef.getNamespace())) {
                    typeName = AbstractTypedNode.getPrimitiveTypeName(typeDef);
                }
                attrType = StoredAttribute.typeCode(typeName);
                // The schema-derived code 15 is stored as 0.
                if (attrType == 15) {
                    attrType = 0;
                }
            }
            
            if (namespaces) {
                
                final String parserURI = attrs.getURI(i);
                // Attributes named xmlns or xmlns: prefix that come without a namespace URI are
                // put in the XMLNS namespace, so isNamespaceDeclaration recognises them.
                final String attrURI = (
                        !(attributeName.equals("xmlns") || attributeName.startsWith("xmlns:"))
                        || (parserURI != null && !parserURI.equals("")))
                        ? parserURI
                        : XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
                
                attribute =
                    document.createAttribute(normalizeNamespace(attrURI), attributeName,
                        attValue, rawValue, specified, attrType, true);
                // Namespace declarations are created but left off the element unless
                // namespace-declarations is set.
                if (namespaceDeclarations || !isNamespaceDeclaration(attribute)) {
                    element.setAttributeNode(attribute, true);
                }
            } else {
                attribute = document.createAttribute(null, attributeName, attValue,
                        rawValue, specified, attrType, false);
                element.setAttributeNode(attribute, true);
            }
            if (attrPSVI != null) {
                if ((attrPSVI.getValidity() == ItemPSVI.VALIDITY_INVALID)
                        && notifier != null) {
                    
                    // Invalid attributes are reported by name; the first argument is the node name
                    // only when the attribute has no local name.
                    notifier.reportAttributeName(new QualifiedName(
                            attribute.getLocalName() != null ? null
                                    : attribute.getNodeName(), attribute
                                    .getLocalName(), attribute
                                    .getNamespaceURI(), true));
                }
                
                if (psviEnabled) {
                    ((AttributeNode)attribute).applyPsvi(attrPSVI);
                }
            }
        }
    }
    
    /**
     * Indicates if the attribute is a namespace declaration.
     */
    public static boolean isNamespaceDeclaration(final Attr attribute) {
        // Checks the namespace URI or the xmlns prefix. An unprefixed xmlns attribute matches only
        // through its URI.
        return
          "http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())
          || "xmlns".equals(attribute.getPrefix());
    }

    /**
     * Apply any LSParserFilter object for minetra-node-filter.
     */
    private void applyNodeFilter(final StoredNode node) {
        final LSParserFilter nodeFilter = config.getFilter();

        if (nodeFilter != null) {
            boolean performFilter = true;

            // An element child of the document is not filtered.
            if (node.getParentNode() instanceof Document) {
                if (node instanceof Element) {
                    performFilter = false;
                }
            }
            // Nodes whose type is not in the filter's whatToShow mask are never passed to
            // acceptNode.
            if (!NodeFilters.accepts(node, nodeFilter.getWhatToShow())) {
                performFilter = false;
            }
            short acceptCode = LSParserFilter.FILTER_ACCEPT;
            if (performFilter) {
                acceptCode = nodeFilter.acceptNode(node);
                // Only rejection has an effect here; the node is detached unless it has no parent
                // or the parent is read-only. Skip codes are not handled.
                if (acceptCode == LSParserFilter.FILTER_REJECT) {
                    final StoredNode parentNode = node.getParentNode();
                    if (parentNode != null && !parentNode.getReadOnly()) {
                        parentNode.removeChild(node);
                    }
                }
            }
        }
    }

    /**
     * Should we flush the text?
     */
    private boolean shouldFlushText() {
        // Parsed as (validateIfSchema and no augmentations seen yet) or elementContentWhitespace;
        // either case keeps all text, even whitespace.
        if (validateIfSchema && !hasAugmentations || elementContentWhitespace) {
            return true;
        }

        // Any char other than space, carriage return, newline or tab makes the text worth keeping.
        for (int i = 0; i < textLength; i++) {
            switch (textBuffer[i]) {
            case ' ':
            case '\r':
            case '\n':
            case '\t':
                continue;
            }
            return true;
        }
        // From here the text is whitespace only and is kept only next to entity references, or
        // inside an element that has augmentations and no element-only content type.
        final StackElement stackElement = currentStackElement(true);
        final StoredNode parent = StackElement.getNode(stackElement);

        if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            return true;
        }

        final Node lastChild = parent.getLastChild();

        if (lastChild != null
                && lastChild.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
            return true;
        }

        if (hasAugmentations && parent.getNodeType() == Node.ELEMENT_NODE
                && !StackElement.isElementContentOnly(stackElement)) {
            return true;
        }
        // For example, a newline and spaces between two elements, with no validation, no
        // element-content-whitespace and no augmentations seen, reach this point and are dropped.
        return false;
    }

    /**
     * The MinetraNodeCallbackIf compressed option.
     */
    private static class NodeCallbackOptions implements MinetraNodeCallbackIf.Options {
        private boolean isCompressed = false;

        public NodeCallbackOptions() {
            // Nothing
        }

        public void setCompressed() {
            isCompressed = true;
        }

        public boolean isCompressed() {
            return isCompressed;
        }
    }

    /**
     * Calls the user's node callback if set.
     */
    private boolean invokeNodeCallback(final StoredNode parent, final boolean isCDATA) {
        // The callback runs on every flush, before flushText checks whether any text is kept, so
        // it may run for text that is then discarded.
        final MinetraNodeCallbackIf nodeCallback = (MinetraNodeCallbackIf) config.getParameter("minetra-node-callback");
        if (nodeCallback == null) {
            return false;
        }

        // A fresh options object per call, so compression is off unless this callback sets it.
        final NodeCallbackOptions options = new NodeCallbackOptions();

        nodeCallback.apply(isCDATA ? Node.CDATA_SECTION_NODE : Node.TEXT_NODE, parent, options);

        return options.isCompressed();
    }

    /**
     * Flush any text to the document.
     */
    private void flushText() {

        AbstractTextNode newTextNode;

        final StoredNode parent = currentNode(true);

        // The callback sees the parent the text would be appended to, and whether the text is
        // CDATA.
        final boolean isCompress = invokeNodeCallback(parent, inCdata);

        // A CDATA section is made even with an empty buffer, so an empty CDATA block still gives a
        // node.
        if (inCdata) {

            if (isCompress) {
                newTextNode = document.createCompressedCdataSection(textBuffer,
                        textLength);
            } else {
                newTextNode = document.createCdataSection(textBuffer,
                        textLength);
            }

        } else {

            if (textLength == 0 || !shouldFlushText()) {
                textLength = 0;
                allWhitespace = true;
                return;
            }

            if (isCompress) {
                newTextNode = document.createCompressedTextNode(textBuffer,
                        textLength);
            } else {
                newTextNode = document.createTextNode(textBuffer, textLength);
            }

            // Marks the text node as element content whitespace only when every buffered char came
            // from ignorableWhitespace.
            newTextNode.setElementContentWhitespace(allWhitespace);
        }

        // The buffer is reset before the append, so the node owns whatever the document's factory
        // kept of the chars.
        textLength = 0;
        allWhitespace = true;

        parent.appendChild(newTextNode, false);
        notifyNode(newTextNode, true);
        applyNodeFilter(newTextNode);
    }

    /**
     * Appends the text to text buffer, resizing if necessary.
     */
    private void appendText(final char[] buf, final int offset, final int length) {
        final int newlen = textLength + length;
        if (newlen > textBuffer.length) {
            // Grows to at least double the capacity. With 10 chars in a 16-char buffer and 20 more
            // arriving, the new size is max(32, 30) = 32.
            final int newsize = Math.max(textBuffer.length * 2, newlen);
            final char newText[] = new char[newsize];
            System.arraycopy(textBuffer, 0, newText, 0, textLength);
            textBuffer = newText;
        }
        System.arraycopy(buf, offset, textBuffer, textLength, length);
        textLength = newlen;
        notifyTextChanged();
    }

    /**
     * Throws an exception.
     */
    private void throwError(final String error, final XMLLocator locator, final Exception exception) {
        
        // Always throws; code after a call to it in the handlers does not run.
        final String errorText = error == null ? "No error message available" :  error;
        
        if (locator != null) {
            throw new MinetraXMLException(errorText
                    + ", line: " + locator.getLineNumber()
                    + ", column number: " + locator.getColumnNumber(),
                    exception);
        }
        throw new MinetraXMLException(errorText, exception);
    }

    /**
     * Normalizes the namespace.
     */
    private String normalizeNamespace(final String nsURI) {
        if (nsURI != null && nsURI.equals("")) {
            return null;
        }
        return nsURI;
    }

    /**
     * Returns the current stack element. If onlyInTree is set, nodes that are
     * not yet in the tree are skipped, except a node whose stack parent is the
     * document.
     */
    private StackElement currentStackElement(final boolean onlyInTree) {
        // Walks down from the top to the nearest entry that is attached, is the document, or sits
        // directly above the document. The last case covers the root element, which endElement
        // attaches later. Entries for elements a filter skipped are passed over.
        if (onlyInTree) {
            for (int pos = stack.size() - 1; pos >= 0; pos--) {
                final StackElement elem = stack.elementAt(pos);
                final StoredNode node = StackElement.getNode(elem);
                if (node.getParentNode() != null) {
                    return elem;
                }
                if (node.getNodeType() == Node.DOCUMENT_NODE) {
                    return elem;
                }
                if (node.getParentNode() == null) {
                    if (pos > 0 && StackElement.getNode(stack.elementAt(pos - 1)) instanceof Document) {
                        return elem;
                    }
                }
            }
            // No entry qualifies, for example when the stack is empty.
            throw new EmptyStackException();
        }
        // Stack.peek also throws EmptyStackException when the stack is empty.
        return stack.peek();
    }

    /**
     * Returns the current node. If onlyInTree is set, we ignore the nodes for
     * which currentNode was called.
     */
    private StoredNode currentNode(final boolean onlyInTree) {
        return StackElement.getNode(currentStackElement(onlyInTree));
    }

    /**
     * Pushes the node on the stack.
     */
    private void pushNode(final StoredNode node) {
        stack.push(new StackElement(node, false));
    }

    /**
     * Pops a node from stack.
     */
    private StoredNode popNode() {
        return StackElement.getNode(stack.pop());
    }
}
