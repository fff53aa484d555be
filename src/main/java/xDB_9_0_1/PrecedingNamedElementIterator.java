package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;
import java.util.Vector;

public class PrecedingNamedElementIterator extends NameReference
{
	/**
	 * Path from the topmost node down to the start node, outermost first; pathIterator and
	 * stopNode hold the walk's position between calls.
	 */
	private transient Vector	pathNodes;
	private transient Iterator	pathIterator;
	private transient XmlNode	stopNode;

	public PrecedingNamedElementIterator( final NameTest name ) throws QueryException
	{
		super( name );
	}

	@Override
	public XmlNode getFirstNode() throws QueryException
	{
		return getNodeForBoolean();
	}

	/**
	 * Walks in document order from the top of the path to the start node, entering each path node
	 * and stopping on the next one. Tested nodes are those before the start node that are not its
	 * ancestors; the path nodes, the start node and its subtree are never tested. Returns the
	 * first matching element, or null.
	 */
	@Override
	public XmlNode getNodeForBoolean() throws QueryException
	{
		// The contextNodes descendants will never exactly be the rootNode
		// so if we are requesting the rootNode, the nodeset is empty
		if (contextNode.equals( rootNode ))
		{
			cachedNode = null;
			return cachedNode;
		}

		final XmlNode startNode;
		// Type 301 and 302 start from their owner node, type 2 from its owner element, type 202
		// from its parent.
		if (contextNode.getNodeType() == 301)
			startNode = contextNode.getOwnerNode();
		else if (contextNode.getNodeType() == 302)
			startNode = contextNode.getStartLocation().getOwnerNode();
		else if (contextNode.getNodeType() == 2)
			startNode = ((StoredAttribute) contextNode).getOwnerElement();
		else if (contextNode.getNodeType() == 202)
			startNode = (XmlNode) contextNode.getParentNode();
		else
			startNode = contextNode;

		// A start node equal to rootNode leaves nothing before it to walk, so the set is empty.
		if (startNode.equals( rootNode ))
		{
			cachedNode = null;
			return cachedNode;
		}

		cachedNode = startNode;

		// Make the pathVector of nodes
		pathNodes = new Vector();
		while (cachedNode != null)
		{
			// Inserting at the front leaves the topmost node first.
			pathNodes.insertElementAt( cachedNode, 0 );
			cachedNode = cachedNode.getParentWithinRoot( rootNode );
		}

		// make a pathVector iterator
		cachedIndex = 0;
		pathIterator = pathNodes.iterator();

		// The firstNode is the first node in the pathVector
		if (pathIterator.hasNext())
		{
			cachedNode = (XmlNode) pathIterator.next();
			resolveIndices( cachedNode.getNameBase() ); // resolve indices for
														// this one
		}

		// Go through the Vector
		while (pathIterator.hasNext())
		{
			// set the next stopPoint
			stopNode = (XmlNode) pathIterator.next();

			XmlNode previousNode = cachedNode;
			// get the firstchild
			cachedNode = (XmlNode) cachedNode.getFirstChild();

			// Name codes are looked up again only when stepping out of a library child that does
			// not lock with its parent; until then the current codes stay in use.
			if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				resolveIndices( cachedNode.getNameBase() );
			}

			// Down the sticks until the current node equals the stopPoint
			while (!stopNode.equals( cachedNode ))
			{
				// lookat every node, and test if it is an element and its
				// nameIndex is equal to the queried name
				// if so then return this nodes as the startNode
				if (cachedNode.getNodeType() == 1 && ((ElementNode) cachedNode).getLocalNameCode() == localPartIndex
						&& ((ElementNode) cachedNode).getNamespaceCode() == namespaceIndex)
				{
					// set the index and return this node
					cachedIndex = this.getSize();
					return cachedNode;
				}

				previousNode = cachedNode;

				// set next node
				cachedNode = nextNode( cachedNode );

				if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
						&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
				{
					resolveIndices( cachedNode.getNameBase() );
				}
			}
			// set the current node to be the stop point
			// so not to repeat work done before
			cachedNode = stopNode;
		}

