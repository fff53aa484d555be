package xDB_9_0_1;

import java.util.LinkedList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Finds elements by their ID below the root of a query context. An attribute is an ID when the
 * document's type information makes it one, or when it is xml:id.
 */
public final class IdNodeSet {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    private IdNodeSet() {
    }

    /**
     * Adds to result, in document order, the elements under the context's root whose ID is id.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void collectIds(NodeContext context, String id, LinkedList result) {
        if (context == null || id == null) {
            return;
        }
        Node root = context.getRootNode();
        for (Node n = root; n != null; n = next(n, root)) {
            if (n.getNodeType() == Node.ELEMENT_NODE && hasId((Element) n, id)) {
                result.add(n);
            }
        }
    }

    private static boolean hasId(Element element, String id) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            boolean isId = a.isId() || (XML_NS.equals(a.getNamespaceURI()) && "id".equals(a.getLocalName()));
            if (isId && id.equals(a.getValue().trim())) {
                return true;
            }
        }
        return false;
    }

    private static Node next(Node node, Node root) {
        if (node.getFirstChild() != null) {
            return node.getFirstChild();
        }
        for (Node n = node; n != null && n != root && !n.equals(root); n = n.getParentNode()) {
            if (n.getNextSibling() != null) {
                return n.getNextSibling();
            }
        }
        return null;
    }
}
