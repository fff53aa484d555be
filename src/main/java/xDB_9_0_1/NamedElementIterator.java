/*
 * Lists the elements with a given name on the path from the context node up to the root node, in
 * document order, and counts them. getNodeForBoolean must run before getLastNode: it fills the
 * vector and iterator that getLastNode steps through, and it sets cachedIndex. getSize walks the
 * same path again on its own, keeping its result in the inherited size field, where -1 means not
 * yet computed. The expected name codes are looked up in the node's name base and are looked up
 * again whenever the walk passes a library child that does not lock with its parent.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

/**
 * A nodeset that contains the context node and its ancestors that are
 * elements with a specified name, in document order.
 */
public class NamedElementIterator extends NameReference
{
	private transient java.util.Vector	matchingNodes;
	private transient Iterator			matchingIterator;

	public NamedElementIterator( final NameTest name ) throws QueryException
	{
		super( name );
	}

	@Override
	public XmlNode getFirstNode() throws QueryException
	{
		return getNodeForBoolean();
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException
	{
		// A fresh vector on every call, so calling it again starts over from the context node.
		matchingNodes = new Vector();

		// First make the first node.
		XmlNode currentNode = null;
		// Nodes of type 301 and 302 are not tested themselves; the walk starts at the node that
		// owns them.
		if (contextNode.getNodeType() == 301)
			currentNode = contextNode.getOwnerNode();
		else if (contextNode.getNodeType() == 302)
			currentNode = contextNode.getStartLocation().getOwnerNode();
		else
			currentNode = contextNode;

		// Resolve indices
		if (currentNode != null) {
			resolveIndices( currentNode.getNameBase() );
		}
		// The loop
		while (currentNode != null)
		{
			// A node matches only as an element (type 1) whose local-name code and namespace code
			// both equal the codes resolved for the current name base.
			if (currentNode.getNodeType() == 1 && ((ElementNode) currentNode).getLocalNameCode() == localPartIndex
					&& ((ElementNode) currentNode).getNamespaceCode() == namespaceIndex)
			{
				// Insert at the front, keeping document order.
				matchingNodes.insertElementAt( currentNode, 0 );
			}

			final XmlNode previousNode = currentNode;
			// Inserting each match at index 0 while climbing gives root-first order: if c is named
			// x, its parent b is not, and its grandparent a is named x, the vector ends up as [a,
			// c].
			currentNode = currentNode.getParentWithinRoot( rootNode );

			// Resolve indices
			if (currentNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				resolveIndices( currentNode.getNameBase() );
			}
		}

		// set the cached index node
		cachedIndex = 0;
		// With [a, c], a is returned first and cachedIndex becomes 2; getLastNode then returns c
		// with cachedIndex 1, and null after that.
		matchingIterator = matchingNodes.iterator();
		if (matchingIterator.hasNext())
		{
			cachedNode = (XmlNode) matchingIterator.next();
		}

		// calculate the size of this nodeset
		if (cachedNode != null)
			cachedIndex = matchingNodes.size();

		return cachedNode;
	}

	@Override
	public XmlNode getLastNode() throws QueryException
	{
		if (matchingIterator.hasNext())
		{
			cachedNode = (XmlNode) matchingIterator.next();
			// cachedIndex counts down by one for each node handed out after the first.
			cachedIndex--;

			return cachedNode;
		} else
			cachedNode = null;

		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException
	{
		// The size is computed only once; a later call returns the stored count.
		if (size != -1)
			return size;

		// The loop
		size = 0;
		XmlNode currentNode = null;
		// These are local copies of the name codes, so counting leaves the codes used by the
		// iteration untouched.
		int localPartCode = 0, namespaceCode = 0;

		// First make the first node.
		if (contextNode.getNodeType() == 301)
			currentNode = contextNode.getOwnerNode();
		else if (contextNode.getNodeType() == 302)
			currentNode = contextNode.getStartLocation().getOwnerNode();
		else
			currentNode = contextNode;

		// Resolve indices
		if (currentNode != null)
		{
			localPartCode = currentNode.getNameBase().get( qualifiedName.getLocalPart() );
			namespaceCode = currentNode.getNameBase().get( qualifiedName.getNamespaceUri() );
		}

		while (currentNode != null)
		{
			if (currentNode.getNodeType() == 1 && ((ElementNode) currentNode).getLocalNameCode() == localPartCode
					&& ((ElementNode) currentNode).getNamespaceCode() == namespaceCode)
			{
				// Add one to the size
				size++;
			}

			final XmlNode previousNode = currentNode;

			// Get parent and resolve indices
			currentNode = currentNode.getParentWithinRoot( rootNode );
			if (currentNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				localPartCode = currentNode.getNameBase().get( qualifiedName.getLocalPart() );
				namespaceCode = currentNode.getNameBase().get( qualifiedName.getNamespaceUri() );
			}
		}

		return size;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException
	{
		// The copy keeps only the name; its nodes and size are worked out again from its own
		// context.
		return new NamedElementIterator( qualifiedName );
	}
}
