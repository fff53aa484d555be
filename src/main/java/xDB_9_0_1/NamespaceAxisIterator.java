package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

/**
 * Iterator for the namespace axis.
 */
public class NamespaceAxisIterator extends AbstractNodeTypeIterator{
	/**
	 * Scratch array; used during iteration
	 */
	private transient java.util.Vector nodes;
	/**
	 * Scratch iterator; used during iteration
	 */
	private transient java.util.Iterator nodeIterator;
	/** 
	 * Create an NamespaceAxisIterator
	 */
	public NamespaceAxisIterator(short nodeType) throws QueryException{
		// Only the step type is stored here; the namespace list is built on each first() or
		// restart().
		super(nodeType);
	}
	/**
	 * Check if the given namespace node is in the given namespace list
	 */
	private boolean containsNode(NamespaceNode node, Vector namespaceNodes) throws QueryException{
		// Nodes match by name, and two nodes with null names count as the same name.
		Iterator i=namespaceNodes.iterator();
		NamespaceNode currentNode=null;
		while(i.hasNext()){
			currentNode=(NamespaceNode)i.next();
			if(currentNode.getNodeName()!=null){
				if(currentNode.getNodeName().equals(node.getNodeName())){
					return true;
				}
			} 
			else {
				if(node.getNodeName()==null){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Collect the namespace nodes of the context node and its ancestors,
	 * outermost first, keeping only the first node for each name
	 */
	private Vector collectNamespaceNodes() throws QueryException{
		Vector result=new Vector();
		Vector threads=new Vector();
		XmlNode node=null;
		// if we start on a threadnode, we'll have to swap it
		if (contextNode.getNodeType()==301){
			node=contextNode.getOwnerNode();
		}	else if (contextNode.getNodeType()==302){
	        node=contextNode.getStartLocation().getOwnerNode();
		}	else{
			node=contextNode;
		}
		// Walks up the parent chain until it reaches a node of type 9, so every start node must
		// have one above it.
		while(node.getNodeType()!=9){
			if(node.getNodeType()==1){
				Iterator eNamespaceI=((ElementNode)node).getNamespaceNodes();
				while (eNamespaceI.hasNext()){
				  // Inserting at index 0 reverses the walk. The outermost ancestor's nodes come
				  // first, and within each element the nodes come out in reverse order.
				  threads.insertElementAt((eNamespaceI.next()),0);
				}
			}
			node=(XmlNode) node.getParentNode();
		}
		Iterator threadsI=threads.iterator();
		while(threadsI.hasNext()){
			node=(XmlNode)threadsI.next();
			// Keeps only the first node seen for each name, which is the one from the outermost
			// element.
			if(!containsNode((NamespaceNode)node,result)){
				result.addElement(node);
		  }
		}
		return result;
	}

	/**
	 * Retrieve first node that matches iterator nodeType and test
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException{
		return getNodeForBoolean();
	}

	/**
	 * Retrieve first node that matches iterator nodeType and test
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException{
	  cachedIndex=0;
	  // The list is rebuilt on every restart, so it reflects the tree as it is now.
	  nodes=collectNamespaceNodes();
	  nodeIterator=nodes.iterator();
		while(nodeIterator.hasNext()){
			cachedNode=(XmlNode)nodeIterator.next();
			// Only step type 202 yields nodes; any other type runs through the list and returns
			// null.
			if(nodeType==202) {
				cachedIndex++;
				return cachedNode;
			}
		}
		cachedNode=null;
		return null;
	}

	/**
	 * Retrieve next node that matches iterator nodeType and test
	 */
	@Override
	public XmlNode getLastNode() throws QueryException{
		// Requires first() or restart() to have run, because nodeIterator is only set there.
		while(nodeIterator.hasNext()){
			cachedNode=(XmlNode)nodeIterator.next();
			if(nodeType==202) {
				cachedIndex++;
				return cachedNode;
			}
		}
		cachedNode=null;
		return null;
	}

/**
 * Get size of this iterator
 */
@Override
public int getSize() throws QueryException{
  // A size other than -1 is returned as is, without collecting the nodes again.
  if (size!=-1)
    {
      return size;
    }
  if(nodeType!=202) {
    size=0;
  } else {
    Vector uList= collectNamespaceNodes();
    size=uList.size();
  }
  return size;
}

/**
 * Copy this iterator
 */
@Override
public AbstractNodeSet copyNodeSet() throws QueryException{
	// Only the step type is carried over, so the copy must be restarted before next().
	return new NamespaceAxisIterator(nodeType);
}

}
