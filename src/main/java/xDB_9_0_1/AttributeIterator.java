/*
 * Walks the attributes of the context node one at a time through its attribute map. getFirstNode
 * and getNodeForBoolean both reset the cursor and return attribute 0, and getLastNode moves to the
 * following attribute. These share lastIndex and the attributes map, and also cachedIndex and
 * cachedNode. The attributes map is loaded only by that reset, so the reset must run before the
 * first getLastNode call. getSize counts attributes separately and keeps the count in size.
 */
package xDB_9_0_1;

import org.w3c.dom.NamedNodeMap;

public class AttributeIterator extends AbstractNodeSet
{
    /**
     * Loaded by getNodeForBoolean and then reused by getLastNode.
     */
    private transient NamedNodeMap attributes;
    /**
     * Position of the attribute returned most recently.
     */
    private int lastIndex;
    
    public AttributeIterator() throws QueryException {
    }
    
    @Override
    public XmlNode getFirstNode() throws QueryException {
        return this.getNodeForBoolean();
    }
    
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        this.cachedIndex = 0;
        this.lastIndex = 0;
        this.attributes = this.contextNode.getAttributes();
        if (this.attributes == null) {
            return this.cachedNode = null;
        }
        // The body returns on its first pass, so only item 0 is ever read here; an empty map skips
        // the loop and yields null.
        for (int i = 0; i < this.attributes.getLength(); ++i) {
            this.lastIndex = i;
            this.cachedNode = (XmlNode)this.attributes.item(i);
            ++this.cachedIndex;
            return this.cachedNode;
        }
        return this.cachedNode = null;
    }
    
    @Override
    public XmlNode getLastNode() throws QueryException {
        // Steps one past the last attribute returned: after index 0 this reads index 1, and with 2
        // attributes the next call finds 2 and returns null.
        final int i = this.lastIndex + 1;
        if (i < this.attributes.getLength()) {
            this.lastIndex = i;
            this.cachedNode = (XmlNode)this.attributes.item(i);
            ++this.cachedIndex;
            return this.cachedNode;
        }
        return this.cachedNode = null;
    }
    
    @Override
    public int getSize() throws QueryException {
        // -1 means the count has not been computed yet; after the first call the cached value is
        // returned.
        if (this.size != -1) {
            return this.size;
        }
        this.size = 0;
        // Reads the map from the context node itself, so the count does not depend on iteration
        // having started.
        final NamedNodeMap attrs = this.contextNode.getAttributes();
        if (attrs == null) {
            return this.size = 0;
        }
        return this.size = attrs.getLength();
    }
    
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new AttributeIterator();
    }
}
