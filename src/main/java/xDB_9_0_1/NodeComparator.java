package xDB_9_0_1;

import java.util.Comparator;

import org.w3c.dom.Node;

/**
 * Document order of locations: nodes, points and ranges. A node comes before the points inside
 * it; a point inside an element lies just before the child at its index; a range is placed by its
 * start point, then by its end point. A null location sorts after every other location, so a
 * scan for the first location can start from null.
 */
public class NodeComparator implements Comparator<XmlNode> {

    private static final NodeComparator INSTANCE = new NodeComparator();

    public static NodeComparator getInstance() {
        return INSTANCE;
    }

    /** Returns -1, 0 or 1 as first lies before, at or after second. */
    public int compare(XmlNode first, XmlNode second) {
        return compareDocumentOrder(first, second);
    }

    /** Returns -1, 0 or 1 as first lies before, at or after second; null lies after all. */
    public static int compareDocumentOrder(XmlNode first, XmlNode second) {
        if (first == second) {
            return 0;
        }
        if (first == null) {
            return 1;
        }
        if (second == null) {
            return -1;
        }
        if (first instanceof NodeRange || second instanceof NodeRange) {
            int result = compareDocumentOrder(startOf(first), startOf(second));
            if (result != 0) {
                return result;
            }
            return compareDocumentOrder(endOf(first), endOf(second));
        }
        if (first instanceof TextPosition) {
            if (second instanceof TextPosition) {
                return comparePoints((TextPosition) first, (TextPosition) second);
            }
            return comparePointToNode((TextPosition) first, second);
        }
        if (second instanceof TextPosition) {
            return -comparePointToNode((TextPosition) second, first);
        }
        return Integer.signum(DocumentOrder.compare((Item) first, (Item) second));
    }

    /** Orders two ranges by their start points, then by their end points. */
    public static int compareRanges(NodeRange first, NodeRange second) {
        return compareDocumentOrder(first, second);
    }

    private static XmlNode startOf(XmlNode location) {
        return location instanceof NodeRange ? ((NodeRange) location).getStartPosition() : location;
    }

    private static XmlNode endOf(XmlNode location) {
        return location instanceof NodeRange ? ((NodeRange) location).getEndPosition() : location;
    }

    private static int comparePoints(TextPosition first, TextPosition second) {
        if (first.getOwnerNode().equals(second.getOwnerNode())) {
            return Integer.signum(first.getPosition() - second.getPosition());
        }
        // Points in different containers: place each at the node it stands before.
        int result = isAncestor(second.getOwnerNode(), first.getOwnerNode())
                ? -comparePointToNode(second, first.getOwnerNode())
                : comparePointToNode(first, second.getOwnerNode());
        if (result != 0) {
            return result;
        }
        return -comparePointToNode(second, first.getOwnerNode());
    }

    private static int comparePointToNode(TextPosition point, XmlNode node) {
        StoredNode container = point.getOwnerNode();
        if (container.equals(node)) {
            return 1;
        }
        short type = container.getNodeType();
        if (type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE) {
            Node child = container.getFirstChild();
            for (int i = 0; child != null && i < point.getPosition(); i++) {
                child = child.getNextSibling();
            }
            if (child != null) {
                int result = compareDocumentOrder((XmlNode) child, node);
                return result == 0 ? -1 : result;
            }
            if (isAncestor(container, node)) {
                return 1;
            }
        }
        int result = compareDocumentOrder(container, node);
        return result == 0 ? 1 : result;
    }

    private static boolean isAncestor(Node ancestor, XmlNode node) {
        for (Node n = node.getParentNode(); n != null; n = n.getParentNode()) {
            if (n.equals(ancestor)) {
                return true;
            }
        }
        return false;
    }
}
