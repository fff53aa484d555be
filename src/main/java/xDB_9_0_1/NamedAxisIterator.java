package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates over the context node and its ancestors that match a name test, outermost first.
 * This class manages the state of where we are in an iteration.
 */
public class NamedAxisIterator extends NameReference {

	private transient Vector nodes;

	private transient Iterator nodeIterator;

	/**
	 * Create named axis selection strategy.
	 * @param test name test matched by the returned nodes
	 * @throws QueryException when a dynamic error occurs
	 */
	public NamedAxisIterator(NameTest test) throws QueryException {
		super(test);
	}

	/**
	 * Get the first node in this axis.
	 * @throws QueryException when a dynamic error occurs
	 * @return First matching node, or null
	 */
	@Override
	public XmlNode getFirstNode() throws QueryException {
		return getNodeForBoolean();
	}

	/** 
	 * Collect the matching nodes and return the first one.
	 * @return First matching node, or null
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException {
		// The list is rebuilt on every call, so calling this restarts the iteration.
		nodes= new Vector();
		XmlNode cNode= null;
		// these node types start from their owner node
		if (contextNode.getNodeType() == 301) {
			cNode= contextNode.getOwnerNode();
		} else if (contextNode.getNodeType() == 302) {
			cNode= contextNode.getStartLocation().getOwnerNode();
		} else
			cNode= contextNode;

		if (cNode != null) {
			// Name codes are resolved against the start node's name base. namespaceIndex is
			// compared against them.
			resolveIndices(cNode.getNameBase());
		}

		while (cNode != null) {
			// element nodes only
			if (cNode.getNodeType() == 1 && ((ElementNode) cNode).getNamespaceCode() == namespaceIndex) {
				// Inserting at the front gives outermost-first order. The start node itself is
				// included when it matches.
				nodes.insertElementAt(cNode, 0);
			}
			final XmlNode oldNode= cNode;
			cNode= cNode.getParentWithinRoot(rootNode);
			// After leaving a library child that does not lock with its parent, codes are
			// re-resolved against the parent's name base.
			if (cNode != null && oldNode instanceof MinetraLibraryChildIf && ((MinetraLibraryChildIf) oldNode).locksWithParent() == false) {
				resolveIndices(cNode.getNameBase());
			}
		}
		cachedIndex= 0;
		nodeIterator= nodes.iterator();
		if (nodeIterator.hasNext())
			cachedNode= (XmlNode) nodeIterator.next();
		// cachedIndex starts at the match count and drops by one per getLastNode step.
		if (cachedNode != null)
			cachedIndex= nodes.size();
		return cachedNode;
	}

	/**
	 * Get the next node. If there is a next node, then cachedIndex is decremented.
	 * @return Next Node, or null if there is none.  
	 * @throws QueryException when a dynamic error occurs.  
	 */
	@Override
	public XmlNode getLastNode() throws QueryException {
		// This advances the iteration; getFirstNode must run first, since nodeIterator is only set
		// there. It returns null after the innermost node.
		if (nodeIterator.hasNext()) {
			cachedNode= (XmlNode) nodeIterator.next();
			cachedIndex--;
			return cachedNode;
		} else {
			cachedNode= null;
			return cachedNode;
		}
	}

	/**
	 * Number of nodes in axis.
	 * 
	 * @return int, the resulting size. 
	 * @throws QueryException when an error occurs.  
	 */
	@Override
	public int getSize() throws QueryException {
		// -1 means not yet counted. Once computed, the count is cached.
		if (size != -1)
			return size;
		else {
			size= 0;

			XmlNode cNode= null;
			int localNameCode= 0;
			int nsUriCode= 0;
			if (contextNode.getNodeType() == 301) {
				cNode= contextNode.getOwnerNode();
			} else if (contextNode.getNodeType() == 302) {
				cNode= contextNode.getStartLocation().getOwnerNode();
			} else {
				cNode= contextNode;
			}
			if (cNode != null) {
				localNameCode= cNode.getNameBase().get(qualifiedName.getLocalPart());
				nsUriCode= cNode.getNameBase().get(qualifiedName.getNamespaceUri());
			}
			while (cNode != null) {
				if (cNode.getNodeType() == 1 && ((ElementNode) cNode).getNamespaceCode() == nsUriCode) {
					size++;
				}
				final XmlNode oldNode= cNode;
				cNode= cNode.getParentWithinRoot(rootNode);
				if (cNode != null && oldNode instanceof MinetraLibraryChildIf && ((MinetraLibraryChildIf) oldNode).locksWithParent() == false) {
					localNameCode= cNode.getNameBase().get(qualifiedName.getLocalPart());
					nsUriCode= cNode.getNameBase().get(qualifiedName.getNamespaceUri());
				}
			}
			return size;
		}
	}

	/**
	 * Create another node iterator with the same name test to iterate in parallel. 
	 *
	 * @return {@link AbstractNodeSet}, the new node iterator. 
	 *  @throws QueryException when a dynamic error occurs    
	 */
	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException {
		// Only the name test is shared. The copy starts with no iteration state.
		return new NamedAxisIterator(qualifiedName);
	}

}
