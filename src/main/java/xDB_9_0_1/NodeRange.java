package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraPointIf;
import com.minetra.dom.interfaces.MinetraRangeIf;

import org.w3c.dom.Node;

/**
 * An XPointer range: everything between a start point and an end point. It is a location of type
 * {@link MinetraLocationIf#RANGE} (302); its string value is the text that lies between its
 * points.
 */
public class NodeRange extends PointOrRange implements MinetraRangeIf {

    private final TextPosition start;
    private final TextPosition end;

    public NodeRange(TextPosition start, TextPosition end) {
        this.start = start;
        this.end = end;
    }

    public TextPosition getStartPosition() {
        return start;
    }

    public TextPosition getEndPosition() {
        return end;
    }

    public MinetraPointIf getStartPoint() {
        return start;
    }

    public MinetraPointIf getEndPoint() {
        return end;
    }

    public short getLocationType() {
        return MinetraLocationIf.RANGE;
    }

    public TextPosition getStartLocation() {
        return start;
    }

    /** The node the start point lies in. */
    public StoredNode getOwnerNode() {
        return start.getOwnerNode();
    }

    public NodeRange getValueRange() {
        return this;
    }

    /**
     * The text between the two points. Within one character container this is a substring of its
     * string value; otherwise the text of the start container after the start point, the text
     * nodes that follow in document order, and the text of the end container before the end
     * point.
     */
    public String getStringValue() {
        StoredNode from = start.getOwnerNode();
        StoredNode to = end.getOwnerNode();
        if (from.equals(to) && !isNodeContainer(from)) {
            String value = stringOf(from);
            int b = clamp(start.getPosition(), value.length());
            int e = clamp(end.getPosition(), value.length());
            return b < e ? value.substring(b, e) : "";
        }
        Node first = startNode();
        Node last = endNode();
        StringBuilder text = new StringBuilder();
        if (!isNodeContainer(from)) {
            String value = stringOf(from);
            text.append(value.substring(clamp(start.getPosition(), value.length())));
            first = following(from, false);
        }
        Node stop = isNodeContainer(to) ? last : to;
        for (Node n = first; n != null && n != stop && !n.equals(stop); n = following(n, true)) {
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!isNodeContainer(to) && !from.equals(to)) {
            String value = stringOf(to);
            text.append(value, 0, clamp(end.getPosition(), value.length()));
        }
        return text.toString();
    }

    /** The first node at or after the start point, in document order. */
    private Node startNode() {
        StoredNode from = start.getOwnerNode();
        if (!isNodeContainer(from)) {
            return from;
        }
        Node child = childAt(from, start.getPosition());
        return child != null ? child : following(from, false);
    }

    /** The first node at or after the end point, in document order; it is not part of the range. */
    private Node endNode() {
        StoredNode to = end.getOwnerNode();
        Node child = childAt(to, end.getPosition());
        return child != null ? child : following(to, false);
    }

    private static Node childAt(Node parent, int index) {
        Node child = parent.getFirstChild();
        for (int i = 0; child != null && i < index; i++) {
            child = child.getNextSibling();
        }
        return child;
    }

    /** The next node in document order, entering children only when descend is set. */
    private static Node following(Node node, boolean descend) {
        if (descend && node.getFirstChild() != null) {
            return node.getFirstChild();
        }
        for (Node n = node; n != null; n = n.getParentNode()) {
            if (n.getNextSibling() != null) {
                return n.getNextSibling();
            }
        }
        return null;
    }

    private static boolean isNodeContainer(Node node) {
        short type = node.getNodeType();
        return type == Node.ELEMENT_NODE || type == Node.DOCUMENT_NODE || type == Node.DOCUMENT_FRAGMENT_NODE;
    }

    private static String stringOf(StoredNode node) {
        String value = node.getStringValue();
        return value == null ? "" : value;
    }

    private static int clamp(int position, int length) {
        return Math.max(0, Math.min(position, length));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NodeRange)) {
            return false;
        }
        NodeRange other = (NodeRange) o;
        return start.equals(other.start) && end.equals(other.end);
    }

    @Override
    public int hashCode() {
        return start.hashCode() * 31 + end.hashCode();
    }

    @Override
    public String toString() {
        return "range(" + start + ", " + end + ")";
    }
}
