/*
 * Parses XML synchronously into new StoredDocuments, from an LSInput, from a URI, or into the tree
 * around a context node. parse and parseURI both hand a URL or an input source to load, which
 * creates a fresh XmlDocumentLoader for each call and turns SAX failures into LSException
 * PARSE_ERR. Every loader gets the one MinetraDomParser this parser owns, so parameters and the
 * filter set on it apply to all later parses. parseWithContext parses first and then imports the
 * parsed top-level nodes into the context node's document.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLSParserIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParserFilter;
import org.xml.sax.SAXException;

/**
 * A synchronous LSParser. Each parse builds a new document of the DOM implementation that created
 * the parser, configured by this parser's {@link MinetraDomParser}.
 */
public class DomLSParser implements MinetraLSParserIf {

    private final MinetraDomImplementation domImplementation;
    private final MinetraDomParser config;
    /**
     * True only while load runs; volatile so that a getBusy call from another thread sees the
     * change.
     */
    private volatile boolean busy;

    /**
     * @param domImplementation the implementation that creates the documents
     * @param schemaType        the schema type to validate against, or null
     */
    public DomLSParser(MinetraDomImplementation domImplementation, String schemaType) {
        this.domImplementation = domImplementation;
        // A single configuration is created for each parser and passed to every loader, so
        // settings made through getDomConfig or setFilter last across parses.
        this.config = new MinetraDomParser(domImplementation);
        if (schemaType != null) {
            config.setParameter("schema-type", schemaType);
        }
    }

    public DOMConfiguration getDomConfig() {
        return config;
    }

    public LSParserFilter getFilter() {
        return config.getFilter();
    }

    public void setFilter(LSParserFilter filter) {
        config.setFilter(filter);
    }

    public boolean getAsync() {
        return false;
    }

    public boolean getBusy() {
        return busy;
    }

    public StoredDocument parse(LSInput input) throws DOMException, LSException {
        if (input == null) {
            throw new LSException(LSException.PARSE_ERR, "No input given");
        }
        URL url = null;
        XMLInputSource source = DomLsInput.toXMLInputSource(input);
        // If the input has a byte stream, character stream or string data, url stays null and only
        // source is passed on; only when all three are null does the resolved system ID become the
        // URL to load.
        if (input.getByteStream() == null && input.getCharacterStream() == null
                && input.getStringData() == null) {
            String systemId = DomLsInput.resolveSystemId(input.getBaseURI(), input.getSystemId(), false);
            if (systemId == null) {
                // Reached when no system ID can be resolved from the base URI and system ID of an
                // input that also carries no data.
                throw new LSException(LSException.PARSE_ERR, "The input holds no data");
            }
            url = toURL(systemId);
        }
        return load(url, source);
    }

    public StoredDocument parseURI(String uri) throws DOMException, LSException {
        if (uri == null) {
            throw new LSException(LSException.PARSE_ERR, "No URI given");
        }
        return load(toURL(uri), null);
    }

    /**
     * Parses the input and inserts its content in relation to the context node.
     */
    public MinetraNodeIf parseWithContext(LSInput input, Node context, short action)
            throws DOMException, LSException {
        if (context == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No context node given");
        }
        // Append and replace-children put the parsed nodes inside context, while the other actions
        // put them beside it, so for those actions context must have a parent.
        Node parent = (action == ACTION_APPEND_AS_CHILDREN || action == ACTION_REPLACE_CHILDREN)
                ? context : context.getParentNode();
        if (parent == null) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR,
                    "The context node has no parent");
        }
        // Parsing happens before any children are removed, so a parse error under
        // ACTION_REPLACE_CHILDREN leaves context untouched.
        StoredDocument parsed = parse(input);
        // A Document parent is used as the target itself, because getOwnerDocument returns null
        // for a document node.
        Document targetDocument = parent.getNodeType() == Node.DOCUMENT_NODE
                ? (Document) parent : parent.getOwnerDocument();

        Node before;
        switch (action) {
            case ACTION_APPEND_AS_CHILDREN:
                before = null;
                break;
            case ACTION_REPLACE_CHILDREN:
                while (context.getFirstChild() != null) {
                    context.removeChild(context.getFirstChild());
                }
                before = null;
                break;
            case ACTION_INSERT_BEFORE:
                before = context;
                break;
            case ACTION_INSERT_AFTER:
            case ACTION_REPLACE:
                // Inserting before the next sibling, or appending when there is none, places the
                // nodes right after context; ACTION_REPLACE then removes context below.
                before = context.getNextSibling();
                break;
            default:
                throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Unknown action " + action);
        }
        Node first = null;
        for (Node child = parsed.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.DOCUMENT_TYPE_NODE) {
                continue;
            }
            // The parsed nodes belong to another document, so they are deep-imported before
            // insertion; insertBefore with a null reference appends, which keeps the parsed order.
            Node imported = targetDocument.importNode(child, true);
            parent.insertBefore(imported, before);
            if (first == null) {
                first = imported;
            }
        }
        if (action == ACTION_REPLACE) {
            parent.removeChild(context);
        }
        // The first inserted node, or null when nothing was inserted.
        return (MinetraNodeIf) first;
    }

    /**
     * The parse runs in the caller's thread and can't be interrupted, so there is nothing to
     * abort once it has returned.
     */
    public void abort() {
        // A synchronous parser is never busy when its caller can reach it.
    }

    private StoredDocument load(URL url, XMLInputSource source) {
        busy = true;
        try {
            // A new loader for each call, so no parse state carries over between parses except the
            // shared configuration.
            XmlDocumentLoader loader = new XmlDocumentLoader(domImplementation, config);
            return loader.parseDocument(url, source);
        } catch (SAXException e) {
            LSException lse = new LSException(LSException.PARSE_ERR, e.getMessage());
            // The SAX exception is kept as the cause, so its details are not lost.
            lse.initCause(e);
            throw lse;
        } finally {
            // Runs even when loading throws, so busy never stays true after a failed parse.
            busy = false;
        }
    }

    private static URL toURL(String uri) {
        try {
            return new URL(uri);
        } catch (MalformedURLException e) {
            // java.net.URL rejects a URI with no scheme, so parseURI and system IDs need an
            // absolute URI.
            LSException lse = new LSException(LSException.PARSE_ERR, "Invalid URI: " + uri);
            lse.initCause(e);
            throw lse;
        }
    }
}
