package xDB_9_0_1;

/** A NodeSet consisting of a single node
 */
public class SingleNodeSet extends AbstractNodeSet
{
	/** ctor
	 * @exception QueryException thrown when query is faulty
	 */
	public SingleNodeSet() throws QueryException
	{}

	/** Returns the first in the set
	 * @return XmlNode the first node in the set
	 * @exception QueryException when query is faulty
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException
	{
		return getNodeForBoolean();
	}

	/** Returns the context node, or null if its node type is 301 or 302
	 * @return XmlNode
	 * @exception QueryException when query is faulty
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException
	{
		 // Set context info
		cachedIndex = 0;
		// cachedIndex ends at 1 when the context node is returned and at 0 when it is excluded.
		cachedNode= contextNode;

		// Node types 301 and 302 are not members of the set
		if(cachedNode.getNodeType()!= 301 && cachedNode.getNodeType()!=302){
			cachedIndex++;
			return cachedNode;
		}
		else
			cachedNode= null;

		return cachedNode;
	}

	/** Returns the last node from the set, because we have one no loop is needed
	 * @return XmlNode
	 * @exception QueryException when query is faulty
	 */
	@Override
	public XmlNode getLastNode() throws QueryException
	{
		cachedNode= null;
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException{
		// A size of -1 means not yet computed. The computed size is always 0 or 1 and is cached
		// for later calls.
		if(size != -1){
			return size;
		}
		size = 0;
		XmlNode cNode = contextNode;
		if(!(cNode.getNodeType() == 301 || cNode.getNodeType() == 302)){
			size = 1;
		}
		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException{
		// The copy is built with no arguments, so none of this set's state is passed to it.
		return new SingleNodeSet();
	}
}
