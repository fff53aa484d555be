package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

/**
 * NodeSet of nodes with a given nodeType, in document order.
 * It returns the nodes that precede the context node within the root node,
 * leaving out the ancestors of the context node.
 */
public class PrecedingNodeTypeIterator extends AbstractNodeTypeIterator
{
    /**
     * Ancestors of the start node, outermost first. firstMatch builds this stack and nextMatch
     * keeps reading from it through stackIterator.
     */
    private transient Vector nodeStack;
    private transient Iterator stackIterator;
    /**
     * The ancestor whose preceding nodes are being walked. Reaching it ends that part of the walk.
     * nextMatch depends on it, so nextMatch is only valid after firstMatch has set it.
     */
    private transient XmlNode lastAncestor;

    public PrecedingNodeTypeIterator(short nodeType)
                throws QueryException
    { super(nodeType); }

    @Override
    public XmlNode getFirstNode()
            throws QueryException
    { return getNodeForBoolean(); }

    // Positions iterator 'thisIterator' at nearest match
    @Override
    public XmlNode getNodeForBoolean()
                throws QueryException
    {
        if (contextNode.equals(rootNode))
        {
            cachedNode = null;
            return cachedNode;
        }

        XmlNode sentinel;
        // For these node types the preceding nodes are measured from the node that owns or
        // contains the context node, not from the context node itself.
        if (contextNode.getNodeType() == 301)
            sentinel = contextNode.getOwnerNode();
        else if (contextNode.getNodeType() == 302)
            sentinel = contextNode.getStartLocation().getOwnerNode();
        else if (contextNode.getNodeType() == 2)
            sentinel = ((StoredAttribute)contextNode).getOwnerElement();
        else if (contextNode.getNodeType() == 202)
            sentinel = (XmlNode)contextNode.getParentNode();
        else
            sentinel = contextNode;
        // Checking of limits doesn't need to be done,
        // because the ancestors are inherently limited by rootNode

        // If the highest ancestor is rootNode, then there are no nodes to return
        if (sentinel.equals(rootNode))
        {
            cachedNode = null;
            return cachedNode;
        }

         /*
           Gather all ancestors, and move across the whole document in document order.
           For every ancestor, go across all children (between childNode and rootNode), and test for a nodeType.
           But: don't go across the children of an ancestor, because such a child is itself also an ancestor.
         */
        cachedNode    = sentinel;
        nodeStack     = new Vector();
        while (cachedNode != null)
        {
            // Inserting at index 0 leaves the outermost node first. For c under b under a, the
            // stack is a, b, c.
            nodeStack.insertElementAt(cachedNode,0);
            cachedNode = cachedNode.getParentWithinRoot(rootNode);
        }
        cachedIndex   = 0;
        stackIterator = nodeStack.iterator();
        // The outermost node is never tested itself; only the nodes under it that come before the
        // next ancestor are.
        if (stackIterator.hasNext())
            cachedNode    = (XmlNode)stackIterator.next();
        while (stackIterator.hasNext())
        {
            lastAncestor = (XmlNode)stackIterator.next();
            // The walk runs from the first child of the previous ancestor up to the next ancestor,
            // in document order. That covers earlier siblings of the ancestor and their subtrees.
            // The ancestor itself is never tested, because the loop stops on it.
            cachedNode   = (XmlNode)cachedNode.getFirstChild();
            while (!lastAncestor.equals(cachedNode))
            {
                short cType = cachedNode.getNodeType();
                // Node type 3 also matches nodes of type 4
                if (nodeType == 3)
                { if ((cType == 3) || (cType == 4))
                { cachedIndex = getSize();
                    return cachedNode;
                  } }
                else
                {   if (cType == nodeType)
                { cachedIndex = getSize();
                    return cachedNode;
                } }
                // nextNode descends into children, so subtrees of earlier siblings are visited
                // before the walk reaches lastAncestor.
                cachedNode = nextNode(cachedNode);
            }
            cachedNode = lastAncestor;
        } // end for ancestor loop
        // No match remains. cachedIndex stays 0 if nothing matched.
        cachedNode = null;
        return cachedNode;
    } // end >>>firstMatch<<<

