/*
 * Walks the context node's subtree in document order with nextInTraversal, matching nodes whose
 * type equals nodeType; a requested text type also matches CDATA sections. getNodeForBoolean
 * restarts from the context node, or from its start location when the context node's type is 302,
 * and stops at the first match. getLastNode resumes after the cached node, and getSize counts all
 * matches once and caches the count.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * Iterates in document order over the context node and its descendants
 * that have the requested node type.
 * 
 */
public class TypedNodeIterator extends AbstractNodeTypeIterator {
    public TypedNodeIterator(short nodeType) throws QueryException {
        super(nodeType);
    }

    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        cachedIndex = 0;
        if (contextNode.getNodeType() == 302) {
            // Get the first node.
            cachedNode = contextNode.getStartLocation();
        } else {
            cachedNode = contextNode;
        }

        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    cachedIndex++;
                    break;
                }
            } else if (cType == nodeType) {
                cachedIndex++;
                break;
            }

            cachedNode = nextInTraversal(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException {
        // Resumes after the previous match, so getNodeForBoolean must first have returned a
        // non-null node.
        cachedNode = nextInTraversal(cachedNode);
        while (cachedNode != null) {
            short cType = cachedNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    cachedIndex++;
                    break;
                }
            } else if (cType == nodeType) {
                cachedIndex++;
                break;
            }

            cachedNode = nextInTraversal(cachedNode);
        }
        return cachedNode;
    }

    @Override
    public int getSize() throws QueryException {
        if (size != -1) {
            return size;
        }
        // Example: a context element E holding text T1 and an element F with a CDATA child C,
        // asked for text, visits E, T1, F, C and counts 2.
        size = 0;

        XmlNode cNode;
        if (contextNode.getNodeType() == 302) {
            // Get the first node.
            cNode = contextNode.getStartLocation();
        } else {
            cNode = contextNode;
        }

        while (cNode != null) {
            short cType = cNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    size++;
                }
            } else if (cType == nodeType) {
                size++;
            }

            cNode = nextInTraversal(cNode);
        }
        return size;
    }

    private XmlNode nextInTraversal(final XmlNode aNode) throws QueryException {
        // Pre-order step: go to the first child if there is one, otherwise to the next sibling of
        // this node or of the nearest ancestor that has one, climbing through getParentWithinRoot.
        if (aNode.hasChildNodes()) {
            return (XmlNode) aNode.getFirstChild();
        }

        XmlNode k = aNode;
        // Climbing stops at contextNode, so siblings of the context node and anything after its
        // subtree are never visited; reaching it returns null.
        while (!k.equals(contextNode)) {
            if (k.getNextSibling() != null) {
                return (XmlNode) k.getNextSibling();
            }
            k = k.getParentWithinRoot(rootNode);
        }
        return null;
    }

    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new TypedNodeIterator(nodeType);
    }

}
