/*
 * Node set over the element descendants of contextNode in document order. nextNode is a preorder
 * step that never leaves the context subtree. getNodeForBoolean restarts from the context and
 * stops at the first element, getLastNode moves on from cachedNode to the next element, and
 * getSize counts all elements once. cachedNode and cachedIndex are shared between these calls, so
 * getLastNode relies on an earlier call having set cachedNode.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

public class ElementNodeIterator extends AbstractNodeSet {
    public ElementNodeIterator() throws QueryException {
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // cachedIndex becomes 1 once an element is found and stays 0 when the subtree has none.
        cachedIndex = 0;
        cachedNode = nextNode(this.contextNode);
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                cachedIndex++;
                break;
            }
            cachedNode = nextNode(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        cachedNode = nextNode(cachedNode);
        while (cachedNode != null) {
            if (cachedNode.getNodeType() == Node.ELEMENT_NODE) {
                cachedIndex++;
                break;
            }
            cachedNode = nextNode(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        // -1 means the set has not been counted; after the first count the stored size is
        // returned.
        if (size != -1) {
            return size;
        }

        size = 0;
        for (XmlNode cNode = nextNode(contextNode); cNode != null; cNode = nextNode(cNode)) {
           if (cNode.getNodeType() == Node.ELEMENT_NODE) {
              size++;
           }
        }
        return size;
    }

    private XmlNode nextNode(XmlNode aNode) throws QueryException {
        // Descend to the first child if there is one; otherwise climb to the nearest ancestor with
        // a next sibling, stopping at contextNode. Example: context C with children A (child A1)
        // and B visits A, A1, B, then returns null.
        if (aNode.hasChildNodes()) {
            return (XmlNode) aNode.getFirstChild();
        } else {
            while (!aNode.equals(this.contextNode)) {
                if (aNode.getNextSibling() != null) {
                    return (XmlNode) aNode.getNextSibling();
                } else {
                    // Parents are looked up only within rootNode.
                    aNode = aNode.getParentWithinRoot(rootNode);
                }
            }
            return null;
        }
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // The copy is a fresh iterator; no cached node, index or size is carried over.
        return new ElementNodeIterator();
    }
}