		cachedNode = null;
		return cachedNode;
	}

	/**
	 * Resumes the walk after the last returned node and returns the next match, counting
	 * cachedIndex down from the size set by getNodeForBoolean. Must follow a getNodeForBoolean
	 * call that returned a node, since stopNode and pathIterator come from it.
	 */
	@Override
	public XmlNode getLastNode() throws QueryException
	{
		XmlNode previousNode = cachedNode;

		// set next node
		cachedNode = nextNode( cachedNode );

		if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
				&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
		{
			resolveIndices( cachedNode.getNameBase() );
		}

		// Down the sticks until the current node equals the stopPoint
		while (!stopNode.equals( cachedNode ))
		{
			// lookat every node, and test if it is an element and its
			// nameIndex is equal to the queried name
			// if so then return this nodes as the startNode
			if (cachedNode.getNodeType() == 1 && ((ElementNode) cachedNode).getLocalNameCode() == localPartIndex
					&& ((ElementNode) cachedNode).getNamespaceCode() == namespaceIndex)
			{
				// set the cachedIndex down one and return this node
				cachedIndex--;
				return cachedNode;
			}

			previousNode = cachedNode;
			// set next node
			cachedNode = nextNode( cachedNode );

			if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				resolveIndices( cachedNode.getNameBase() );
			}
		}

		previousNode = cachedNode;
		// set the current node to be the stop point
		// so not to repeat work done before
		cachedNode = stopNode;

		if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
				&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
		{
			resolveIndices( cachedNode.getNameBase() );
		}

		// Go through the Vector
		while (pathIterator.hasNext())
		{
			// set the next stopPoint
			stopNode = (XmlNode) pathIterator.next();

			previousNode = cachedNode;
			// get the firstchild
			cachedNode = (XmlNode) cachedNode.getFirstChild();

			if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				resolveIndices( cachedNode.getNameBase() );
			}

			// Down the sticks until the current node equals the stopPoint
			while (!stopNode.equals( cachedNode ))
			{
				// lookat every node, and test if it is an element and its
				// nameIndex is equal to the queried name
				// if so then return this nodes as the startNode
				if (cachedNode.getNodeType() == 1 && ((ElementNode) cachedNode).getLocalNameCode() == localPartIndex
						&& ((ElementNode) cachedNode).getNamespaceCode() == namespaceIndex)
				{
					// set the index and return this node
					cachedIndex--;
					return cachedNode;
				}

				previousNode = cachedNode;
				// set next node
				cachedNode = nextNode( cachedNode );

				if (cachedNode != null && previousNode instanceof MinetraLibraryChildIf
						&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
				{
					resolveIndices( cachedNode.getNameBase() );
				}
			}
			// set the current node to be the stop point
			// so not to repeat work done before
			cachedNode = stopNode;
		}

		// The last path node is the start node, so reaching it ends the set.
		cachedNode = null;
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException
	{
		// -1 marks a size not yet computed; once counted it is cached.
		if (size != -1)
			return size;

		// getSize runs in the middle of getNodeForBoolean's walk, so it works on local codes and
		// leaves localPartIndex and namespaceIndex as the walk set them.
		int localPartCode = 0, namespaceCode = 0;

		// The contextNodes descendants will never exactly be the rootNode
		// so if we are requesting the rootNode, the nodeset is empty
		if (contextNode.equals( rootNode ))
		{
			size = 0;

			return size;
		} else
			size = 0;

		XmlNode startNode;
		if (contextNode.getNodeType() == 301)
			startNode = contextNode.getOwnerNode();
		else if (contextNode.getNodeType() == 302)
			startNode = contextNode.getStartLocation().getOwnerNode();
		else if (contextNode.getNodeType() == 2)
			startNode = ((StoredAttribute) contextNode).getOwnerElement();
		else if (contextNode.getNodeType() == 202)
			startNode = (XmlNode) contextNode.getParentNode();
		else
			startNode = contextNode;

		if (startNode.equals( rootNode ))
		{
			size = 0;
			return size;
		}

		XmlNode currentNode = startNode;

		// Make the pathVector of nodes
		final Vector pathVector = new Vector();
		while (currentNode != null)
		{
			pathVector.insertElementAt( currentNode, 0 );
			currentNode = currentNode.getParentWithinRoot( rootNode );
		}

		// make a pathVector iterator
		final Iterator iter = pathVector.iterator();

		// The currentNode is the first node in the pathVector
		if (iter.hasNext())
		{
			currentNode = (XmlNode) iter.next();
			// resolve indices for this one
			localPartCode = currentNode.getNameBase().get( qualifiedName.getLocalPart() );
			namespaceCode = currentNode.getNameBase().get( qualifiedName.getNamespaceUri() );
		}

		// Go through the Vector
		while (iter.hasNext())
		{
			// set the next stopPoint
			final XmlNode stopNode = (XmlNode) iter.next();

			XmlNode previousNode = currentNode;
			// get the firstchild
			currentNode = (XmlNode) currentNode.getFirstChild();

			if (currentNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				localPartCode = currentNode.getNameBase().get( qualifiedName.getLocalPart() );
				namespaceCode = currentNode.getNameBase().get( qualifiedName.getNamespaceUri() );
			}

			// Down the sticks until the current node equals the stopPoint
			while (!stopNode.equals( currentNode ))
			{
				// lookat every node, and test if it is an element and its
				// nameIndex is equal to the queried name
				// if so then count it
				if (currentNode.getNodeType() == 1 && ((ElementNode) currentNode).getLocalNameCode() == localPartCode
						&& ((ElementNode) currentNode).getNamespaceCode() == namespaceCode)
				{
					// add one to the size
					size++;
				}

				previousNode = currentNode;
				// set next node
				currentNode = nextNode( currentNode );

				if (currentNode != null && previousNode instanceof MinetraLibraryChildIf
						&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
				{
					localPartCode = currentNode.getNameBase().get( qualifiedName.getLocalPart() );
					namespaceCode = currentNode.getNameBase().get( qualifiedName.getNamespaceUri() );
				}
			}

			previousNode = currentNode;
			// set the current node to be the stop point
			// so not to repeat work done before
			currentNode = stopNode;

			if (currentNode != null && previousNode instanceof MinetraLibraryChildIf
					&& !((MinetraLibraryChildIf) previousNode).locksWithParent())
			{
				localPartCode = currentNode.getNameBase().get( qualifiedName.getLocalPart() );
				namespaceCode = currentNode.getNameBase().get( qualifiedName.getNamespaceUri() );
			}
		}
		return size;
	}

	/**
	 * Preorder successor: the first child, else the next sibling of the node or of its nearest
	 * ancestor below rootNode. For a with children b (holding c) and d, b gives c and c gives d.
	 * Null once the climb reaches rootNode.
	 */
	private XmlNode nextNode( XmlNode aNode ) throws QueryException
	{
		if (aNode.hasChildNodes())
			return (XmlNode) aNode.getFirstChild();
		else
		{
			// Go up until we find a node with a next sibling
			while (!aNode.equals( rootNode ))
			{
				if (aNode.getNextSibling() != null)
					return (XmlNode) aNode.getNextSibling();
				else
					aNode = aNode.getParentWithinRoot( rootNode );
			}
		}

		// Return null
		return null;
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException
	{
		// Only the name test is copied; context and walk state start empty.
		return new PrecedingNamedElementIterator( qualifiedName );
	}
}
