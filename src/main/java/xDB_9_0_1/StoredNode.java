package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraElementIf;
import com.minetra.dom.interfaces.MinetraFunctionIf;
import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraNodeListIf;
import com.minetra.dom.interfaces.MinetraTreeWalkerIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.util.interfaces.IterableIterator;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.ls.LSSerializer;

/**
 * The persistent DOM node: a slot of a document's storage that is also a DOM node, a located
 * node of the query engine and an item of a query result.
 * <p>
 * The first byte of a node's slot holds its storage kind in the upper 2 bits and its type code
 * in the lower 6 bits: the DOM node type, or 13 for compressed text. The links between nodes are
 * kept by the storage classes, which override the link accessors; a node whose storage keeps no
 * such link has none, and refuses to be given one.
 */
public abstract class StoredNode extends PersistentNode implements MinetraNodeIf, XmlNode, Item, Cloneable {

    /** The relevance of this node as a query result (see withScore). */
    private double score = 1.0;

    /** Data attached through setUserData, created on first use. */
    private Map<String, Object> userData;

    public StoredNode(Page page, int slot) {
        super(page, slot);
    }

    /* ---------- loading ---------- */

    /**
     * An object for the node of the given type at page and slot. The page may be null for a node
     * that is read from a stream (see Deserializer) and placed later.
     */
    public static StoredNode newInstance(Page page, int slot, int type) {
        switch (type & 0x3f) {
            case Node.ELEMENT_NODE:
                return ElementNode.refAt(page, slot);
            case Node.ATTRIBUTE_NODE:
                return StoredAttribute.refAt(page, slot);
            case Node.TEXT_NODE:
                return new TextNode(page, slot);
            case Node.COMMENT_NODE:
                return new CommentNode(page, slot);
            case Node.ENTITY_REFERENCE_NODE:
                return new EntityRefNode(page, slot);
            case Node.PROCESSING_INSTRUCTION_NODE:
                return new StoredProcessingInstruction(page, slot);
            case Node.DOCUMENT_NODE:
                return StoredDocument.loadDocument(page, slot);
            case 13:
                // compressed text (see CompressedText.createText)
                return new CompressedText(page, slot);
            default:
                if (slot == 0 && page != null && page.getPageId() == page.getOwnerId()) {
                    // slot 0 of an owner page: a library or a blob (see LibraryNode)
                    return AbstractNode.getNodeAt(page, 0);
                }
                throw new MinetraException(2, "Unknown node type " + (type & 0x3f));
        }
    }

    /** The node stored at page and slot; its type is read from the slot. */
    public static StoredNode load(Page page, int slot) {
        return newInstance(page, slot, getSlotType(page, slot));
    }

    /** The node with the given oid in the session. */
    public static StoredNode getNode(AbstractSession session, long oid) {
        return load(pageOf(session, oid), toSlot(oid));
    }

    /** The node with the given oid, or null when the slot holds no node. */
    public static StoredNode findNode(AbstractSession session, long oid) {
        if (oid == 0L) {
            return null;
        }
        try {
            return getNode(session, oid);
        }
        catch (MinetraException e) {
            return null;
        }
    }

    public static StoredNode nodeById(MinetraSessionIf session, long oid) {
        return getNode((AbstractSession) session, oid);
    }

    /** The node with the given oid, its page first locked in the given mode. */
    public static StoredNode load(MinetraSessionIf session, long oid, int lockMode) {
        StoredNode node = getNode((AbstractSession) session, oid);
        node.setLockMode(lockMode);
        return node;
    }

    /* ---------- identity ---------- */

    public long getNodeId() {
        return getOid();
    }

    public AbstractSession getSession() {
        return getPageSession();
    }

    public boolean isSameNode(StoredNode other) {
        return other != null && other.getOid() == getOid();
    }

    /** The document that holds this node's storage. */
    public StoredDocument getDocument() {
        return StoredDocument.loadDocument(getPageSession().getPage(getOwnerId()), 0);
    }

    public StoredDocument getOwnerDocument() {
        return getDocument();
    }

    public StoredDocument ownerDocument() {
        return getDocument();
    }

    /** The library that holds this node's document. */
    public LibraryNode getLibraryNode() {
        return getDocument();
    }

    /** The grammars that give the schema types of this node: those of its document's catalog. */
    public CatalogGrammarPool getSchemaRegistry() {
        return getDocument().getSchemaCatalog().getGrammarPool();
    }

    public NameBase getNameBase() {
        return getDocument().getNameBase();
    }

    /* ---------- links kept by the storage classes ---------- */

    public StoredNode getParentNode() {
        return null;
    }

    public StoredNode getFirstChild() {
        return null;
    }

    public StoredNode getLastChild() {
        return null;
    }

    public StoredNode getPreviousSibling() {
        return null;
    }

    public StoredNode getNextSibling() {
        return null;
    }

