package xDB_9_0_1;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XPointer location that is not a node: a point or a range. It has no name, children,
 * siblings or attributes of its own; the node it lies in (its owner node) stands in for its
 * parent, and gives its document and name base.
 */
public abstract class PointOrRange implements XmlNode {

    public short getNodeType() {
        return getLocationType();
    }

    public Node getParentNode() {
        return getOwnerNode();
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
        return getOwnerNode().getOwnerDocument();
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

    public StoredNode getSiblingNode() {
        return null;
    }

    public XmlNode getParentWithinRoot(XmlNode absoluteRoot) {
        return getOwnerNode();
    }

    public XmlNode getXmlParent() {
        return getOwnerNode();
    }

    public NameBase getNameBase() {
        return getOwnerNode().getNameBase();
    }
}
