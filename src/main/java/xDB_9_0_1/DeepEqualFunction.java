/*
 * Decides whether two item sequences are deeply equal and returns the answer as one boolean item.
 * evaluate only builds a DeepEqualResult; the comparison runs when its computeItem is called.
 * computeItem reads both sequences in step. It compares nodes with nodesEqual and other values
 * with IndexOfFunction.equalValues under an optional collation. nodesEqual and childrenEqual call
 * each other to walk element and document subtrees.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNamedNodeMapIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

public class DeepEqualFunction extends TypedFunction {
	/**
	 * The two sequences to compare, then an optional single atomic item naming the collation.
	 */
	private static final SequenceType[] ARGUMENT_TYPES = { SequenceType.ITEM_ZERO_OR_MORE,
			SequenceType.ITEM_ZERO_OR_MORE, SequenceType.ATOMIC_ONE };

	public boolean acceptsArgCount(int argc) {
		return (argc == 2) | (argc == 3);
	}

	private static class DeepEqualResult extends SingleItemSequence {
		private StringCollation collation;
		private ResultSequence firstArg;
		private ResultSequence secondArg;

		public DeepEqualResult(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
				ResultSequence[] args) {
			super(info, context);
			// A third argument is turned into a collation once, here, and used for every atomic
			// comparison; with two arguments collation stays null.
			if (args.length == 2) {
				collation = null;
			} else {
				collation = XQueryCasts.collation(info, args[2].computeItem(), context);
			}
			firstArg = args[0];
			secondArg = args[1];
		}

		@Override
		public Item computeItem() {
			boolean result = true;
			// Each pass takes one item from each side. A match continues the loop, while any
			// mismatch sets false and breaks. Both sides ending together breaks with true.
			// Example: (1,2) against (1) fails on the second pass, where value2 is null.
			while (true) {
				Item value1 = firstArg.nextItem();
				Item value2 = secondArg.nextItem();
				if (value1 == null) {
					if (value2 != null)
						result = false;
				} else {
					if (value2 == null)
						result = false;
					else {
						if (value1.isNode()) {
							if (!value2.isNode())
								result = false;
							else {
								if (nodesEqual(value1.getNode(), value2.getNode()))
									continue; // fine, continue
								else
									result = false;
							}
						} else {
							if (value2.isNode())
								result = false;
							else {
								// Two NaN numbers are accepted as equal here, before equalValues
								// is consulted.
								if ((value1.isNumber() && value1.asNumber().isNaN() && value2.isNumber() && value2
										.asNumber().isNaN())
										|| IndexOfFunction.equalValues(value1, value2, collation))
									continue; // fine, continue
								else
									result = false;
							}
						}
					}
				}
				break;
			}
			return BooleanValue.of(result);
		}

		/**
		 * Compares two nodes, taking into account the special documentNode case
		 */
		private boolean nodesEqual(StoredNode node1, StoredNode node2) {
			// check for null or unequal types
			if (node1 == null || node2 == null)
				return false;
			if (node1.getNodeType() != node2.getNodeType())
				return false;
			// ELEMENT_NODE has no return before DOCUMENT_NODE, so once the name, attributes and
			// flag 349 agree, elements compare their children the same way documents do.
			switch (node1.getNodeType()) {
				case StoredNode.ELEMENT_NODE :
					// check name
					if (!node1.getNodeName().equals(node2.getNodeName()))
						return false;
					// check attributes
					MinetraNamedNodeMapIf attrMap1 = node1.getAttributes();
					MinetraNamedNodeMapIf attrMap2 = node2.getAttributes();
					if (attrMap1.getLength() != attrMap2.getLength())
						return false;
					// Attributes are looked up by name rather than position, so the same
					// attributes in a different order still match.
					for (int i = attrMap1.getLength() - 1; i >= 0; --i) {
						MinetraNodeIf item1 = attrMap1.item(i);
						MinetraNodeIf item2 = attrMap2.getNamedItem(item1.getNodeName());
						if (item2 == null || !item1.getNodeValue().equals(item2.getNodeValue()))
							return false;
					}
					// both or neither must carry flag 349
					if(node1.isOfType((short) 349)){
						if(!node2.isOfType((short) 349)) return false;
						if(node1.getNodeType()!=node2.getNodeType()) return false;
					}	
					else	
						if(node2.isOfType((short) 349)) return false;
			
					// fall thru to check children
				case StoredNode.DOCUMENT_NODE :
					return childrenEqual(node1, node2);
				case StoredNode.TEXT_NODE :
				case StoredNode.COMMENT_NODE :
					return node1.getNodeValue().equals(node2.getNodeValue());
				case StoredNode.PROCESSING_INSTRUCTION_NODE :
					if (!node1.getNodeName().equals(node2.getNodeName()))
						return false;
					return node1.getNodeValue().equals(node2.getNodeValue());
				case StoredNode.ATTRIBUTE_NODE :
					if (!node1.getNodeName().equals(node2.getNodeName()))
						return false;
					return node1.getNodeValue().equals(node2.getNodeValue());
				// Any other node type counts as equal once the types agree.
				default :
					return true;
			}
		}

		/**
		 * Compares the element and text children of both nodes in order,
		 * skipping all other child nodes.
		 */
		private boolean childrenEqual(StoredNode node1, StoredNode node2) {
			// The same node compared with itself is equal without walking its children.
			if (node1 == node2 || node1.isSameNode(node2))
				return true;
			IterableIterator<? extends StoredNode> iterator1 = node1.getChildren();
			IterableIterator<? extends StoredNode> iterator2 = node2.getChildren();
			// try to find an equal child for every child of the first
			labelFirstLoop: for (StoredNode child1 : iterator1) {
				if (child1.getNodeType() != StoredNode.ELEMENT_NODE && child1.getNodeType() != StoredNode.TEXT_NODE)
					continue; // skip non-element, non-text nodes
				// iterator2 is shared by all outer passes, so each inner loop resumes where the
				// last one stopped and children are paired by position after skipping. Example:
				// <a><!--x-->t</a> against <a>t</a> compares t with t and is equal.
				for (StoredNode child2 : iterator2) {
					if (child2.getNodeType() != StoredNode.ELEMENT_NODE && child2.getNodeType() != StoredNode.TEXT_NODE)
						continue; // skip non-element, non-text nodes
					if (nodesEqual(child1, child2))
						continue labelFirstLoop; // fine, continue
					else
						return false;
				}
				// the second node has no child left to match this one
				return false;
			}
			// check that there are no more children left
			for (StoredNode child2 : iterator2) {
				if (child2.getNodeType() != StoredNode.ELEMENT_NODE && child2.getNodeType() != StoredNode.TEXT_NODE)
					continue; // skip non-element, non-text nodes
				// Every child of node1 has been matched, so a leftover element or text child of
				// node2 makes the nodes unequal.
				return false;
			}
			return true;
		}
	}

	public SequenceType getSignature() {
		return SequenceType.ofSchemaType((short) 301);
	}

	@Override
	public ResultSequence evaluate(XQueryStackTraceElementImpl info, XQueryContext context, boolean ordered,
			ResultSequence[] args) {
		return new DeepEqualResult(info, context, ordered, args);
	}

	@Override
	public SequenceType[] getArgumentTypes(int argc) {
		// The same array serves both argument counts; acceptsArgCount limits the count to 2 or 3.
		return ARGUMENT_TYPES;
	}

}
