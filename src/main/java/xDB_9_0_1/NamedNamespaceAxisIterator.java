/*
 * A namespace-axis step filtered by name. It collects the namespace nodes in scope for the context
 * node and returns those whose namespace index equals localPartIndex. getNodeForBoolean, which
 * getFirstNode also uses, rebuilds the list and iterator, and getLastNode goes on with that same
 * iterator, so getLastNode needs one of those calls first. getSize counts matches on its own fresh
 * list and caches the count in size.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

public class NamedNamespaceAxisIterator extends NameReference
{
  private transient Vector nodes;
  private transient Iterator nodeIterator;

  public NamedNamespaceAxisIterator(final NameTest name) throws QueryException
  {
    super(name);
  }

  /**
   * Two nodes count as the same namespace when their names are equal, or when both names are null.
   */
  private boolean containsNamespace(final NamespaceNode node, final Vector namespaceNodes) throws QueryException
  {
    final Iterator i = namespaceNodes.iterator();
    while (i.hasNext()) {
      final NamespaceNode n = (NamespaceNode)i.next();
      if (n.getNodeName() != null) {
	if (n.getNodeName().equals(node.getNodeName())) {
          return true;
        }
      } else if (node.getNodeName() == null) {
        return true;
      }
    }
    return false;
  }

  private Vector collectNamespaceNodes() throws QueryException
  {
    final Vector newList = new Vector();
    final Vector allNamespaceNodes = new Vector();
    XmlNode node = null;
    // 301 and 302 are the internal node types handled via their owner element
    if (contextNode.getNodeType() == 301) {
      node = contextNode.getOwnerNode();
    } else if (contextNode.getNodeType() == 302) {
      node = contextNode.getStartLocation().getOwnerNode();
    } else {
      node = contextNode;
    }  
    // walk up to the document node (9), collecting namespaces of every element node (1)
    for(;node.getNodeType() != 9; node = (XmlNode) node.getParentNode()) {
      if(node.getNodeType() == 1) {
        final Iterator i = ((ElementNode)node).getNamespaceNodes();
	while (i.hasNext()) {
          // Each node is inserted at the front while the walk goes upward, so declarations on
          // outer ancestors end up before those on inner elements.
          allNamespaceNodes.insertElementAt(i.next(), 0);
        }
      }
    }
    final Iterator allIterator = allNamespaceNodes.iterator();
    while (allIterator.hasNext()) {
      node = (XmlNode)allIterator.next();
      // The first node seen for a name wins. For example, if the root and a child both declare
      // prefix p, the list is [root p, child p] and the root's p is kept.
      if (!(containsNamespace((NamespaceNode)node, newList) )) {
        newList.add(node);
      }
    }
    return newList;
  }

  @Override
  public XmlNode getFirstNode() throws QueryException
  {
    return getNodeForBoolean();
  }

  @Override
  public XmlNode getNodeForBoolean() throws QueryException
  {
    resolveIndices(contextNode.getNameBase());
    // cachedIndex starts at zero and goes up by one for each match handed out, here and in
    // getLastNode.
    cachedIndex = 0;
    nodes = collectNamespaceNodes();
    nodeIterator = nodes.iterator();
    while(nodeIterator.hasNext()) {
      cachedNode = (XmlNode)nodeIterator.next();
      // localPartIndex was set by resolveIndices against the context node's name base just above.
      if ((((NamespaceNode)cachedNode).getNamespaceIndex() == localPartIndex) ) {
        cachedIndex++;
        return cachedNode;
      }
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public XmlNode getLastNode() throws QueryException
  {
    // Despite the name, this returns the next matching node after the current iterator position,
    // or null once no match is left.
    while(nodeIterator.hasNext()) {
      cachedNode = (XmlNode)nodeIterator.next();
      if ((((NamespaceNode)cachedNode).getNamespaceIndex() == localPartIndex) ) {
        cachedIndex++;
        return cachedNode;
      }
    }
    cachedNode = null;
    return cachedNode;
  }

  @Override
  public int getSize() throws QueryException
  {
    // A size of -1 means it has not been computed yet; any other value is returned without
    // collecting the nodes again.
    if (size != -1) {
      return size;
    }
    final int localIndex = contextNode.getNameBase().get(qualifiedName.getLocalPart());
    contextNode.getNameBase().get(qualifiedName.getNamespaceUri());

    XmlNode cNode;
    final Vector uList = collectNamespaceNodes();
    final Iterator i = uList.iterator();
    size = 0;
    while (i.hasNext()) {
      cNode = (XmlNode)i.next();
      if ((((NamespaceNode)cNode).getNamespaceIndex() == localIndex) ) {
        size++;
      }
    }
    return size;
  }

  @Override
  public AbstractNodeSet copyNodeSet() throws QueryException
  {
    // The copy holds only the name and starts without a node list or iterator.
    return new NamedNamespaceAxisIterator(qualifiedName);
  }
}
