package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.dom.interfaces.MinetraPointIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XPointer point: a position inside a container node. In an element or document the index
 * counts children (0 is before the first child); in a text, comment, processing instruction,
 * attribute or namespace node it counts characters of the string value.
 * <p>
 * A point is a location of type {@link MinetraLocationIf#POINT} (301) and has no name, children
 * or attributes of its own.
 */
public class TextPosition implements XmlNode, MinetraPointIf {

    private final Node3 container;
    private final int index;

    public TextPosition(Node3 container, int index) {
        this.container = container;
        this.index = index;
    }

    /** Returns the node the point lies in. */
    public Node3 getOwnerNode() {
        return container;
    }

    /** Returns the index of the point inside its container. */
    public int getPosition() {
        return index;
    }

    public MinetraNodeIf getContainerNode() {
        return container;
    }

    public int getIndex() {
        return index;
    }

    public short getNodeType() {
        return MinetraLocationIf.POINT;
    }

    public short getLocationType() {
        return MinetraLocationIf.POINT;
    }

    /** A point has no parent of its own; its container stands in for it. */
    public Node getParentNode() {
        return container;
    }

    public Node getFirstChild() {
        return null;
    }

    public boolean hasChildNodes() {
        return false;
    }

    public Node getPreviousSibling() {
        return null;
    }

    public Node getNextSibling() {
        return null;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return container.getOwnerDocument();
    }

    public String getLocalName() {
        return null;
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefixValue() {
        return null;
    }

    public Element getOwnerElement() {
        return null;
    }

    public Node getNodeAt(int what, int context) {
        return null;
    }

    public TextPosition getStartLocation() {
        return this;
    }

    public Node3 getSiblingNode() {
        return null;
    }

    public XmlNode getParentWithinRoot(XmlNode absoluteRoot) {
        return container;
    }

    public XmlNode getXmlParent() {
        return container;
    }

    /** A point covers no text. */
    public String getStringValue() {
        return "";
    }

    /** The collapsed range that starts and ends at this point. */
    public NodeRange getValueRange() {
        return new NodeRange(this, this);
    }

    public NameBase getNameBase() {
        return container.getNameBase();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextPosition)) {
            return false;
        }
        TextPosition other = (TextPosition) o;
        return index == other.index && container.equals(other.container);
    }

    @Override
    public int hashCode() {
        return container.hashCode() * 31 + index;
    }

    @Override
    public String toString() {
        return "point(" + container.getNodeName() + ", " + index + ")";
    }
}
