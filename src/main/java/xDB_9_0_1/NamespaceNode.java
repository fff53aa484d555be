/*
 * Presents a namespace declaration, held as a StoredAttribute, as a node of its own: its name,
 * value, document, parent and position are all read from the declaration, and equality and hash
 * code follow it too. Setting the prefix, value or read-only flag is ignored, while appending,
 * removing and serializing throw MinetraException with code 2. Copies for another session or
 * document wrap the declaration again, so they compare equal to the original exactly when the
 * declarations do.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

public class NamespaceNode extends StoredNode {

    public NamespaceNode( StoredAttribute copy ) {
        // The node has no page or slot of its own; everything it answers comes from the
        // declaration.
        super( null, 0 );
        declaration = copy;
    }

    @Override
    public int hashCode() {
        return declaration.hashCode();
    }

    @Override
    public boolean equals( Object o ) {
        if ( o instanceof NamespaceNode ) {
            NamespaceNode node = (NamespaceNode)o;
            // Two wrappers are equal when their declarations are, even as different objects,
            // matching hashCode.
            return declaration.equals( node.declaration );
        }
        return false;
    }

    @Override
    public NamespaceNode cloneFor( AbstractSession session ) {
        // Copies the declaration into the session, unlike copyToDocument, which ignores the
        // document and reuses the same declaration.
        return new NamespaceNode( session.copyObject( declaration ) );
    }

    @Override
    public String getNamespaceURI() {
        return declaration.getNodeValue();
    }

    public String getNodeName() {
        return declaration.getLocalName();
    }

    /** The name base code of this node's name, the local name of the declaration. */
    public int getNamespaceIndex() {
        return declaration.getNameCode();
    }

    @Override
    public String getPrefix() {
        return declaration.getPrefix();
    }

    @Override
    public void setPrefix( String prefix ) {
    }

    public String getNodeValue() {
        return declaration.getNodeValue();
    }

    public short getNodeType() {
        return 202;
    }

    @Override
    public void setNodeValue( String value ) {
    }

    @Override
    public String getPrefixValue() {
        return getPrefix();
    }

    @Override
    public StoredDocument getDocument() {
        return declaration.getDocument();
    }

    public NamespaceNode copyToDocument( StoredDocument doc ) {
        return new NamespaceNode( declaration );
    }

    @Override
    public StoredNode getParent() {
        // The parent is the element that owns the declaration.
        return declaration.getOwnerElement();
    }

    public int getPosition() {
        return declaration.getPosition();
    }

    public void appendChildNode() {
        throw new MinetraException( 2 );
    }

    @Override
    public void removeNode() {
        throw new MinetraException( 2 );
    }

    @Override
    public XmlNode getXmlParent() {
        return getParent();
    }

    @Override
    public XmlNode getParentWithinRoot( XmlNode absoluteRoot ) {
        // Gives null when this node is itself the search root, else the owning element.
        return equals( absoluteRoot ) ? null : getParent();
    }

    @Override
    public String getStringValue() {
        return getNamespaceURI();
    }

    @Override
    public NodeRange getValueRange() {
        String value = getNamespaceURI();
        // A null URI gives an empty range from 0 to 0; a URI such as "urn:a" gives a range from 0
        // to 5.
        int end = value == null ? 0 : value.length();
        return new NodeRange( new TextPosition( this, 0 ), new TextPosition( this, end ) );
    }

    @Override
    public ChainedStage serializeValue( Serializer serializer, ChainedStage stack ) {
        throw new MinetraException( 2, "Namespace node cannot be serialized" );
    }

    @Override
    public DeserializeStack deserializeValue( Deserializer deserializer, DeserializeStack stack ) {
        throw new MinetraException( 2, "Namespace node cannot be serialized" );
    }

    public short getItemType() {
        return 347;
    }

    public short getTypeAnnotation() {
        return 347;
    }

    /**
     * Always read-only: the node has no storage of its own.
     */
    @Override
    public boolean getReadOnly() {
        return true;
    }

    /**
     * Ignored, since the node is always read-only.
     */
    @Override
    public void setReadOnly( boolean readOnly ) {
    }

    /**
     * The only state of the node, assigned only in the constructor.
     */
    private StoredAttribute declaration;
}
