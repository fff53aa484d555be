/*
 * Exposes the attributes of the context node as a node set that is walked one attribute at a time.
 * getNodeForBoolean loads the attribute map and returns item 0, and getLastNode then steps forward
 * through it. cachedIndex counts the nodes returned, and getSize caches the attribute count in
 * size.
 */
package xDB_9_0_1;

import org.w3c.dom.NamedNodeMap;

public class AttributeNodeSet extends AbstractNodeSet {
  private transient NamedNodeMap attributes;
  private int lastIndex;

  public AttributeNodeSet() throws QueryException {
    super();
  }

  @Override
  public XmlNode getFirstNode() throws QueryException {
    return getNodeForBoolean();
  }

  @Override
  public XmlNode getNodeForBoolean() throws QueryException {
    // Resets the walk so that each call starts again from the first attribute.
    cachedIndex = 0;
    lastIndex = 0;
    attributes = contextNode.getAttributes();
    if (attributes == null) {
      cachedNode = null;
      return cachedNode;
    }
    // The loop returns on its first pass, so it yields item 0 when the map has entries and falls
    // through to null when it is empty.
    for (int i = 0; i < attributes.getLength(); i++) {
      lastIndex = i;
      cachedNode = (XmlNode) attributes.item(i);
      cachedIndex++;
      return cachedNode;
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public XmlNode getLastNode() throws QueryException {
    // Must follow getNodeForBoolean, which loads attributes; after item 0 this tries item 1 and
    // returns null once the index reaches getLength().
    int i = lastIndex + 1;
    if (i < attributes.getLength()) {
      lastIndex = i;
      cachedNode = (XmlNode) attributes.item(i);
      cachedIndex++;
      return cachedNode;
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize() throws QueryException {
    // A size of -1 marks an uncounted set; the count is read once from the context node and then
    // reused.
    if (size != -1) {
      return size;
    }
    size = 0;
    NamedNodeMap nodeMap = contextNode.getAttributes();
    if (nodeMap == null) {
      size = 0;
      return size;
    }
    size = nodeMap.getLength();
    return size;
  }

  @Override
  public AbstractNodeSet copyNodeSet() throws QueryException {
    return new AttributeNodeSet();
  }

}
