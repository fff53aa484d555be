package xDB_9_0_1;

/**
 * Node set that holds the context node if it is an element with the given name.
 */
public class SelfNamedElementIterator extends NameReference
{

	public SelfNamedElementIterator(NameTest name) throws QueryException
	{
		super(name);
	}

	@Override
	public XmlNode getFirstNode() throws QueryException
	{
		return getNodeForBoolean();
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException
	{
		resolveIndices(contextNode.getNameBase());
		cachedIndex = 0;
		cachedNode = contextNode;
		// Matches only an element (type 1) whose local name and namespace codes equal the resolved
		// ones. cachedIndex ends at 1 on a match and 0 otherwise.
		if (cachedNode.getNodeType() != 1 || ((ElementNode) cachedNode).getLocalNameCode() != this.localPartIndex || ((ElementNode) cachedNode).getNamespaceCode() != this.namespaceIndex) {
			cachedNode = null;
		} else {
			cachedIndex++;
		}
		return cachedNode;
	}

	/**
	 * Always returns null and clears the cached node.
	 */
	@Override
	public XmlNode getLastNode() throws QueryException
	{
		cachedNode = null;
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException
	{
		// The size is cached once known. A non-match returns 0 without caching it,
		// so it is recomputed on the next call.
		if (size != -1) {
			return size;
		}

		int npfCode;
		int nnsCode;

		npfCode = contextNode.getNameBase().get(qualifiedName.getLocalPart());
		nnsCode = contextNode.getNameBase().get(qualifiedName.getNamespaceUri());
		XmlNode cNode = contextNode;
		if (cNode.getNodeType() != 1 || ((ElementNode) cNode).getLocalNameCode() != npfCode || ((ElementNode) cNode).getNamespaceCode() != nnsCode) {
			return 0;
		}
		size = 1;
		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException
	{
		// The copy is built from the name only.
		return new SelfNamedElementIterator(qualifiedName);
	}


}
