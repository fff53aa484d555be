/*
 * Node set holding at most one node, the context node, which serves as the first node and sets the
 * size to 1 or 0.
 */
package xDB_9_0_1;

public class SingleValueIterator extends AbstractNodeSet {
	
	public SingleValueIterator() throws QueryException{
		super();
	}
	
	@Override
	public XmlNode getFirstNode() throws QueryException{
		return getNodeForBoolean();
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException{
		// cachedIndex and cachedNode are reset on every call.
		cachedIndex = 0;
		cachedNode = contextNode;
		// With a null context node cachedIndex stays 0; otherwise it becomes 1.
		if (cachedNode!=null)
			cachedIndex++;
		return cachedNode;
	}
	
	@Override
	public XmlNode getLastNode() throws QueryException{
		cachedNode=null;
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException{
		// The size field is recomputed from contextNode on every call.
		size = 0;
		if (contextNode!=null)
			size = 1;
		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException{
		return new SingleValueIterator();
	}

}
