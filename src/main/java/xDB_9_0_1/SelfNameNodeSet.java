/*
 * Implements a self-axis name test: the set holds the context node alone when it is an element
 * whose namespace code matches the resolved name, and is empty otherwise. For that reason
 * getLastNode always returns null and getSize is 0 or 1.
 */
package xDB_9_0_1;

public class SelfNameNodeSet extends NameReference {

	public SelfNameNodeSet(NameTest name) throws QueryException {
		super(name);
	}

	@Override
	public XmlNode getFirstNode() throws QueryException {
		return getNodeForBoolean();
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		resolveIndices(contextNode.getNameBase());
		cachedIndex=0;
		cachedNode=contextNode;
		// Node type 1 is an element. Its namespace code is compared with the code set by
		// resolveIndices.
		if((cachedNode.getNodeType()==1) && (((ElementNode) cachedNode).getNamespaceCode()==namespaceIndex)) {
			cachedIndex++;
			return cachedNode;
		} else {
			cachedNode=null;
			return cachedNode;
		}
	}

	@Override
	public XmlNode getLastNode() throws QueryException {
		cachedNode=null;
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException {
		int nnsCode;
		XmlNode cNode;
		if(size!=-1)
			return size;
		size=0;
		contextNode.getNameBase().get(qualifiedName.getLocalPart());
		// The namespace URI is looked up in the context node's name base to get the code compared
		// against the element's.
		nnsCode=contextNode.getNameBase().get(qualifiedName.getNamespaceUri());
		cNode=contextNode;
		if((cNode.getNodeType()==1)
				&& (((ElementNode) cNode).getNamespaceCode()==nnsCode))
			size=1;
		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		return new SelfNameNodeSet(this.qualifiedName);
	}
}