    public void setParentNode(StoredNode value) {
        throw noLink();
    }

    public void setFirstChild(StoredNode value) {
        throw noLink();
    }

    public void setLastChild(StoredNode value) {
        throw noLink();
    }

    public void setPreviousSibling(StoredNode value) {
        throw noLink();
    }

    public void setNextSibling(StoredNode value) {
        throw noLink();
    }

    private DOMException noLink() {
        return new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "The node " + getNodeName() + " takes no such link");
    }

    public boolean hasChildNodes() {
        return getFirstChild() != null;
    }

    /* ---------- navigation ---------- */

    public StoredNode parent() {
        return getParentNode();
    }

    public StoredNode getParent() {
        return getParentNode();
    }

    public StoredNode firstChild() {
        return getFirstChild();
    }

    public StoredNode lastChild() {
        return getLastChild();
    }

    public StoredNode nextSibling() {
        return getNextSibling();
    }

    public StoredNode previousSibling() {
        return getPreviousSibling();
    }

    /** The children of this node in document order. */
    public IterableIterator<StoredNode> getChildren() {
        List<StoredNode> children = new ArrayList<StoredNode>();
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            children.add(c);
        }
        return iterate(children);
    }

    /** An iterator over the list. */
    static <T> IterableIterator<T> iterate(final List<T> list) {
        return new IterableIteratorBase<T>() {
            private final Iterator<T> it = list.iterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public T next() {
                return it.next();
            }
        };
    }

    public int getChildCount() {
        int n = 0;
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            n++;
        }
        return n;
    }

    /**
     * The node after this one in document order within the subtree of root (this node's first
     * child, else the next sibling of it or of its nearest ancestor), or null past the end.
     */
    public StoredNode nextInTree(Node root) {
        StoredNode child = getFirstChild();
        if (child != null) {
            return child;
        }
        return followingNodeAfterSubtree(root);
    }

    public StoredNode followingNode(Node root) {
        return nextInTree(root);
    }

    /** The node after the subtree of this node within root, or null. */
    public StoredNode followingNodeAfterSubtree(Node root) {
        for (StoredNode n = this; n != null; n = n.getParentNode()) {
            if (root != null && n.isSameNode(root)) {
                return null;
            }
            StoredNode next = n.getNextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** The node after this one in the whole document. */
    public StoredNode getFollowingNode() {
        return nextInTree(null);
    }

    /**
     * The node before this one in document order within root: the last descendant of the
     * previous sibling, else the parent; null at root.
     */
    public StoredNode previousInTree(Node root) {
        if (root != null && isSameNode(root)) {
            return null;
        }
        StoredNode prev = getPreviousSibling();
        if (prev == null) {
            return getParentNode();
        }
        for (StoredNode last = prev.getLastChild(); last != null; last = last.getLastChild()) {
            prev = last;
        }
        return prev;
    }

    public StoredNode precedingNode(Node root) {
        return previousInTree(root);
    }

    public boolean isSameNode(Node other) {
        return (other instanceof StoredNode) && isSameNode((StoredNode) other);
    }

    /* ---------- changes ---------- */

    /**
     * Links newChild as the last child of this node. With updateIndex the document's indexes
     * take in the new node (the builder passes true once a subtree is complete); a new text child
     * moves this element in them, as Text.setData does.
     */
    public void appendChild(StoredNode newChild, boolean updateIndex) {
        if (updateIndex && newChild instanceof AbstractTextNode) {
            getDocument().updateIndex(this, false);
        }
        StoredNode last = getLastChild();
        newChild.setParentNode(this);
        newChild.setPreviousSibling(last);
        newChild.setNextSibling(null);
        if (last == null) {
            setFirstChild(newChild);
        }
        else {
            last.setNextSibling(newChild);
        }
        setLastChild(newChild);
        if (updateIndex) {
            getDocument().updateIndex(newChild instanceof AbstractTextNode ? this : newChild, true);
        }
    }

    /** Unlinks the child from this node; its storage stays. */
    public void removeChildInternal(StoredNode child) {
        StoredNode prev = child.getPreviousSibling();
        StoredNode next = child.getNextSibling();
        if (prev == null) {
            setFirstChild(next);
        }
        else {
            prev.setNextSibling(next);
        }
        if (next == null) {
            setLastChild(prev);
        }
        else {
            next.setPreviousSibling(prev);
        }
        child.setParentNode(null);
        child.setPreviousSibling(null);
        child.setNextSibling(null);
    }

    /** Takes the child out of the document's indexes, then unlinks it; a text child moves this element in them. */
    public void removeChildNode(StoredNode child) {
        getDocument().updateIndex(child instanceof AbstractTextNode ? this : child, false);
        removeChildInternal(child);
        if (child instanceof AbstractTextNode) {
            getDocument().updateIndex(this, true);
        }
    }

    /**
     * Gives up the hold of this object on its node once the session released its locks (see
     * SessionNodeRegistry): the page frame it holds is dropped, so a later use reads the page
     * again.
     */
    public void releaseNode() {
        Page page = getPage();
        if (page != null) {
            page.unlock();
        }
    }

    /** Removes this node from its parent. */
    public void removeNode() {
        StoredNode parent = getParentNode();
        if (parent != null) {
            parent.removeChildNode(this);
        }
    }

    /** A node of a document is changed only with the document's write right. */
    public void checkWritable() {
        if (getReadOnly()) {
            throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "The node is read-only");
        }
        StoredDocument document = getDocument();
        if (document != null && !document.isWritable()) {
            throw new MinetraException(MinetraException.ACCESS_DENIED, document.getFullPath());
        }
    }

    public abstract boolean getReadOnly();

    public abstract void setReadOnly(boolean readOnly);

    /* ---------- values ---------- */

    /** The node's value as an atomic item: its string value, xs:untypedAtomic for a document or a text. */
    public Item getTypedValue() {
        short type = getNodeType();
        return type == DOCUMENT_NODE || type == TEXT_NODE || type == CDATA_SECTION_NODE
                ? new StringSequence(getStringValue()) : new StringAtomicValue(getStringValue());
    }

    /** The typed value; typed nodes give their list of values where their type is a list. */
    public Object getValueIterator() {
        return getTypedValue();
    }

    /** The schema type of the node; 0 for a node without one. */
    public int getSchemaType() {
        return 0;
    }

    public String getNamespacedPath() {
        return getNodeName();
    }

    public String asString() {
        return getStringValue();
    }

    public StoredNode getNode() {
        return this;
    }

    public boolean isNode() {
        return true;
    }

    /* ---------- DOM ---------- */

    public MinetraNodeListIf getChildNodes() {
        return new ChildNodeList(this);
    }

    /** Only elements have attributes. */
    public MinetraNamedNodeMapIf getAttributes() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    /** Only elements and attributes have names with a namespace. */
    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    /** Has no effect on nodes without a namespace name, as DOM specifies. */
    public void setPrefix(String prefix) throws DOMException {
        checkWritable();
    }

    public String getLocalName() {
        return null;
    }

    public String getPrefixValue() {
        return getPrefix();
    }

    public String getBaseURI() {
        StoredNode parent = getParentNode();
        if (parent != null) {
            return parent.getBaseURI();
        }
        return getDocument().getDocumentURI();
    }

    public MinetraNodeIf appendChild(Node newChild) throws DOMException {
        return insertBefore(newChild, null);
    }

    /**
     * Links newChild before refChild (at the end for a null refChild), taking it away from its
     * old place first, and adds it to the document's indexes.
     */
    public MinetraNodeIf insertBefore(Node newChild, Node refChild) throws DOMException {
        checkWritable();
        if (!(newChild instanceof StoredNode)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The node was not created by this document");
        }
        StoredNode child = (StoredNode) newChild;
        if (child.getOwnerId() != getOwnerId()) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "The node belongs to another document");
        }
        for (StoredNode a = this; a != null; a = a.getParentNode()) {
            if (a.isSameNode(child)) {
                throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A node cannot be inserted below itself");
            }
        }
        if (refChild != null && !isSameNode(((StoredNode) refChild).getParentNode())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node is not a child of this node");
        }
        if (refChild != null && child.isSameNode((StoredNode) refChild)) {
            refChild = child.getNextSibling();
        }
        StoredNode oldParent = child.getParentNode();
        if (oldParent != null) {
            oldParent.removeChildNode(child);
        }
        if (refChild == null) {
            appendChild(child, true);
            return child;
        }
        if (child instanceof AbstractTextNode) {
            getDocument().updateIndex(this, false);
        }
        StoredNode ref = (StoredNode) refChild;
        StoredNode prev = ref.getPreviousSibling();
        child.setParentNode(this);
        child.setPreviousSibling(prev);
        child.setNextSibling(ref);
        ref.setPreviousSibling(child);
        if (prev == null) {
            setFirstChild(child);
        }
        else {
            prev.setNextSibling(child);
        }
        getDocument().updateIndex(child instanceof AbstractTextNode ? this : child, true);
        return child;
    }

    /**
     * Unlinks oldChild first, so that an indexed element never holds both children at once; where
     * insertBefore refuses newChild, oldChild is put back in its place.
     */
    public MinetraNodeIf replaceChild(Node newChild, Node oldChild) throws DOMException {
        Node next = oldChild.getNextSibling();
        removeChild(oldChild);
        try {
            insertBefore(newChild, next == newChild ? newChild.getNextSibling() : next);
        } catch (DOMException e) {
            insertBefore(oldChild, next);
            throw e;
        }
        return (StoredNode) oldChild;
    }

    public MinetraNodeIf removeChild(Node oldChild) throws DOMException {
        checkWritable();
        if (!(oldChild instanceof StoredNode) || !isSameNode(((StoredNode) oldChild).getParentNode())) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The node is not a child of this node");
        }
        removeChildNode((StoredNode) oldChild);
        return (StoredNode) oldChild;
    }

    public MinetraNodeIf cloneNode(boolean deep) {
        return getDocument().importNode(this, deep);
    }

    /** Joins adjacent text nodes and drops empty ones, in the whole subtree. */
    public void normalize() {
        StoredNode child = getFirstChild();
        while (child != null) {
            StoredNode next = child.getNextSibling();
            if (child.getNodeType() == TEXT_NODE) {
                while (next != null && next.getNodeType() == TEXT_NODE) {
                    ((Text) child).appendData(next.getNodeValue());
                    StoredNode after = next.getNextSibling();
                    removeChild(next);
                    next = after;
                }
                if (child.getNodeValue().length() == 0) {
                    removeChild(child);
                }
            }
            else {
                child.normalize();
            }
            child = next;
        }
    }

    public boolean isSupported(String feature, String version) {
        return getDocument().getImplementation().hasFeature(feature, version);
    }

    public Object getFeature(String feature, String version) {
        return isSupported(feature, version) ? this : null;
    }

    /**
     * The relative position of other: the two ancestor chains are compared from the root down,
     * then the children of the last common ancestor in sibling order.
     */
    public short compareDocumentPosition(Node other) throws DOMException {
        if (isSameNode(other)) {
            return 0;
        }
        if (!(other instanceof StoredNode) || ((StoredNode) other).getOwnerId() != getOwnerId()) {
            long a = getOid();
            long b = (other instanceof StoredNode) ? ((StoredNode) other).getOid() : 0L;
            return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
                    | (a < b ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
        }
        List<StoredNode> mine = ancestorsOrSelf(this);
        List<StoredNode> theirs = ancestorsOrSelf((StoredNode) other);
        int i = 0;
        while (i < mine.size() && i < theirs.size() && mine.get(i).isSameNode(theirs.get(i))) {
            i++;
        }
        if (i == mine.size()) {
            return (short) (DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING);
        }
        if (i == theirs.size()) {
            return (short) (DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING);
        }
        StoredNode a = mine.get(i);
        StoredNode b = theirs.get(i);
        boolean aAttr = a.getNodeType() == ATTRIBUTE_NODE;
        boolean bAttr = b.getNodeType() == ATTRIBUTE_NODE;
        if (aAttr != bAttr) {
            // the attributes of an element come before its children
            return aAttr ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
        }
        for (StoredNode n = a.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n.isSameNode(b)) {
                return DOCUMENT_POSITION_FOLLOWING;
            }
        }
        return DOCUMENT_POSITION_PRECEDING;
    }

    /** The node and its ancestors, the root first; an attribute counts as a child of its element. */
    private static List<StoredNode> ancestorsOrSelf(StoredNode node) {
        ArrayDeque<StoredNode> chain = new ArrayDeque<StoredNode>();
        for (StoredNode n = node; n != null; n = (n instanceof Attr) ? (StoredNode) ((Attr) n).getOwnerElement() : n.getParentNode()) {
            chain.addFirst(n);
        }
        return new ArrayList<StoredNode>(chain);
    }

    /** The text of the subtree without comments and processing instructions, or the node value. */
    public String getTextContent() throws DOMException {
        switch (getNodeType()) {
            case ELEMENT_NODE:
            case ENTITY_REFERENCE_NODE:
            case DOCUMENT_FRAGMENT_NODE:
                StringBuilder sb = new StringBuilder();
                for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
                    short type = c.getNodeType();
                    if (type != COMMENT_NODE && type != PROCESSING_INSTRUCTION_NODE) {
                        sb.append(c.getTextContent());
                    }
                }
                return sb.toString();
            case DOCUMENT_NODE:
            case DOCUMENT_TYPE_NODE:
            case NOTATION_NODE:
                return null;
            default:
                return getNodeValue();
        }
    }

    public void setTextContent(String text) throws DOMException {
        switch (getNodeType()) {
            case ELEMENT_NODE:
            case ENTITY_REFERENCE_NODE:
            case DOCUMENT_FRAGMENT_NODE:
                checkWritable();
                // the element leaves the indexes with its old content and comes back with the new
                getDocument().updateIndex(this, false);
                for (StoredNode c = getFirstChild(); c != null; c = getFirstChild()) {
                    removeChildInternal(c);
                }
                if (text != null && text.length() > 0) {
                    appendChild(getDocument().createTextNode(text), false);
                }
                getDocument().updateIndex(this, true);
                break;
            case DOCUMENT_NODE:
            case DOCUMENT_TYPE_NODE:
            case NOTATION_NODE:
                break;
            default:
                setNodeValue(text);
        }
    }

    /** The nearest element (the node itself, an attribute's element or an ancestor) decides. */
    private StoredNode namespaceContext() {
        if (this instanceof Attr) {
            return (StoredNode) ((Attr) this).getOwnerElement();
        }
        return getParentNode();
    }

    public String lookupPrefix(String namespaceURI) {
        StoredNode context = namespaceContext();
        return (context == null) ? null : context.lookupPrefix(namespaceURI);
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        StoredNode context = namespaceContext();
        return context != null && context.isDefaultNamespace(namespaceURI);
    }

    public String lookupNamespaceURI(String prefix) {
        StoredNode context = namespaceContext();
        return (context == null) ? null : context.lookupNamespaceURI(prefix);
    }

    public boolean isEqualNode(Node arg) {
        if (arg == null || arg.getNodeType() != getNodeType()) {
            return false;
        }
        if (!same(getNodeName(), arg.getNodeName()) || !same(getLocalName(), arg.getLocalName())
                || !same(getNamespaceURI(), arg.getNamespaceURI()) || !same(getPrefix(), arg.getPrefix())
                || !same(getNodeValue(), arg.getNodeValue())) {
            return false;
        }
        NamedNodeMap mine = getAttributes();
        NamedNodeMap theirs = arg.getAttributes();
        int count = (mine == null) ? 0 : mine.getLength();
        if (count != ((theirs == null) ? 0 : theirs.getLength())) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            Node a = mine.item(i);
            Node b = (a.getLocalName() == null) ? theirs.getNamedItem(a.getNodeName())
                    : theirs.getNamedItemNS(a.getNamespaceURI(), a.getLocalName());
            if (b == null || !((StoredNode) a).isEqualNode(b)) {
                return false;
            }
        }
        Node c1 = getFirstChild();
        Node c2 = arg.getFirstChild();
        while (c1 != null && c2 != null) {
            if (!c1.isEqualNode(c2)) {
                return false;
            }
            c1 = c1.getNextSibling();
            c2 = c2.getNextSibling();
        }
        return c1 == null && c2 == null;
    }

    private static boolean same(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    public synchronized Object setUserData(String key, Object data, UserDataHandler handler) {
        if (userData == null) {
            userData = new HashMap<String, Object>();
        }
        return (data == null) ? userData.remove(key) : userData.put(key, data);
    }

    public synchronized Object getUserData(String key) {
        return (userData == null) ? null : userData.get(key);
    }

    /* ---------- tree access of the API ---------- */

    public MinetraElementIf getFirstChildElementByName(String name) {
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == ELEMENT_NODE && name.equals(c.getNodeName())) {
                return (MinetraElementIf) c;
            }
        }
        return null;
    }

    public MinetraElementIf getFirstChildElementByNameNS(String namespaceURI, String localName) {
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == ELEMENT_NODE && matches(c, namespaceURI, localName)) {
                return (MinetraElementIf) c;
            }
        }
        return null;
    }

    public IterableIterator<? extends MinetraElementIf> getChildElementsNS(String namespaceURI, String localName) {
        List<MinetraElementIf> list = new ArrayList<MinetraElementIf>();
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == ELEMENT_NODE && matches(c, namespaceURI, localName)) {
                list.add((MinetraElementIf) c);
            }
        }
        return iterate(list);
    }

    /** "*" matches any namespace or local name; an empty namespace is no namespace. */
    private static boolean matches(StoredNode node, String namespaceURI, String localName) {
        String ns = node.getNamespaceURI();
        if (!"*".equals(namespaceURI)) {
            String want = (namespaceURI == null || namespaceURI.length() == 0) ? null : namespaceURI;
            String have = (ns == null || ns.length() == 0) ? null : ns;
            if (!same(want, have)) {
                return false;
            }
        }
        String local = (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
        return "*".equals(localName) || localName.equals(local);
    }

    public MinetraNodeIf getFirstChildByType(short type) {
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == type) {
                return c;
            }
        }
        return null;
    }

    public MinetraNodeIf getNextNodeInDocOrder(Node root) {
        return nextInTree(root);
    }

    public MinetraNodeIf getPreviousNodeInDocOrder(Node root) {
        return previousInTree(root);
    }

    public boolean hasAncestor(Node ancestor) {
        for (StoredNode n = getParentNode(); n != null; n = n.getParentNode()) {
            if (n.isSameNode(ancestor)) {
                return true;
            }
        }
        return false;
    }

    /** A walker over the elements of the subtree with the given name. */
    public AbstractTreeWalker createElementWalker(String namespaceURI, String localName) {
        return new NamedElementWalker(this, localName, namespaceURI);
    }

    public MinetraTreeWalkerIf getElementsByTagNameWalker(String tagName) {
        return createElementWalker(null, tagName);
    }

    public MinetraTreeWalkerIf getElementsByTagNameWalkerNS(String namespaceURI, String localName) {
        return createElementWalker(namespaceURI, localName);
    }

    /* ---------- traversal with a function ---------- */

    /** Processes the node when the function accepts it; returns true when the function is done. */
    private static boolean visit(MinetraFunctionIf function, Node node) {
        if (function.isDone(node)) {
            return true;
        }
        if (function.test(node)) {
            function.process(node);
        }
        return false;
    }

    public void apply(MinetraFunctionIf function) {
        visit(function, this);
    }

    public void traverseChildren(MinetraFunctionIf function) {
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            if (visit(function, c)) {
                return;
            }
        }
    }

    public void traverseAncestors(MinetraFunctionIf function) {
        for (StoredNode n = getParentNode(); n != null; n = n.getParentNode()) {
            if (visit(function, n)) {
                return;
            }
        }
    }

    public void traverseDocumentOrder(MinetraFunctionIf function) {
        traverse(function, false);
    }

    public void traverseAllNodesDocumentOrder(MinetraFunctionIf function) {
        traverse(function, true);
    }

    public void traverseAttributesDocumentOrder(MinetraFunctionIf function) {
        for (StoredNode n = this; n != null; n = n.nextInTree(this)) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0, len = (attrs == null) ? 0 : attrs.getLength(); i < len; i++) {
                if (visit(function, attrs.item(i))) {
                    return;
                }
            }
        }
    }

    /** The subtree in document order, with the attributes of each element after it when asked. */
    private void traverse(MinetraFunctionIf function, boolean withAttributes) {
        for (StoredNode n = this; n != null; n = n.nextInTree(this)) {
            if (visit(function, n)) {
                return;
            }
            if (withAttributes) {
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0, len = (attrs == null) ? 0 : attrs.getLength(); i < len; i++) {
                    if (visit(function, attrs.item(i))) {
                        return;
                    }
                }
            }
        }
    }

    public void traverseReverseDocumentOrder(MinetraFunctionIf function) {
        StoredNode last = this;
        for (StoredNode l = getLastChild(); l != null; l = l.getLastChild()) {
            last = l;
        }
        for (StoredNode n = last; n != null; n = n.previousInTree(this)) {
            if (visit(function, n)) {
                return;
            }
        }
    }

    public void traverseBreadthFirst(MinetraFunctionIf function) {
        ArrayDeque<StoredNode> queue = new ArrayDeque<StoredNode>();
        queue.add(this);
        while (!queue.isEmpty()) {
            StoredNode n = queue.poll();
            if (visit(function, n)) {
                return;
            }
            for (StoredNode c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                queue.add(c);
            }
        }
    }

    /* ---------- queries ---------- */

    public AbstractSession getSessionImpl() {
        return getPageSession();
    }

    private PreparedQuery prepare(String query) {
        return ((QueryConfig) getPageSession().getXQueryCompiler()).prepareQuery(query, this);
    }

    public MinetraXQueryQueryIf createXQuery(String query) {
        return prepare(query).createQuery(this);
    }

    public MinetraXQueryQueryIf createXQuery(String query, MinetraXQueryPolicyIf policy) {
        PreparedQuery prepared = prepare(query);
        prepared.setSecurityPolicy(policy);
        return prepared.createQuery(this);
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query) {
        return prepare(query).executeOn(this);
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraDocumentIf document) {
        return prepare(query).executeOn(this, document);
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params) {
        return executeXQuery(query, params, null);
    }

    public IterableIterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] params,
            MinetraDocumentIf document) {
        MinetraXQueryQueryIf q = createXQuery(query);
        if (params != null) {
            for (MinetraXQueryParam param : params) {
                q.setVariable(param.getUri(), param.getLocalName(), param.getSequence());
            }
        }
        if (document != null) {
            q.setCreationDocument(document);
        }
        return q.execute();
    }

    public MinetraXPathContextIf createXPathContext() {
        return new XPathContext(this);
    }

    public MinetraQueryResultIf executeXPathQuery(String query) {
        return executeXPathQuery(query, null);
    }

    public MinetraQueryResultIf executeXPathQuery(String query, MinetraXPathContextIf context) {
        return XPointer.executeXPath(query, this, (XPathContext) context);
    }

    public MinetraQueryResultIf executeXPointerQuery(String query) {
        return executeXPointerQuery(query, null);
    }

    public MinetraQueryResultIf executeXPointerQuery(String query, MinetraXPathContextIf context) {
        return XPointer.executeXPointer(query, this, (XPathContext) context);
    }

    /* ---------- links ---------- */

    /** An XLink is an element with an xlink:type attribute. */
    public boolean isLink() {
        return getLinkType() != null;
    }

    public String getLinkType() {
        NamedNodeMap attrs = getAttributes();
        if (attrs == null) {
            return null;
        }
        Node type = attrs.getNamedItemNS("http://www.w3.org/1999/xlink", "type");
        return (type == null) ? null : type.getNodeValue();
    }

    /* ---------- XML text ---------- */

    public String toXml() {
        StringWriter writer = new StringWriter();
        try {
            toXml(writer, false);
        }
        catch (IOException e) {
            throw new MinetraException(2, e.getMessage());
        }
        return writer.toString();
    }

    public void toXml(Writer writer, boolean omitXmlDeclaration) throws IOException {
        DomSerializer.serialize(this, writer, false, !omitXmlDeclaration);
    }

    public Reader toXml(LSSerializer serializer) {
        return new StringReader(serializer.writeToString(this));
    }

    /* ---------- location ---------- */

    /** A node is located by its own type. */
    public short getLocationType() {
        return getNodeType();
    }

    public Node getNodeAt(int what, int context) {
        return this;
    }

    public TextPosition getStartLocation() {
        return new TextPosition(this, 0);
    }

    public StoredNode getOwnerNode() {
        return this;
    }

    public StoredNode getSiblingNode() {
        return getNextSibling();
    }

    public org.w3c.dom.Element getOwnerElement() {
        return null;
    }

    public XmlNode getXmlParent() {
        return getParentNode();
    }

    public XmlNode getParentWithinRoot(XmlNode absoluteRoot) {
        return isSameNode((Node) absoluteRoot) ? null : getParentNode();
    }

    public boolean isSameNode(XmlNode other) {
        return (other instanceof StoredNode) && isSameNode((StoredNode) other);
    }

    /** The string value of XPath: the text of the subtree, or the node value. */
    public String getStringValue() {
        String s = getTextContent();
        return (s != null) ? s : stringValueOfDocument();
    }

    /**
     * The text of this node for full-text matching: the text of its children, of its whole
     * subtree when deep is set, and the values of the elements' attributes when withAttributes is
     * set. Attribute values are set apart by spaces so that their words stay separate.
     */
    public String stringValue(boolean deep, boolean withAttributes) {
        short type = getNodeType();
        if (type != ELEMENT_NODE && type != DOCUMENT_NODE) {
            return getStringValue();
        }
        StringBuilder sb = new StringBuilder();
        appendText(sb, deep, withAttributes);
        return sb.toString();
    }

    private void appendText(StringBuilder sb, boolean deep, boolean withAttributes) {
        if (withAttributes && getNodeType() == ELEMENT_NODE) {
            NamedNodeMap attributes = getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                sb.append(' ').append(attributes.item(i).getNodeValue()).append(' ');
            }
        }
        for (StoredNode c = getFirstChild(); c != null; c = c.getNextSibling()) {
            short type = c.getNodeType();
            if (type == TEXT_NODE || type == CDATA_SECTION_NODE) {
                sb.append(c.getNodeValue());
            } else if (deep && type == ELEMENT_NODE) {
                c.appendText(sb, true, withAttributes);
            }
        }
    }

    /** The length of the string value: the last offset of a text position in this node. */
    public int getTextLength() {
        String s = getStringValue();
        return (s == null) ? 0 : s.length();
    }

    private String stringValueOfDocument() {
        StringBuilder sb = new StringBuilder();
        for (StoredNode n = getFirstChild(); n != null; n = n.nextInTree(this)) {
            if (n.getNodeType() == TEXT_NODE || n.getNodeType() == CDATA_SECTION_NODE) {
                sb.append(n.getNodeValue());
            }
        }
        return sb.toString();
    }

    public NodeRange getValueRange() {
        String value = getStringValue();
        return new NodeRange(new TextPosition(this, 0), new TextPosition(this, value == null ? 0 : value.length()));
    }

    /* ---------- item ---------- */

    public Item parentItem() {
        return getParentNode();
    }

    public boolean isNumber() {
        return false;
    }

    public short getTypeCode() {
        return getNodeType();
    }

    public short getNodeKind() {
        return getNodeType();
    }

    public boolean isOfType(short type) {
        return AtomicValue.isSubtype(getNodeType(), type);
    }

    public String getXQueryTypeName() {
        switch (getNodeType()) {
            case ELEMENT_NODE:
                return "element()";
            case ATTRIBUTE_NODE:
                return "attribute()";
            case TEXT_NODE:
            case CDATA_SECTION_NODE:
                return "text()";
            case COMMENT_NODE:
                return "comment()";
            case PROCESSING_INSTRUCTION_NODE:
                return "processing-instruction()";
            case DOCUMENT_NODE:
                return "document-node()";
            case NAMESPACE_NODE:
                return "namespace-node()";
            default:
                return "node()";
        }
    }

    public String getTypeName() {
        return getXQueryTypeName();
    }

    public org.w3c.dom.TypeInfo getTypeInfo() {
        return getSchemaTypeInfo();
    }

    /** Nodes carry no schema type unless they are typed (see AbstractTypedNode). */
    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /** The atomized value: the typed value as an atomic value. */
    public AtomicValue toAtomicValue() {
        return getTypedValue().toAtomicValue();
    }

    /** The effective boolean value of a node is true. */
    public boolean asBoolean() {
        return true;
    }

    public double asDouble() {
        return toAtomicValue().asDouble();
    }

    public float asFloat() {
        return toAtomicValue().asFloat();
    }

    public BigDecimal asDecimal() {
        return toAtomicValue().asDecimal();
    }

    public BigInteger asInteger() {
        return toAtomicValue().asInteger();
    }

    public long asLong() {
        return toAtomicValue().asLong();
    }

    public int asInt() {
        return toAtomicValue().asInt();
    }

    public AtomicValue asNumber() {
        return toAtomicValue().asNumber();
    }

    public Item negate() {
        return toAtomicValue().negate();
    }

    public Item unaryPlus() {
        return toAtomicValue().unaryPlus();
    }

    public Item toStringItem() {
        return new StringAtomicValue(asString());
    }

    public Item ceiling() {
        return toAtomicValue().ceiling();
    }

    public Item floor() {
        return toAtomicValue().floor();
    }

    public Item round() {
        return toAtomicValue().round();
    }

    public DateTimeKey asDateTime() {
        return toAtomicValue().asDateTime();
    }

    public DateKey asDate() {
        return toAtomicValue().asDate();
    }

    public DateTimeValue asDateTimeValue() {
        return toAtomicValue().asDateTimeValue();
    }

    public TimeValue asTime() {
        return toAtomicValue().asTime();
    }

    public AnyUriValue asAnyUri() {
        return toAtomicValue().asAnyUri();
    }

    public GMonthDayValue asGMonthDay() {
        return toAtomicValue().asGMonthDay();
    }

    public GMonthValue asGMonth() {
        return toAtomicValue().asGMonth();
    }

    public GYearMonthValue asGYearMonth() {
        return toAtomicValue().asGYearMonth();
    }

    public GYearValue asGYear() {
        return toAtomicValue().asGYear();
    }

    public DurationValue asDuration() {
        return toAtomicValue().asDuration();
    }

    public YearMonthDuration asYearMonthDuration() {
        return toAtomicValue().asYearMonthDuration();
    }

    public DayTimeDuration asDayTimeDuration() {
        return toAtomicValue().asDayTimeDuration();
    }

    public QNameValue toQName(NamespaceBindings.Scope scope) {
        return toAtomicValue().toQName(scope);
    }

    public QNameValue toElementQName(NamespaceBindings.Scope scope) {
        return toAtomicValue().toElementQName(scope);
    }

    public NotationValue asNotation() {
        return toAtomicValue().asNotation();
    }

    public StringSequence asStringSequence() {
        return new StringSequence(asString());
    }

    public int compareValue(Item other, StringCollation collator) {
        return toAtomicValue().compareValue(other, collator);
    }

    public Item plus(XQueryStackTraceElementImpl staticInfo, Item other) {
        return toAtomicValue().plus(staticInfo, other);
    }

    public Item minus(XQueryStackTraceElementImpl staticInfo, Item other) {
        return toAtomicValue().minus(staticInfo, other);
    }

    public Item multiply(XQueryStackTraceElementImpl staticInfo, Item other) {
        return toAtomicValue().multiply(staticInfo, other);
    }

    public Item divide(XQueryStackTraceElementImpl staticInfo, Item other) {
        return toAtomicValue().divide(staticInfo, other);
    }

    public Item integerDivide(XQueryStackTraceElementImpl staticInfo, Item other) {
        return toAtomicValue().integerDivide(staticInfo, other);
    }

    public Item modulo(XQueryStackTraceElementImpl staticInfo, Item other) {
        return toAtomicValue().modulo(staticInfo, other);
    }

    public boolean isComparable(short operator, short otherType) {
        return toAtomicValue().isComparable(operator, otherType);
    }

    public Object getRawValue() {
        return getStringValue();
    }

    public String toDebugString() {
        return getXQueryTypeName() + " " + getNodeName() + " (" + getOid() + ")";
    }

    /** The same node as seen by the given session. */
    public Item bindToSession(AbstractSession session) {
        return (session == getPageSession()) ? this : session.copyObject(this);
    }

    public Item createItem(AbstractSession session) {
        return bindToSession(session);
    }

    public double getScore() {
        return score;
    }

    /** A copy of this node object that carries the given relevance. */
    public Item withScore(double newScore) {
        try {
            StoredNode copy = (StoredNode) clone();
            copy.score = newScore;
            return copy;
        }
        catch (CloneNotSupportedException e) {
            throw new MinetraException(2, "Cannot copy a node");
        }
    }
}
