/*
 * Treats the context node as a node set of at most one element, yielding it only when its DOM type
 * is element and otherwise yielding nothing.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

public class SingleElementNodeSet extends AbstractNodeSet {

  public SingleElementNodeSet() throws QueryException {
    super();
  }

  @Override
  public XmlNode getFirstNode() throws QueryException {
    return getNodeForBoolean();
  }

  @Override
  public XmlNode getNodeForBoolean() throws QueryException {
    cachedIndex = 0;
    cachedNode = contextNode;

    if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
      cachedIndex++;
    } else {
      cachedNode = null;
    }

    return cachedNode;
  }

  /**
   * There is never a second node, so advancing always ends the walk.
   */
  @Override
  public XmlNode getLastNode() throws QueryException {
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize() throws QueryException {
    // A size of -1 means not yet computed; once it is set to 0 or 1 it is reused.
    if (size != -1) {
      return size;
    }

    size = 0;
    XmlNode cNode = contextNode;

    if (cNode.getNodeType() == Node.ELEMENT_NODE) {
      size = 1;
    }

    return size;
  }

  @Override
  public AbstractNodeSet copyNodeSet() throws QueryException {
    return new SingleElementNodeSet();
  }

}
