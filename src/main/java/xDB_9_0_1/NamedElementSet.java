package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

/** NamedElementSet, a NameReference that walks the subtree of the context node in document order
 * and returns the matching element nodes.
 */
public class NamedElementSet extends NameReference {
	/** Creates a new NamedElementSet with a name test
	 * @param name The name test
	 */
	public NamedElementSet(NameTest name) throws QueryException {
		super(name);
	}

	/**Returns the first node, according to the sort order in this NamedElementSet
	 * @return The first node
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException {
		return getNodeForBoolean();
	}

	/** Start fetching nodes from this nodeset
	 * @return The first node that fits the criteria of this NamedElementSet
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		// The walk starts at the context node itself, so the context node counts if it matches.
		cachedIndex = 0;
		cachedNode = contextNode;
		resolveIndices(cachedNode.getNameBase());
		while (cachedNode != null) {
			// Elements (node type 1) match when their namespace code equals namespaceIndex.
			if (cachedNode.getNodeType() == 1 &&
				((ElementNode)cachedNode).getNamespaceCode() == namespaceIndex) {
				cachedIndex++;
				break;
			}
			XmlNode oldNode = cachedNode;
			cachedNode = nextNode(cachedNode);
			// After leaving a library child that does not lock with its parent, the indices are
			// resolved again against the new node's name base.
			if (cachedNode != null && (oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				resolveIndices(cachedNode.getNameBase());
			}
		}
		return cachedNode;
	}

	/**Returns the next node, according to the sort order in this NamedElementSet
	 * @return The next node
	 */
	@Override
	public XmlNode getLastNode() throws QueryException {
		// Continues from cachedNode, so getNodeForBoolean must have run first.
		XmlNode oldNode = cachedNode;
		cachedNode = nextNode(cachedNode);
		if (cachedNode != null && (oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
			resolveIndices(cachedNode.getNameBase());
		}
		while (cachedNode != null) {
			if (cachedNode.getNodeType() == 1 &&
				((ElementNode)cachedNode).getNamespaceCode() == namespaceIndex) {
				cachedIndex++;
				break;
			}
			oldNode = cachedNode;
			cachedNode = nextNode(cachedNode);
			if (cachedNode != null && (oldNode instanceof MinetraLibraryChildIf) && !((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				resolveIndices(cachedNode.getNameBase());
			}
		}
		return cachedNode;
	}

	/** Returns the size of this NamedElementSet
	 * @return The size, as number of nodes in this NamedElementSet
	 */
	@Override
	public int getSize() throws QueryException {
		// -1 means the size has not been computed; once computed it is cached.
		if (size != -1) {
			return size;
		}
		int npfCode=0;
		int nnsCode=0;
		size = 0;
		XmlNode cNode = contextNode;
		npfCode = cNode.getNameBase().get(qualifiedName.getLocalPart());
		nnsCode = cNode.getNameBase().get(qualifiedName.getNamespaceUri());
		while (cNode != null) {
            if (cNode.getNodeType() == 1 &&
				((ElementNode)cNode).getNamespaceCode() == nnsCode) {
				size++;
            }
			XmlNode oldNode = cNode;
            cNode = nextNode(cNode);
            if (cNode != null && (oldNode instanceof MinetraLibraryChildIf) && 
				!((MinetraLibraryChildIf) oldNode).locksWithParent()) {
				npfCode = cNode.getNameBase().get(qualifiedName.getLocalPart());
				nnsCode = cNode.getNameBase().get(qualifiedName.getNamespaceUri());
            }
		}
		return size;
	}

	/** Returns the next node of a node
	 * @param aNode The node to fetch the next node from
	 * @return The node next in line from aNode
	 */
	private XmlNode nextNode(XmlNode aNode) throws QueryException {
		// Pre-order step: first child, otherwise the next sibling of the nearest ancestor below
		// contextNode. The walk never leaves the context subtree and gives null when done.
		if (aNode.hasChildNodes()) {
			return (XmlNode)aNode.getFirstChild();
		} else {
			while (!aNode.equals(contextNode)) {
				if (aNode.getNextSibling() != null) {
					return (XmlNode)aNode.getNextSibling();
				}
				aNode = aNode.getParentWithinRoot(rootNode);
			}
			return null;
		}
	}

	/** Copies this nodeset so it can be used in thread safe situations.
	 * @return An internal copy of this nodeset which can be used concurrently
	 */
	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		// The copy keeps only the name test.
		return new NamedElementSet(qualifiedName);
	}
}
