/*
 * Base for XPath-style expressions that compute an XPathValue. The evaluation context (context
 * node, position, node set, root node and NodeContext) is held in public transient fields that
 * setContext fills in one call. The type code and an optional name list are plain state with
 * accessors. getSession reaches storage through the root node.
 */
package xDB_9_0_1;

public abstract class Expression extends ValueBase {

    public transient XmlNode contextNode;
    public transient int contextPosition;
    public transient AbstractNodeSet contextNodeSet;
    public transient XmlNode rootNode;
    public transient NodeContext context;
    public short type;
    public ObjectList names = null;

    public Expression() throws QueryException {
    }

    public ObjectList getNames() {
        return names;
    }

    public void setNames(ObjectList names) {
        this.names = names;
    }

    public void setType(short type) {
        this.type = type;
    }

    public short getType() {
        return type;
    }

    public abstract XPathValue evaluate() throws QueryException;

    public void setContext(NodeContext context, XmlNode node, int position, AbstractNodeSet nodeSet, XmlNode root) {
        this.contextNode = node;
        this.contextPosition = position;
        this.contextNodeSet = nodeSet;
        this.rootNode = root;
        this.context = context;
    }

    /**
     * Requires rootNode to be a StoredNode; a null rootNode fails here.
     */
    public AbstractSession getSession() {
        // A root node that is not a StoredNode fails the cast with ClassCastException.
        return ((StoredNode) rootNode).getPageSession();
    }
}
