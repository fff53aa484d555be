/*
 * Walks the nodes after the context node in document order, skipping its descendants and never
 * leaving the subtree under rootNode. It yields the nodes whose type equals nodeType, and a text
 * type also matches CDATA sections. getNodeForBoolean finds the start through findStart and scans
 * to the first match; getLastNode resumes from cachedNode, so it must follow a call that left
 * cachedNode set. Both keep cachedIndex as the 1-based position of the current match, while
 * getSize counts on a walk of its own and stores the total in size, where -1 means not yet
 * counted.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * FollowingNodeTypeIterator iterates, in document order, over the nodes following
 * the context node whose node type matches the given type
 * (a text type also matches CDATA sections)
 */

public class FollowingNodeTypeIterator extends AbstractNodeTypeIterator {

    /**
     * constructor
     *
     * @param nodeType the node type to match
     * @throws QueryException
     */
    public FollowingNodeTypeIterator( short nodeType ) throws QueryException {
        super(nodeType);
    }

    /**
     *  firstMatch
     *
     * @return XmlNode
     * @throws QueryException
     */
    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    /**
     * findStart
     * @return XmlNode
     * @throws QueryException
     */
    private XmlNode findStart() throws QueryException {
        // The start is the first node after the subtree of the context node: for context A with
        // children a1 and a2 and next sibling B, the result is B, so a1 and a2 are skipped.
        XmlNode cNode = contextNode;
        if( cNode.equals( rootNode ) ) {
            return null;
        } else {
            // Node types 301 and 302, attributes and type 202 are first mapped to a tree node
            // (owner node, owner of the start location, owner element, parent), and the sibling
            // climb below starts from that node.
            if(contextNode.getNodeType() == 301) {
                cNode = contextNode.getOwnerNode();
            } else if(cNode.getNodeType() == 302) {
                cNode = contextNode.getStartLocation().getOwnerNode();
            } else if(cNode.getNodeType() == Node.ATTRIBUTE_NODE) {
                cNode = ((StoredAttribute)cNode).getOwnerElement();
            } else if(cNode.getNodeType() == 202) {
                cNode = (XmlNode)cNode.getParentNode();
            } 
            // Climbs until a node with a next sibling is found; reaching rootNode ends the axis
            // with null.
            while( !cNode.equals( rootNode ) ) {
                if( cNode.getNextSibling() != null ) {
                    return (XmlNode) cNode.getNextSibling();
                } else {
                    cNode = cNode.getParentWithinRoot( rootNode );
                }
            }
            return null;
        }
    }

    /**
     * firstMatch
     *
     * @return XmlNode
     * @throws QueryException
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // Resets the position so each call restarts the iteration from the beginning.
        cachedIndex = 0;
        cachedNode = findStart();
        while( cachedNode != null ) {
            short cType = cachedNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++cachedIndex;
                    break;
                }
            } else if(cType == nodeType) {
                ++cachedIndex;
                break;
            }
            
            cachedNode = findNext(cachedNode);
        }
        return cachedNode;
    }

    /**
     * nextMatch
     * @return XmlNode
     * @throws QueryException
     */
    @Override
    public XmlNode getLastNode() throws QueryException {
        // Advances to the next match after cachedNode, not to the last one.
        cachedNode = findNext( cachedNode );
        while( cachedNode!=null ) {
            short cType = cachedNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++cachedIndex;
                    break;
                }
            } else if(cType == nodeType) {
                ++cachedIndex;
                break;
            }
            cachedNode = findNext(cachedNode);
        }
        return cachedNode;
    }

    /**
     * getSize
     *
     * @return int
     * @throws QueryException
     */
    @Override
    public int getSize() throws QueryException {
        // A cached count is reused; it is only recomputed while size is -1.
        if( size != -1 ) {
            return size;
        }
        size = 0;
        XmlNode cNode = findStart();
        while( cNode != null  ) {
            short cType = cNode.getNodeType();
            if (nodeType == Node.TEXT_NODE) {
                if (cType == Node.TEXT_NODE || cType == Node.CDATA_SECTION_NODE) {
                    ++size;
                }
            } else if(cType == nodeType) {
                ++size;
            }
            
            cNode = findNext(cNode);
        }
        return size;
    }

    /**
     * findNext
     *
     * @param aNode XmlNode
     * @return XmlNode
     * @throws QueryException
     */
    private XmlNode findNext( XmlNode aNode ) throws QueryException {
        // Pre-order step: first child, else the next sibling of the nearest ancestor-or-self that
        // has one, stopping at rootNode; for a1 under A the result is its sibling a2, and for a2
        // it is B.
        if( aNode.hasChildNodes() ) {
            return (XmlNode) aNode.getFirstChild();
        }
        while( !aNode.equals(rootNode) ) {
            if( aNode.getNextSibling() != null ) {
                return (XmlNode) aNode.getNextSibling();
            } else {
                aNode = aNode.getParentWithinRoot( rootNode );
            }
        }
        return null;
    }

    /**
     * cloneIterator
     *
     * @return NodeIterator
     * @throws QueryException
     */
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // Only nodeType is carried over; context and cached state start fresh.
        return new FollowingNodeTypeIterator( nodeType );
    }
}
