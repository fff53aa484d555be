package xDB_9_0_1;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One location step (axis and node test) evaluated by plain tree navigation from the context
 * node. It serves the axes and tests that no specialised node set covers. The nodes come in
 * document order; on a reverse axis (ancestor, preceding, preceding-sibling) the index counts
 * down, so that it is the proximity position a predicate sees: the node nearest to the context
 * node has index 1.
 */
public class StepNodeSet extends AbstractNodeSet {

    public static final int CHILD = 0;
    public static final int DESCENDANT = 1;
    public static final int DESCENDANT_OR_SELF = 2;
    public static final int PARENT = 3;
    public static final int ANCESTOR = 4;
    public static final int ANCESTOR_OR_SELF = 5;
    public static final int FOLLOWING_SIBLING = 6;
    public static final int PRECEDING_SIBLING = 7;
    public static final int FOLLOWING = 8;
    public static final int PRECEDING = 9;
    public static final int ATTRIBUTE = 10;
    public static final int SELF = 11;

    /** Node test kind: any node of the axis' principal type (a name test or '*'). */
    public static final short PRINCIPAL = -1;
    /** Node test kind: any node at all (node()). */
    public static final short ANY_NODE = 0;

    protected final int axis;
    protected final short testType;
    /** Namespace the name test asks for, or null for any namespace. */
    protected final String namespaceUri;
    /** Local name (or processing-instruction target) the test asks for, or null for any. */
    protected final String localName;

    private transient ArrayList<XmlNode> nodes;

    /**
     * @param axis one of the axis constants
     * @param testType PRINCIPAL for a name test, ANY_NODE for node(), or a DOM node type (3 text,
     *            7 processing instruction, 8 comment)
     * @param namespaceUri namespace of a name test, null for any
     * @param localName local name of a name test or target of a processing-instruction test, null
     *            for any
     */
    public StepNodeSet(int axis, short testType, String namespaceUri, String localName) throws QueryException {
        this.axis = axis;
        this.testType = testType;
        this.namespaceUri = namespaceUri;
        this.localName = localName;
    }

    /** Whether this step selects only children or attributes of its context node. */
    public boolean selectsChildrenOnly() {
        return axis == CHILD || axis == ATTRIBUTE;
    }

    private boolean isReverse() {
        return axis == ANCESTOR || axis == ANCESTOR_OR_SELF || axis == PRECEDING || axis == PRECEDING_SIBLING;
    }

    @Override
    public void setContext(NodeContext context, XmlNode node, int contextPosition, AbstractNodeSet contextNodeSet,
            XmlNode rootNode) throws QueryException {
        super.setContext(context, node, contextPosition, contextNodeSet, rootNode);
        nodes = null;
    }

    /** Does the node pass the node test? */
    protected boolean matches(XmlNode node) {
        short type = node.getNodeType();
        switch (testType) {
        case ANY_NODE:
            return true;
        case PRINCIPAL:
            short principal = axis == ATTRIBUTE ? Node.ATTRIBUTE_NODE : Node.ELEMENT_NODE;
            if (type != principal) {
                return false;
            }
            if (localName != null && !localName.equals(localNameOf(node))) {
                return false;
            }
            if (namespaceUri != null) {
                String uri = node.getNamespaceURI();
                return namespaceUri.equals(uri == null ? "" : uri);
            }
            return true;
        case Node.TEXT_NODE:
            return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
        case Node.PROCESSING_INSTRUCTION_NODE:
            return type == Node.PROCESSING_INSTRUCTION_NODE
                    && (localName == null || localName.equals(((Node) node).getNodeName()));
        default:
            return type == testType;
        }
    }

    private static String localNameOf(XmlNode node) {
        String name = node.getLocalName();
        if (name == null) {
            name = ((Node) node).getNodeName();
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
        }
        return name;
    }

    /** The node a point or range stands for when it is the context. */
    private XmlNode start() {
        XmlNode node = contextNode;
        if (node.getNodeType() == 301) {
            return node.getOwnerNode();
        } else if (node.getNodeType() == 302) {
            return node.getStartLocation().getOwnerNode();
        }
        return node;
    }

    private XmlNode parent(XmlNode node) {
        if (node == null || node.equals(rootNode)) {
            return null;
        }
        return node.getParentWithinRoot(rootNode);
    }

    private static boolean isAttributeLike(XmlNode node) {
        short type = node.getNodeType();
        return type == Node.ATTRIBUTE_NODE || type == 202;
    }

    /** The next node in document order below top, entering children only when descend is set. */
    private XmlNode following(XmlNode node, XmlNode top, boolean descend) {
        if (descend && !isAttributeLike(node) && node.getFirstChild() != null) {
            return (XmlNode) node.getFirstChild();
        }
        for (XmlNode n = node; n != null && (top == null || !n.equals(top)); n = parent(n)) {
            if (!isAttributeLike(n) && n.getNextSibling() != null) {
                return (XmlNode) n.getNextSibling();
            }
        }
        return null;
    }

