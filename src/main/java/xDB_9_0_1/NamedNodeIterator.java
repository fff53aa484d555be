package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraTreeWalkerIf;

import org.w3c.dom.Node;

/**
* Iterates over the context node and the nodes matching a name test below it.
*/
public class NamedNodeIterator extends NameReference {
    /**
     * Walker over the matching nodes.
     */
    private transient MinetraTreeWalkerIf walker;
    
    /**
     * Creates a new name reference for the given name test.
     *
     * @param name a name test value.
     */
    public NamedNodeIterator(NameTest name) throws QueryException {
          super(name);
    }

    /**
     * Every call restarts the iteration, exactly like getNodeForBoolean.
     */
    @Override
    public XmlNode getFirstNode() throws QueryException
    {
        return getNodeForBoolean();
    }
 
    /**
     * Starts the iteration and returns the first matching node.
     *
     * @return the first node.
     *
     * @exception QueryException if an error occurred during the evaluation.
     */
    
    @Override
    public XmlNode getNodeForBoolean() throws QueryException
    {
        short nodeType;
        cachedIndex = 0;
        // Context nodes of kind 301 or 302 never yield matches; getSize applies the same test.
        if (contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == 302) {
            cachedNode= null;
            return cachedNode;
        }
        // The context node itself is the first candidate and is checked before anything the walker
        // returns.
        cachedNode = contextNode;
        // localPartIndex and namespaceIndex are resolved against this node's name base before they
        // are compared below.
        if ( cachedNode != null ) { resolveIndices(cachedNode.getNameBase()); }
        StoredNode root = (StoredNode) cachedNode;
        // getLastNode continues from this walker, so getNodeForBoolean or getFirstNode must run
        // first.
        walker = root.createElementWalker(qualifiedName.getNamespaceUri(), qualifiedName.getLocalPart());
        nodeType = cachedNode.getNodeType();
        if ( nodeType == Node.ELEMENT_NODE &&
            ((ElementNode) cachedNode).getLocalNameCode() == localPartIndex &&
            ((ElementNode) cachedNode).getNamespaceCode() == namespaceIndex ) {
            cachedIndex += 1;
            return cachedNode;
        }
        
        // The context node does not match, so the first result comes from the walker.
        cachedNode = (XmlNode)walker.firstNode();
        if (cachedNode != null) { cachedIndex += 1; }
        return cachedNode;
    }

    @Override
    public XmlNode getLastNode() throws QueryException
    {
        // Acts as "next" by advancing the walker created at the last restart.
        cachedNode = (XmlNode)walker.nextNode();
        if (cachedNode != null) { cachedIndex += 1; }
        return cachedNode;
    }

    /**
     * Gets the number of nodes in the node set.
     *
     * @return the number of nodes in this node set.
     */
    
    @Override
    public int getSize() throws QueryException
    {
        // The size is counted once; -1 means it has not been counted yet.
        if (size != -1) { return size; }
        int npfCode = 0, nnsCode = 0;
        short nodeType;

        size = 0;
        if (contextNode.getNodeType() == 301 ||
            contextNode.getNodeType() == 302) {
            return size;
        }
        XmlNode cNode = contextNode;
        if ( cNode != null ) {
            // Name codes are held in locals, so counting leaves the fields used by the iteration
            // unchanged.
            npfCode = cNode.getNameBase().get(qualifiedName.getLocalPart());
            nnsCode = cNode.getNameBase().get(qualifiedName.getNamespaceUri());
        }
        StoredNode root = (StoredNode) cNode;
        // A separate walker is used so counting does not disturb an iteration in progress.
        MinetraTreeWalkerIf currentWalker = root.createElementWalker(qualifiedName.getNamespaceUri(), qualifiedName.getLocalPart());
        nodeType = cNode.getNodeType();
        if ( nodeType == Node.ELEMENT_NODE &&
            ((ElementNode) cNode).getLocalNameCode() == npfCode &&
            ((ElementNode) cNode).getNamespaceCode() == nnsCode ) {
            size += 1;
        }
        for ( cNode = (XmlNode)currentWalker.firstNode(); cNode != null; cNode = (XmlNode)currentWalker.nextNode() ) {
            size += 1;
        }
        return size;
    }
    
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        return new NamedNodeIterator(qualifiedName);
    }
}
