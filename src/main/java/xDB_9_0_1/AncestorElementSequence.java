/*
 * Lists the ancestors of the context node whose node type is 1, stopping at rootNode, from the one
 * nearest the root down to the nearest one. getNodeForBoolean, also reached through getFirstNode,
 * rebuilds the ancestor list, opens an iterator over it and returns its first entry. getLastNode
 * then moves that same iterator on by one node per call. getSize walks the same chain separately
 * and keeps the count in size.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

public class AncestorElementSequence extends AbstractNodeSet
{
    private transient Vector nodeList;
    private transient Iterator nodeIterator;

    public AncestorElementSequence() throws QueryException
    {
    }

    @Override
    public XmlNode getFirstNode() throws QueryException
    {
        return getNodeForBoolean();
    }

    @Override
    public XmlNode getNodeForBoolean() throws QueryException
    {
        nodeList = new Vector();
        XmlNode cNode = null;
        // The walk starts at the owner for type 301, at the owner of the start location for type
        // 302, and at the parent within rootNode for every other type.
        if(contextNode.getNodeType() == 301)
            cNode = contextNode.getOwnerNode();
        else if(contextNode.getNodeType() == 302)
            cNode = contextNode.getStartLocation().getOwnerNode();
        else
            cNode = contextNode.getParentWithinRoot(rootNode);
        for(; cNode != null; cNode = cNode.getParentWithinRoot(rootNode))
        {
            // Inserting at index 0 reverses the upward walk, so a parent P and grandparent G end
            // up as the list [G, P].
            if(cNode.getNodeType() == 1)
                nodeList.insertElementAt(cNode, 0);
        }

        cachedIndex = 0;
        nodeIterator = nodeList.iterator();
        if(nodeIterator.hasNext())
            cachedNode = (XmlNode) nodeIterator.next();
        if(cachedNode != null)
            cachedIndex = nodeList.size();
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException
    {
        // Needs getNodeForBoolean or getFirstNode to have run first, since only they create
        // nodeIterator. Once the list is used up it returns null.
        if(nodeIterator.hasNext())
        {
            cachedNode = (XmlNode) nodeIterator.next();
            cachedIndex--;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }
    
    @Override
    public int getSize() throws QueryException
    {
        // A size of -1 means not yet counted. The count is kept for later calls.
        if(size != -1)
            return size;
        size = 0;
        XmlNode cNode = null;
        if(contextNode.getNodeType() == 301)
            cNode = contextNode.getOwnerNode();
        else if(contextNode.getNodeType() == 302)
            cNode = contextNode.getStartLocation().getOwnerNode();
        else
            cNode = contextNode.getParentWithinRoot(rootNode);
        for(; cNode != null; cNode = cNode.getParentWithinRoot(rootNode))
        {
            if(cNode.getNodeType() == 1)
                ++size;
        }

        return size;
    }  
    
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException
    {
        return new AncestorElementSequence();
    }
}
