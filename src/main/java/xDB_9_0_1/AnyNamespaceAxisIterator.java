/*
 * Builds the namespace-axis sequence of the context node by walking from its element up to the
 * document node, gathering each element's namespace nodes and dropping repeated names.
 * getNodeForBoolean, also reached through getFirstNode, rebuilds the list and creates the iterator
 * that getLastNode then steps through, so it must run first. cachedIndex holds the 1-based
 * position of cachedNode.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

/**
 * Calculates the namespace axis result set of a node: the namespace nodes of the element the
 * context node belongs to and of its ancestor elements, without duplicate names.
 */
public class AnyNamespaceAxisIterator extends AbstractNodeSet {

    private transient Vector namespaceNodes;
    private transient Iterator nodeIterator;

    public AnyNamespaceAxisIterator() throws QueryException {
    }

    /**
     * Two nodes match when their names are equal or when both names are null; the scan is linear,
     * so deduplicating n nodes costs up to n squared comparisons.
     */
    private boolean isDuplicateNamespace(NamespaceNode node, Vector namespaceNodes) throws QueryException {
        Iterator i = namespaceNodes.iterator();
        while (i.hasNext()) {
            NamespaceNode n = (NamespaceNode) i.next();
            if (n.getNodeName() != null) {
                if (n.getNodeName().equals(node.getNodeName()))
                    return true;
            } else {
                if (node.getNodeName() == null)
                    return true;
            }
        }
        return false;
    }

    private Vector collectNamespaceNodes() throws QueryException {
        Vector newList = new Vector();
        Vector allNamespaceNodes = new Vector();

        XmlNode node = null;

        // For the two special context kinds the walk starts at the owner node, directly or through
        // the start location; otherwise it starts at the context node itself.
        if (contextNode.getNodeType() == 301)
            node = contextNode.getOwnerNode();
        else if (contextNode.getNodeType() == 302)
            node = contextNode.getStartLocation().getOwnerNode();
        else
            node = contextNode;
        // walk up to the document node, collecting the namespace nodes of every element
        for (; node.getNodeType() != 9; node = (XmlNode) node.getParentNode()) {
            if (node.getNodeType() == 1) {
                Iterator i = ((ElementNode) node).getNamespaceNodes();
                while (i.hasNext()) {
                    // Inserting at index 0 reverses the walk: the finished list begins with the
                    // namespace nodes of the element nearest the document node, and each element's
                    // own nodes appear in reverse of their iterator order.
                    allNamespaceNodes.insertElementAt(i.next(), 0);
                }
            }
        }

        Iterator allIterator = allNamespaceNodes.iterator();
        // Only the first node with a given name in that order is kept; later nodes with the same
        // name are skipped.
        while (allIterator.hasNext()) {
            node = (XmlNode) allIterator.next();
            if (!isDuplicateNamespace((NamespaceNode) node, newList))
                newList.add(node);
        }
        return newList;
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        cachedIndex = 0;
        namespaceNodes = collectNamespaceNodes();
        nodeIterator = namespaceNodes.iterator();
        if (nodeIterator.hasNext()) {
            cachedNode = (XmlNode) nodeIterator.next();
            cachedIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        if (nodeIterator.hasNext()) {
            cachedNode = (XmlNode) nodeIterator.next();
            cachedIndex++;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        if (size != -1) {
            return size;
        }

        // Counts by running the whole collection again rather than reusing namespaceNodes, so it
        // works before any iteration has started.
        Vector uList = collectNamespaceNodes();
        size = uList.size();
        return size;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new AnyNamespaceAxisIterator();
    }

}
