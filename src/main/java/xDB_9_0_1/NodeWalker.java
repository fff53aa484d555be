/*
 * Walks the context node and its descendants in document order. getNodeForBoolean, which
 * getFirstNode also uses, resets the cursor fields to the context node; each getLastNode call then
 * moves to the following node and counts it. getSize walks the whole subtree once and caches the
 * count.
 */
package xDB_9_0_1;

public class NodeWalker extends AbstractNodeSet
{
	public NodeWalker() throws QueryException
	{
		super();
	}

	@Override
	public XmlNode getFirstNode() throws QueryException
	{
		return getNodeForBoolean();
	}
	
	@Override
	public XmlNode getNodeForBoolean() throws QueryException
	{
		cachedIndex = 0;
		cachedNode = contextNode;
		// context nodes of type 301 or 302 give an empty walk
		if (cachedNode.getNodeType() == 301 || cachedNode.getNodeType() == 302)
		{
			cachedNode = null;
		}
		else
		{
			cachedIndex++;
		}
		return cachedNode;
	}

	@Override
	public XmlNode getLastNode() throws QueryException
	{
		cachedNode = nextNode(cachedNode);
		if (cachedNode != null)
		{
			cachedIndex++;
		}
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException
	{
		if (size != -1)
		{
			return size;
		}
		size = 0;
		XmlNode cNode = contextNode;
		if (cNode.getNodeType() == 301 || cNode.getNodeType() == 302)
			return size;
		while(cNode != null) 
		{
			size++;
			cNode = nextNode(cNode);
		}	
		return size;
	}
	
	
	private XmlNode nextNode(XmlNode aNode) throws QueryException
	{
		// Pre-order step: descend to the first child; otherwise take the next sibling of this node
		// or of its nearest ancestor that has one, returning null once the climb reaches the
		// context node.
		if(aNode.hasChildNodes()) return (XmlNode) aNode.getFirstChild();
		while (!aNode.equals(contextNode)) {
			if(aNode.getNextSibling() != null) return (XmlNode) aNode.getNextSibling();
			aNode = aNode.getParentWithinRoot(rootNode);
		}
		return null;
	}
	
	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException
	{
		// Returns a walker from the no-argument constructor; none of this walker's cursor fields
		// are passed to it.
		return new NodeWalker();
	}

	}