    // Move the 'thisIterator' one node ahead, and return the new node it points to
    @Override
    public XmlNode getLastNode()
                throws QueryException
    {
        // Resumes just after the last node returned. It first finishes the walk under the current
        // lastAncestor, then continues with the remaining ancestors the same way firstMatch does.
        cachedNode = nextNode(cachedNode);
        while (!lastAncestor.equals(cachedNode))
        {
            short cType = cachedNode.getNodeType();
            if (nodeType == 3)
            {   if ((cType == 3) || (cType == 4))
            {   cachedIndex--;
                return cachedNode;
            } }
            else
            {   if (cType == nodeType)
            {   cachedIndex--;
                return cachedNode;
            } }
            cachedNode = nextNode(cachedNode);
        } // end while within last ancestor
        cachedNode = lastAncestor;
        while (stackIterator.hasNext())
        {
            lastAncestor = (XmlNode)stackIterator.next();
            cachedNode   = (XmlNode)cachedNode.getFirstChild();
            while (!lastAncestor.equals(cachedNode))
            {
                short cType = cachedNode.getNodeType();
                if (nodeType == 3)
                { if ((cType == 3) || (cType == 4))
                { cachedIndex--;
                    return cachedNode;
                  } }
                else
                {   if (cType == nodeType)
                { cachedIndex--;
                    return cachedNode;
                } }
                cachedNode = nextNode(cachedNode);
            }
            cachedNode = lastAncestor;
        } // end for ancestor loop
        cachedNode = null;
        return cachedNode;
    } // end >>>nextMatch<<<

    // Calculate the number of nodes matching the nodeType
    @Override
    public int getSize()
                throws QueryException
    {
        // Cached version?
        if (size!=-1)
            return size;

        // Check if context node is equal to rootNode: if so, there's nothing preceding it
        if (contextNode.equals(rootNode))
        {
            // The result is cached in size; -1 means it has not been computed yet.
            size = 0;
            return size;
        }

        size = 0;
        XmlNode s;
        if (contextNode.getNodeType() == 301)
            s = contextNode.getOwnerNode();
        else if (contextNode.getNodeType() == 302)
            s = contextNode.getStartLocation().getOwnerNode();
        else if (contextNode.getNodeType() == 2)
            s = ((StoredAttribute)contextNode).getOwnerElement();
        else if (contextNode.getNodeType() == 202)
            s = (XmlNode)contextNode.getParentNode();
        else
            s = contextNode;

        // If the highest ancestor is rootNode, then there are no nodes to return
        if (s.equals(rootNode))
        {
            size = 0;
            return size;
        }

        // Same walk as firstMatch, but it counts matches instead of stopping at the first one. It
        // uses local variables only, so calling it from firstMatch mid-walk leaves the iterator
        // state untouched.
        XmlNode    cNode          =       s;
        Vector     ancestors      = new Vector();
        while (cNode!=null)
        {
            ancestors.insertElementAt(cNode,0);
            cNode = cNode.getParentWithinRoot(rootNode);
        }
        Iterator   ancestorIterator = ancestors.iterator();
        if (ancestorIterator.hasNext())
            cNode = (XmlNode)ancestorIterator.next();
        while (ancestorIterator.hasNext())
        {
            XmlNode cSentinel = (XmlNode)ancestorIterator.next();
            cNode        = (XmlNode)cNode.getFirstChild();
            while (!cSentinel.equals(cNode))
            {
                short cType = cNode.getNodeType();
                if (nodeType == 3)
                { if ((cType == 3) || (cType == 4))
                    size++;
                } else
                { if (cType == nodeType)
                    size++;
                }
                cNode = nextNode(cNode);
            } // end while within an ancestor
            cNode = cSentinel;
        } // end iterate over stack of ancestors
        return size;
    } // end >>>getSize<<<

    // Finds the next node up from a start node, up to rootNode
    // Can't just go to next sibling because range does not necessarily cover full subtree
    private XmlNode nextNode(XmlNode aNode)
             throws QueryException
    {
        // Return first child if it exists
        if (aNode.hasChildNodes())
            return (XmlNode)aNode.getFirstChild();

        // Else, find a next sibling
        while (!aNode.equals(rootNode))
        {   if (aNode.getNextSibling() != null)
            return (XmlNode)aNode.getNextSibling();
            // Climbing stops at rootNode, so the walk never leaves the root's subtree; the null
            // below marks its end.
            aNode = aNode.getParentWithinRoot(rootNode);
        }
        return null;
    } // end >>>nextNode<<<

    @Override
    public AbstractNodeSet copyNodeSet()            throws QueryException
    {
        // Only nodeType is carried over; the walk state is rebuilt by the next firstMatch.
        return new PrecedingNodeTypeIterator(nodeType);
    }
}
