package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Receives the errors of the XML parser, relates them to the node being built and passes them to
 * the user's error handler.
 * <p>
 * The parser reports a problem before the document builder has created the node it belongs to,
 * so errors are held back until the builder announces the next node through
 * {@link #onNode(Node, boolean)}. An error about an attribute whose name was reported through
 * {@link #reportAttributeName(QualifiedName)} is related to that attribute. Fatal errors are
 * passed on at once, as the parse ends with them. Without a user handler the errors are only
 * counted and collected, see {@link #getErrors()}.
 */
public class ParserErrorHandler implements XMLErrorHandler, TreeNotifier {

    /** The user's error handler, or null. */
    private final DOMErrorHandler userHandler;

    /** Errors waiting for their node. */
    private final List<DomErrorImpl> pending = new ArrayList<DomErrorImpl>();

    /** Names of the invalid attributes of the element being built. */
    private final List<QualifiedName> attributeNames = new ArrayList<QualifiedName>();

    /** Messages of the errors and fatal errors, in the order they came. */
    private final StringBuilder messages = new StringBuilder();

    /** The last node the builder announced. */
    private Node currentNode;

    private int errorCount;
    private int fatalErrorCount;

    public ParserErrorHandler(DOMErrorHandler userHandler) {
        this.userHandler = userHandler;
    }

    //------------------------------------------------------- XMLErrorHandler

    public void warning(String domain, String key, XMLParseException exception) throws XNIException {
        report(DOMError.SEVERITY_WARNING, key, exception);
    }

    public void error(String domain, String key, XMLParseException exception) throws XNIException {
        errorCount++;
        appendMessage(exception);
        report(DOMError.SEVERITY_ERROR, key, exception);
    }

    public void fatalError(String domain, String key, XMLParseException exception) throws XNIException {
        fatalErrorCount++;
        appendMessage(exception);
        flushPending();
        DomErrorImpl error = createError(DOMError.SEVERITY_FATAL_ERROR, key, exception);
        error.setLocationNode(currentNode);
        deliver(error, exception);
    }

    //------------------------------------------------------- TreeNotifier

    public void onNode(Node node, boolean postponed) {
        if (node == null) {
            // Only buffered text; its node does not exist yet.
            return;
        }
        currentNode = node;
        flushPending();
    }

    public void reportAttributeName(QualifiedName name) {
        attributeNames.add(name);
    }

    //------------------------------------------------------- RESULTS

    /**
     * Returns the number of errors reported so far.
     */
    public int getErrorCount() {
        flushPending();
        return errorCount;
    }

    /**
     * Returns the number of fatal errors reported so far.
     */
    public int getFatalErrorCount() {
        flushPending();
        return fatalErrorCount;
    }

    /**
     * Returns the messages of all errors and fatal errors, one a line.
     */
    public String getErrors() {
        flushPending();
        return messages.toString();
    }

    //------------------------------------------------------- PRIVATE METHODS

    private void report(short severity, String key, XMLParseException exception) {
        DomErrorImpl error = createError(severity, key, exception);
        if (userHandler != null) {
            pending.add(error);
        }
    }

    private DomErrorImpl createError(short severity, String key, XMLParseException exception) {
        DOMLocatorImpl locator = new DOMLocatorImpl(exception.getExpandedSystemId(),
                exception.getLineNumber(), exception.getColumnNumber());
        Exception related = exception.getException() != null ? exception.getException() : exception;
        return new DomErrorImpl(severity, exception.getMessage(), key, related, null, locator);
    }

    /**
     * Relates the waiting errors to the current node, or to its reported invalid attribute, and
     * passes them on.
     */
    private void flushPending() {
        if (pending.isEmpty()) {
            attributeNames.clear();
            return;
        }
        Node related = currentNode;
        if (!attributeNames.isEmpty() && currentNode instanceof Element) {
            QualifiedName name = attributeNames.get(0);
            Element element = (Element) currentNode;
            Node attribute = name.getLocalName() != null
                    ? element.getAttributeNodeNS(name.getNamespaceUri(), name.getLocalName())
                    : element.getAttributeNode(name.getQualifiedName());
            if (attribute != null) {
                related = attribute;
            }
        }
        attributeNames.clear();
        List<DomErrorImpl> errors = new ArrayList<DomErrorImpl>(pending);
        pending.clear();
        for (DomErrorImpl error : errors) {
            error.setLocationNode(related);
            deliver(error, (Exception) error.getRelatedException());
        }
    }

    /**
     * Passes an error to the user's handler; a handler that returns false ends the parse.
     */
    private void deliver(DomErrorImpl error, Exception exception) {
        if (userHandler == null) {
            return;
        }
        if (!userHandler.handleError(error)) {
            if (exception instanceof XNIException) {
                throw (XNIException) exception;
            }
            throw new XNIException(error.getMessage(), exception);
        }
    }

    private void appendMessage(XMLParseException exception) {
        if (messages.length() > 0) {
            messages.append('\n');
        }
        messages.append(exception.getMessage());
        if (exception.getLineNumber() >= 0) {
            messages.append(", line: ").append(exception.getLineNumber())
                    .append(", column number: ").append(exception.getColumnNumber());
        }
    }
}
