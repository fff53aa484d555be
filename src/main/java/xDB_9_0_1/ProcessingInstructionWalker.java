/*
 * Walks, in document order within rootNode, the processing instructions that come after the
 * context node and whose target equals the normalized name text. findFirstNode finds the first
 * node after the context outside its subtree, and findNextNode continues a pre-order walk bounded
 * by rootNode. getNodeForBoolean restarts the walk and stops at the first match, and getLastNode
 * advances from cachedNode to the next match. getSize counts every match once and caches the
 * count.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Iterates through the processing instructions with the given name
 */
public class ProcessingInstructionWalker extends NameReference
{

	public ProcessingInstructionWalker(String text) throws QueryException
	{
		super(text);
	}

	@Override
	public XmlNode getFirstNode() throws QueryException
	{
		return getNodeForBoolean();
	}

	private XmlNode findFirstNode() throws QueryException
	{
		XmlNode cNode = contextNode;

		// When the context is the root, nothing inside the root follows it.
		if (cNode.equals(rootNode))
		{
			return null;
		}

		// map the context to the node the walk continues after
		if (contextNode.getNodeType() == 301)
		{
			cNode = contextNode.getOwnerNode();
		}

		else if (cNode.getNodeType() == 302)
		{
			cNode = contextNode.getStartLocation().getOwnerNode();
		}

		else if (cNode.getNodeType() == Node.ATTRIBUTE_NODE)
		{
			cNode = ((StoredAttribute) cNode).getOwnerElement();
		}

		else if (cNode.getNodeType() == 202)
		{
			cNode = (XmlNode) cNode.getParentNode();
		}

		//move up the tree until we find a node with a following sibling
		while (!cNode.equals(rootNode))
		{
			if (cNode.getNextSibling() != null)
			{
				return (XmlNode) cNode.getNextSibling();
			}
			// The climb runs only while cNode differs from rootNode, so it never leaves the root's
			// subtree.
			cNode = cNode.getParentWithinRoot(rootNode);
		}
		return null;
	}

	@Override
	public XmlNode getNodeForBoolean() throws QueryException
	{
		//start searching for the first node..
		cachedIndex = 0;
		cachedNode = findFirstNode();

		while (cachedNode != null)
		{

			// A node matches only if it is a processing instruction whose target equals the
			// normalized text; cachedIndex counts the matches returned so far.
			if ((cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
					&& NodeUtils.normalizeName(text).equals(((ProcessingInstruction) cachedNode).getTarget()))
			{
				cachedIndex++;
				break;
			}

			cachedNode = findNextNode(cachedNode);
		}
		return cachedNode;
	}

	@Override
	public XmlNode getLastNode() throws QueryException
	{
		// This continues from the previous match instead of restarting, so repeated calls return
		// successive matches and then null. It needs a non-null cachedNode from an earlier call.
		cachedNode = findNextNode(cachedNode);
		while (cachedNode != null)
		{
			if ((cachedNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
					&& NodeUtils.normalizeName(text).equals(((ProcessingInstruction) cachedNode).getTarget()))
			{
				cachedIndex++;
				break;
			}
			cachedNode = findNextNode(cachedNode);
		}
		return cachedNode;
	}

	@Override
	public int getSize() throws QueryException
	{
		// A size of -1 means not yet counted; the first call walks the whole range once and stores
		// the result.
		if (size != -1)
		{
			return size;
		}
		else
		{
			size = 0;
			XmlNode cNode = findFirstNode();
			while (cNode != null)
			{
				if ((cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
						&& NodeUtils.normalizeName(text).equals(((ProcessingInstruction) cNode).getTarget()))
				{
					size++;
				}
				cNode = findNextNode(cNode);
			}
			return size;
		}
	}

	@Override
	public AbstractNodeSet copyNodeSet() throws QueryException
	{
		// Only the name is passed to the copy.
		return new ProcessingInstructionWalker(text);
	}

	private XmlNode findNextNode(XmlNode aNode) throws QueryException
	{
		// Pre-order walk: a node's children come before its next sibling, and that sibling comes
		// before an ancestor's next sibling.
		if (aNode.hasChildNodes())
		{
			return (XmlNode) aNode.getFirstChild();
		}
		//move up the tree until we find a node with a following sibling
		while (!aNode.equals(rootNode))
		{
			if (aNode.getNextSibling() != null)
			{
				return (XmlNode) aNode.getNextSibling();
			}
			aNode = aNode.getParentWithinRoot(rootNode);
		}
		return null;
	}
}
