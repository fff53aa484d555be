/*
 * Finds the nodes under rootNode that come before the context node in document order, skipping its
 * ancestors. Each entry point first picks a sentinel: the owner node for node type 301, the owner
 * of the start location for 302, the owner element for an attribute, the parent for 202, and
 * otherwise the context node itself. It then lists the path from the top down to the sentinel. At
 * each step it walks from the current path node's first child with nextInOrder until it meets the
 * next path node, and the nodes passed are the results. getNodeForBoolean sets ancestors,
 * ancestorIterator and currentNode, which getLastNode then reads, so it must run first.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * 
 * Lazily evaluates the nodes within the root node that precede the context node in document
 * order, excluding its ancestors.
 * 
 */ 

public class NodeRangeIterator
    extends AbstractNodeSet
{

    /**
     * Path from the topmost node reached through getParentWithinRoot down to the sentinel; it is
     * filled top-first by inserting at index 0 while climbing.
     */
    private transient Vector ancestors;
    /**
     * Position in ancestors, shared by getNodeForBoolean and getLastNode; currentNode is the path
     * node the walk is currently heading toward.
     */
    private transient Iterator ancestorIterator;
    private transient XmlNode currentNode;

    /**
     * Constructs a new NodeRangeIterator object
     */
    public NodeRangeIterator()
        throws QueryException
    {
    }


    @Override
    public XmlNode getFirstNode()
        throws QueryException
    {
        return getNodeForBoolean();
    }

    
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        // A context node equal to the root has nothing before it inside the root.
        if (contextNode.equals(rootNode)) {
            return cachedNode = null;
        }

        XmlNode sentinel;
        if (contextNode.getNodeType() == 301)
        {
            sentinel = contextNode.getOwnerNode();
        }
        else if (contextNode.getNodeType() == 302)
        {
            sentinel = contextNode.getStartLocation().getOwnerNode();
        }
        else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            sentinel = ((StoredAttribute) contextNode).getOwnerElement();
        }
        else if (contextNode.getNodeType() == 202)
        {
            sentinel = (XmlNode) contextNode.getParentNode();
        }
        else
        {
            sentinel = contextNode;
        }

        // If the sentinel is the root, every other node is its descendant, so the result is empty.
        if (sentinel.equals(rootNode))
        {
            cachedNode = null;
            return cachedNode; 
        }

        cachedNode = sentinel;

        // record the ancestor[or-self] nodes of sentinel node
        ancestors = new Vector();
        while (cachedNode != null)
        {
            ancestors.insertElementAt(cachedNode, 0);
            cachedNode = cachedNode.getParentWithinRoot(rootNode);
        }

        cachedIndex = 0;
        ancestorIterator = ancestors.iterator();

        if (ancestorIterator.hasNext())
        {
            cachedNode = (XmlNode) ancestorIterator.next();
        }

        // Descends the path. A first child that equals the next path node means nothing precedes
        // at that level; any other first child is the first result. For example, with path R, A, B
        // where A's first child is X, X is returned and cachedIndex is set to the full count.
        while (ancestorIterator.hasNext())
        {
            currentNode = (XmlNode) ancestorIterator.next();
            cachedNode = (XmlNode) cachedNode.getFirstChild();
            if (!currentNode.equals(cachedNode))
            {
                cachedIndex = getSize();
                return cachedNode; 
            }
            cachedNode = currentNode;
        }

        // The sentinel was reached without passing any other node, so no preceding node exists.
        cachedNode = null;
        return cachedNode; 
    }


    @Override
    public XmlNode getLastNode()
        throws QueryException
    {
        // advance to the next node in document order, skipping ancestors of the sentinel
        cachedNode = nextInOrder(cachedNode);
        // While the walk is still short of the next path node, each node stepped to is another
        // result.
        if (!currentNode.equals(cachedNode))
        {
            cachedIndex--;
            return cachedNode; 
        }

        cachedNode = currentNode;

        // On meeting a path node, the walk continues down the path the same way getNodeForBoolean
        // does.
        while (ancestorIterator.hasNext())
        {
            currentNode = (XmlNode) ancestorIterator.next();
            cachedNode = (XmlNode) cachedNode.getFirstChild();

            if (!currentNode.equals(cachedNode))
            {
                cachedIndex--;
                return cachedNode;
            }

            cachedNode = currentNode;
        }

        cachedNode = null;
        return cachedNode; 
    }


    @Override
    public int getSize()
        throws QueryException
    {
        // size caches the count across calls; -1 means it is not yet computed.
        if (size != -1)
        {
            return size;
        }

        if (contextNode.equals(rootNode))
        {
            return size = 0;
        }

        size = 0;

        XmlNode s;
        if (contextNode.getNodeType() == 301)
        {
            s = contextNode.getOwnerNode();
        }
        else if (contextNode.getNodeType() == 302)
        {
            s = contextNode.getStartLocation().getOwnerNode();
        }
        else if (contextNode.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            s = ((StoredAttribute) contextNode).getOwnerElement();
        }
        else if (contextNode.getNodeType() == 202)
        {
            s = (XmlNode) contextNode.getParentNode();
        }
        else
        {
            s = contextNode;
        }

        if (s.equals(rootNode))
        {
            return size = 0;
        }

        XmlNode cNode = s;
        XmlNode cSentinel;

        // record the ancestor nodes of sentinel node [and sentinel node]
        Vector path = new Vector();
        while (cNode != null)
        {
            path.insertElementAt(cNode, 0);
            cNode = cNode.getParentWithinRoot(rootNode);
        }

        Iterator aIterator = path.iterator();
        if (aIterator.hasNext())
        {
            cNode = (XmlNode) aIterator.next();
        }

        while (aIterator.hasNext())
        {
            cSentinel = (XmlNode) aIterator.next();
            cNode = (XmlNode) cNode.getFirstChild();
            // Counts every node nextInOrder visits before the next path node, including
            // descendants of earlier siblings. For example, with root children X (which has child
            // Y) and B as the sentinel, X and Y are counted and size is 2.
            while (!cSentinel.equals(cNode))
            {
                ++size;
                cNode = nextInOrder(cNode);
            }

            cNode = cSentinel;
        }

        return size;
    }


    /**
     * Returns the preorder successor inside rootNode: the first child if there is one, else the
     * next sibling of the node or of its nearest ancestor that has one. It returns null once the
     * climb reaches rootNode.
     */
    private XmlNode nextInOrder(XmlNode aNode)
        throws QueryException
    {
        if (aNode.hasChildNodes())
        {
            return (XmlNode) aNode.getFirstChild();
        }

        while (!aNode.equals(rootNode))
        {
            if (aNode.getNextSibling() != null)
            {
                return (XmlNode) aNode.getNextSibling();
            }


            aNode = aNode.getParentWithinRoot(rootNode);
        }

        return null;
    }


    @Override
    public AbstractNodeSet copyNodeSet()
        throws QueryException
    {
        return new NodeRangeIterator();
    }
}
