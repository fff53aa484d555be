package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

/**
 * ReverseElementIterator: 
 * get a node and all its ancestors, starting at the topmost one
*/
public class ReverseElementIterator extends AbstractNodeSet {
    private transient Vector reversedNodes;
    private transient Iterator reverseIterator;
    /**
     * Default constructor
     */
    public ReverseElementIterator() throws QueryException {
        super();
    }
    /**
     * get first node in scope
     * @return   first context node
     */
    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }
    /**
     * get first node in scope, used for boolean evaluation
     * @return   first context node
     * @exception QueryException when there are no results left
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // Builds the chain from the topmost ancestor within rootNode down to the context node by
        // inserting each parent at the front.
        reversedNodes = new Vector();
        XmlNode cNode = null;
        // first calculate the context node:
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwnerNode();
        } else if (contextNode.getNodeType()  == 302) {
            cNode = contextNode.getStartLocation().getOwnerNode();
        } else { 
            cNode = contextNode;
        }
        // now traverse upward:
        while (cNode != null) {
            reversedNodes.insertElementAt(cNode, 0);
            cNode = cNode.getParentWithinRoot(rootNode);
        }
        // cachedIndex starts at the chain length and counts down, so the topmost node gets the
        // highest index. Example: two ancestors plus the context give indexes 3, 2, 1.
        cachedIndex = 0;
        reverseIterator = reversedNodes.iterator();
        if (reverseIterator.hasNext()) {
            cachedNode = (XmlNode) reverseIterator.next();
        }
        if (cachedNode != null) {
            cachedIndex = reversedNodes.size();
        }
        return cachedNode;
    }
    /**
     * get next node in scope
     * @return   the next node, or null
     * @exception QueryException when there are no results left
     */
    @Override
    public XmlNode getLastNode() throws QueryException {
        // Requires getNodeForBoolean to have built reverseIterator. After the last node, it
        // returns null and leaves cachedIndex unchanged.
        if (reverseIterator.hasNext()) {
            cachedNode = (XmlNode) reverseIterator.next();
            cachedIndex--;
            return cachedNode;
        } else {
            cachedNode = null;
        }
        return cachedNode;
    }
    /**
     * get number of nodes in scope
     * @return   the number of nodes
     */
    @Override
    public int getSize() throws QueryException {
        // Cached after the first call. Counts the same chain as getNodeForBoolean without building
        // the list or moving the iterator.
        if (size != -1) {
            return size;
        }
        size = 0;
        // first calculate the context node:
        XmlNode cNode = null;
        if (contextNode.getNodeType() == 301) {
            cNode = contextNode.getOwnerNode();
        } else if (contextNode.getNodeType()  == 302) {
            cNode = contextNode.getStartLocation().getOwnerNode();
        } else { 
            cNode = contextNode;
        }
        // now traverse upward:
        while (cNode != null) {
            size++;
            cNode = cNode.getParentWithinRoot(rootNode);
        }
        return size;
    }
    /**
     * return a simple copy of itself, to be used
     * when more than one pass is necessary
     * @return   the copy
     */
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // Returns a fresh iterator with no chain or position carried over.
        return new ReverseElementIterator();
    }
}