    private void addIfMatching(ArrayList<XmlNode> list, XmlNode node) {
        if (matches(node)) {
            list.add(node);
        }
    }

    /** Collects the nodes of the axis that pass the test. */
    private ArrayList<XmlNode> collect() {
        ArrayList<XmlNode> list = new ArrayList<>();
        XmlNode node = start();
        boolean attributeContext = isAttributeLike(node);
        switch (axis) {
        case SELF:
            addIfMatching(list, node);
            break;
        case CHILD:
            if (!attributeContext) {
                for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                    addIfMatching(list, (XmlNode) c);
                }
            }
            break;
        case ATTRIBUTE:
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                NamedNodeMap attributes = node.getAttributes();
                for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
                    XmlNode a = (XmlNode) attributes.item(i);
                    String uri = a.getNamespaceURI();
                    // namespace declarations are not attributes
                    if (!"http://www.w3.org/2000/xmlns/".equals(uri)) {
                        addIfMatching(list, a);
                    }
                }
            }
            break;
        case DESCENDANT_OR_SELF:
            addIfMatching(list, node);
            // fall through
        case DESCENDANT:
            if (!attributeContext) {
                for (XmlNode d = following(node, node, true); d != null; d = following(d, node, true)) {
                    addIfMatching(list, d);
                }
            }
            break;
        case PARENT: {
            XmlNode p = parent(node);
            if (p != null) {
                addIfMatching(list, p);
            }
            break;
        }
        case ANCESTOR_OR_SELF:
            addIfMatching(list, node);
            // fall through
        case ANCESTOR:
            for (XmlNode p = parent(node); p != null; p = parent(p)) {
                addIfMatching(list, p);
            }
            break;
        case FOLLOWING_SIBLING:
            if (!attributeContext && !node.equals(rootNode)) {
                for (Node s = node.getNextSibling(); s != null; s = s.getNextSibling()) {
                    addIfMatching(list, (XmlNode) s);
                }
            }
            break;
        case PRECEDING_SIBLING:
            if (!attributeContext && !node.equals(rootNode)) {
                for (Node s = node.getPreviousSibling(); s != null; s = s.getPreviousSibling()) {
                    addIfMatching(list, (XmlNode) s);
                }
            }
            break;
        case FOLLOWING: {
            XmlNode from = attributeContext ? parent(node) : node;
            if (from != null) {
                if (attributeContext) {
                    // the descendants of an attribute's element follow the attribute
                    for (XmlNode d = following(from, from, true); d != null; d = following(d, from, true)) {
                        addIfMatching(list, d);
                    }
                }
                for (XmlNode f = following(from, rootNode, false); f != null; f = following(f, rootNode, true)) {
                    addIfMatching(list, f);
                }
            }
            break;
        }
        case PRECEDING: {
            XmlNode from = attributeContext ? parent(node) : node;
            ArrayList<XmlNode> ancestors = new ArrayList<>();
            for (XmlNode p = from; p != null; p = parent(p)) {
                ancestors.add(p);
            }
            XmlNode top = ancestors.size() < 2 ? null : ancestors.get(ancestors.size() - 1);
            ArrayList<XmlNode> inOrder = new ArrayList<>();
            for (XmlNode d = top == null ? null : following(top, top, true); d != null && !d.equals(from);
                    d = following(d, top, true)) {
                if (!ancestors.contains(d)) {
                    addIfMatching(inOrder, d);
                }
            }
            list.addAll(inOrder);
            break;
        }
        default:
            break;
        }
        return list;
    }

    /** The nodes of the axis in document order. */
    private ArrayList<XmlNode> nodes() {
        if (nodes == null) {
            nodes = collect();
            if (axis == ANCESTOR || axis == ANCESTOR_OR_SELF || axis == PRECEDING_SIBLING) {
                java.util.Collections.reverse(nodes);
            }
        }
        return nodes;
    }

    /** Position in the list of the node returned last. */
    private transient int cursor;

    @Override
    public XmlNode getFirstNode() throws QueryException {
        ArrayList<XmlNode> list = nodes();
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        nodes = null;
        cursor = 0;
        cachedIndex = isReverse() ? nodes().size() + 1 : 0;
        return getLastNode();
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        ArrayList<XmlNode> list = nodes();
        if (cursor < list.size()) {
            cachedNode = list.get(cursor++);
            cachedIndex += isReverse() ? -1 : 1;
        } else {
            cachedNode = null;
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        return nodes().size();
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new StepNodeSet(axis, testType, namespaceUri, localName);
    }
}
