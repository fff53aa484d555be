package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLocationIf;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A node of the XML data model.
 */
public interface XmlNode extends MinetraLocationIf {

    /** Return the type of this node. */
    short getNodeType();

    /** Return the parent node, if there is one. */
    Node getParentNode();

    /** Return the first child node, if there is one. */
    Node getFirstChild();

    /** Return whether this node has child nodes. */
    boolean hasChildNodes();

    /** Return the previous sibling node, if there is one. */
    Node getPreviousSibling();

    /** Return the next sibling node, if there is one. */
    Node getNextSibling();

    /** Return the attributes of this node, if there are any. */
    NamedNodeMap getAttributes();

    /** Return the document in which this node appears. */
    Document getOwnerDocument();

    /** Return the local name of this node. */
    String getLocalName();

    /** Return the namespace URI of this node. */
    String getNamespaceURI();

    /** Return the prefix of this node. */
    String getPrefixValue();

    /**
     * No doc comment is given here; the meaning is set by the implementing node classes.
     */
    Element getOwnerElement();

    Node getNodeAt( int what, int context );

    /** Return the start location of this node. */
    public TextPosition getStartLocation();

    StoredNode getOwnerNode();

    StoredNode getSiblingNode();

    /**
     * Return the parent within the given root.
     * 
     * @param absoluteRoot The context root of the search for the parent.
     */
    XmlNode getParentWithinRoot( XmlNode absoluteRoot );

    /**
     * A namespace node answers this with its declaring element.
     */
    XmlNode getXmlParent();

    /** Return the string value of this node. */
    String getStringValue();

    /** Return the range of text positions covering the value of this node. */
    NodeRange getValueRange();

    /** Return the {@link NameBase} of this node. */
    NameBase getNameBase();

    short getLocationType();

}
