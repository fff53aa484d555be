package xDB_9_0_1;

/**
 * Holds at most the context item: the size is 1 when that item is non-null and 0 otherwise.
 */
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
		// count and value are reset on every call.
		count = 0;
		value = (XmlNode)context.getItem();
		if (value!=null)
			count++;
		return value;
	}
	
	@Override
	public XmlNode getLastNode() throws QueryException{
		value=null;
		return value;
	}

	@Override
	public int getSize() throws QueryException{
		size = 0;
		if (context.getItem()!=null)
			size = 1;
		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException{
		return new SingleValueIterator();
	}

}
