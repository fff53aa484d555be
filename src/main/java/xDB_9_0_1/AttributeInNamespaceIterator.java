/*
 * Walks the attributes of the context node and returns those whose namespace code equals
 * namespaceIndex, after resolveIndices has been called with the context node's name base.
 * getNodeForBoolean resets the walk and returns the first match. getLastNode then goes on from the
 * slot after the last match and returns the next one. Both share attributes, lastIndex, cachedNode
 * and cachedIndex. getSize counts the matches once and keeps the count in size.
 */
package xDB_9_0_1;

import org.w3c.dom.NamedNodeMap;

/**
 * Implementation of the attribute axis (&#64;)
 */

public class AttributeInNamespaceIterator extends NameReference {
    /**
     * The attribute map taken in getNodeForBoolean and read again by getLastNode, so getLastNode
     * needs a prior getNodeForBoolean call that found a map.
     */
    private transient NamedNodeMap attributes;
    /**
     * Slot of the last attribute looked at; getLastNode resumes at the slot after it. Example:
     * with matches at slots 1 and 3, the first call returns slot 1, and the next call scans slots
     * 2 and 3 and returns slot 3.
     */
    private int lastIndex;

    public AttributeInNamespaceIterator(NameTest name) throws QueryException {
        super(name);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        this.resolveIndices(this.contextNode.getNameBase());

        this.cachedIndex = 0;

        this.lastIndex = 0;

        this.attributes = this.contextNode.getAttributes();

        // A context node without an attribute map has nothing on this axis.
        if (this.attributes == null) {
            this.cachedNode = null;
            return this.cachedNode;
        }

        for (int i = 0; i < this.attributes.getLength(); i++) {
            this.lastIndex = i;
            this.cachedNode = (XmlNode) this.attributes.item(i);
            if (((StoredAttribute) this.cachedNode).getNamespaceCode() == this.namespaceIndex) {
                // cachedIndex counts the matches returned so far, starting from 1.
                ++this.cachedIndex;
                return this.cachedNode;
            }

        }

        this.cachedNode = null;
        return this.cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        for (int i = this.lastIndex + 1; i < this.attributes.getLength(); i++) {
            this.lastIndex = i;
            this.cachedNode = (XmlNode) this.attributes.item(i);
            if (((StoredAttribute) this.cachedNode).getNamespaceCode() == this.namespaceIndex) {
                ++this.cachedIndex;
                return this.cachedNode;
            }

        }

        this.cachedNode = null;
        return this.cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        this.resolveIndices(this.contextNode.getNameBase());
        // A size of -1 means the attributes have not been counted yet; any other value is reused
        // as it stands.
        if (this.size != -1) {
            return this.size;
        }
        this.size = 0;

        NamedNodeMap attributeMap = this.contextNode.getAttributes();
        if (attributeMap == null) {
            this.size = 0;
            return this.size;
        }

        for (int i = 0; i < attributeMap.getLength(); i++) {
            XmlNode cNode = (XmlNode) attributeMap.item(i);
            if (((StoredAttribute) cNode).getNamespaceCode() == this.namespaceIndex) {
                ++this.size;
            }
        }

        return this.size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // The copy gets only the name test, so it starts without a position or a counted size.
        return new AttributeInNamespaceIterator(this.qualifiedName);
    }

}
