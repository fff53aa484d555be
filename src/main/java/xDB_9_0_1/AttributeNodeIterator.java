/*
 * Walks the attributes of the current context node and yields, one at a time, those whose stored
 * local-name and namespace codes both equal the indices resolved from the name test.
 * getNodeForBoolean, which getFirstNode also calls, resolves the indices, resets the counters,
 * loads the attribute map and finds the first match. getLastNode then resumes scanning just past
 * the previous match, so it depends on a first-node call having set the map. getSize counts the
 * matches in a separate pass and caches the count in size.
 */
package xDB_9_0_1;

import org.w3c.dom.NamedNodeMap;

public class AttributeNodeIterator extends NameReference {

  private transient NamedNodeMap attributes;

  /**
   * Position of the attribute examined last; getLastNode restarts at the next one. With matches at
   * 0 and 2, the first call leaves 0 here, and the next call checks 1, then returns 2 with
   * cachedIndex at 2.
   */
  private int lastIndex;

  public AttributeNodeIterator(NameTest name) throws QueryException {
    super(name);
  }

  @Override
  public XmlNode getFirstNode() throws QueryException {
    return getNodeForBoolean();
  }

  @Override
  public XmlNode getNodeForBoolean() throws QueryException {
    resolveIndices(contextNode.getNameBase());
    cachedIndex = 0;
    lastIndex = 0;
    attributes = contextNode.getAttributes();
    if (attributes == null) {
      cachedNode = null;
      return cachedNode;
    }

    for (int i = 0; i < attributes.getLength(); i++) {
      lastIndex = i;
      cachedNode = (XmlNode) attributes.item(i);
      if (((StoredAttribute) cachedNode).getLocalNameCode() == localPartIndex && ((StoredAttribute) cachedNode).getNamespaceCode() == namespaceIndex) {
        cachedIndex++;
        return cachedNode;
      }
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public XmlNode getLastNode() throws QueryException {
    for (int i = lastIndex + 1; i < attributes.getLength(); i++) {
      lastIndex = i;
      cachedNode = (XmlNode) attributes.item(i);
      if (((StoredAttribute) cachedNode).getLocalNameCode() == localPartIndex && ((StoredAttribute) cachedNode).getNamespaceCode() == namespaceIndex) {
        cachedIndex++;
        return cachedNode;
      }
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize() throws QueryException {
    resolveIndices(contextNode.getNameBase());
    if (size != -1) {
      return size;
    }
    size = 0;
    NamedNodeMap attrM = contextNode.getAttributes();
    if (attrM == null) {
      size = 0;
      return size;
    }

    for (int i = 0; i < attrM.getLength(); i++) {
      XmlNode cNode = (XmlNode) attrM.item(i);
      if (((StoredAttribute) cNode).getLocalNameCode() == this.localPartIndex && ((StoredAttribute) cNode).getNamespaceCode() == this.namespaceIndex) {
        size++;
      }
    }
    return size;
  }

  @Override
  public AbstractNodeSet copyNodeSet() throws QueryException {
    return new AttributeNodeIterator(qualifiedName);
  }
}
