package xDB_9_0_1;

import org.w3c.dom.Node;

/**
 * Utility class used to compute the document order of nodes.
 */
public final class DocumentOrder {
	private DocumentOrder() {}

	/**
	 * Compares two library nodes by id: -1 when the first id is lower, 1 when higher, 0 when equal.
	 */
	private static int compareIds(LibraryNode first, LibraryNode second) {
		long firstId = first.getLibraryNodeId();
		long secondId = second.getLibraryNodeId();
		if (firstId != secondId) {
			return firstId < secondId ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Walks both nodes up the owner libraries in lockstep until they share an owner, and that
	 * owner then orders its two children.
	 */
	private static int compareByAncestors(LibraryNode first,
                                                 LibraryNode second) {
		LibraryNode firstCur = first;
		LibraryNode secondCur = second;
		while (true) {
			Library firstOwner = firstCur.getOwnerLibrary();
			Library secondOwner = secondCur.getOwnerLibrary();
			if (firstOwner == null) {
				if (secondOwner == null) {
					// Both are top-level, so the library node ids decide.
					return compareIds(firstCur, secondCur);
				}
				// The first side reached the top sooner. Restart from the original nodes and lift
				// the second by the remaining depth difference, so the lockstep walk meets at a
				// common owner.
				firstCur = first;
				secondCur = second;
				while (true) {
					secondCur = secondCur.getOwnerLibrary();
					secondOwner = secondOwner.getOwnerLibrary();
					if (secondOwner == null) {
						break;
					}
				}
			} else if (secondOwner == null) {
				firstCur = first;
				secondCur = second;
				while (true) {
					firstCur = firstCur.getOwnerLibrary();
					firstOwner = firstOwner.getOwnerLibrary();
					if (firstOwner == null) {
						break;
					}
				}
			} else if (firstOwner.equals(secondOwner)) {
				return firstOwner.compareChildren(firstCur, secondCur);
			} else {
				firstCur = firstOwner;
				secondCur = secondOwner;
			}
		}
	}

	/**
	 * Compares by node id. Never returns 0.
	 */
	private static int compareByNodeId(StoredNode first, StoredNode second) {
		long firstNid = first.getNodeId();
		long secondNid = second.getNodeId();
		// Equal ids give 1, so equal nodes must be ruled out before calling this. compare does
		// that.
		return firstNid < secondNid ? -1 : 1;
	}

	/**
	 * Brings both nodes to the same depth under a common parent, then scans siblings to see which
	 * comes first. An ancestor sorts before its descendants.
	 */
	private static int compareSiblings(StoredNode first, StoredNode second) {
		StoredNode firstCur = first;
		StoredNode secondCur = second;
		StoredNode firstParent;
		StoredNode secondParent;
		while (true) {
			firstParent = firstCur.parent();
			secondParent = secondCur.parent();
			if (firstParent == null) {
				if (secondParent == null) {
					// both are roots
					return compareByNodeId(firstCur, secondCur);
				}
				// raise second to the depth of first while walking to the root of second
				do {
					if (secondParent.equals(first)) {
						// first is ancestor of second, so comes first
						return -1;
					}
					second = second.parent();
					secondCur = secondParent;
					secondParent = secondCur.parent();
				} while (secondParent != null);
			} else {
				if (secondParent != null) {
					if (secondParent.equals(first)) {
						return -1;
					}
					if (firstParent.equals(second)) {
						return 1;
					}
					if (firstParent.equals(secondParent)) {
						break;
					}
					firstCur = firstParent;
					secondCur = secondParent;
					continue;
				}
				// raise first to the depth of second while walking to the root of first
				do {
					if (firstParent.equals(second)) {
						// second is ancestor of first, so comes first
						return 1;
					}
					first = first.parent();
					firstCur = firstParent;
					firstParent = firstCur.parent();
				} while (firstParent != null);
			}
			// The nodes are in unrelated trees, so the roots' node ids decide.
			if (!firstCur.equals(secondCur)) {
				// different roots
				return compareByNodeId(firstCur, secondCur);
			}
			firstCur = first;
			secondCur = second;
			// walk up until both have the same parent
			while (true) {
				firstParent = firstCur.parent();
				secondParent = secondCur.parent();
				if (firstParent.equals(secondParent)) {
					break;
				}
				firstCur = firstParent;
				secondCur = secondParent;
			}
			break;
		}
		// firstCur and secondCur are siblings, search which one follows the other
		firstParent = firstCur;
		secondParent = secondCur;
		// Steps forward from both siblings in turn; whichever reaches the other first is earlier.
		// Running off the end of the sibling list means that side is last.
		do {
			firstParent = firstParent.nextSibling();
			if (firstParent == null) {
				return 1;
			}
			if (firstParent.equals(secondCur)) {
				return -1;
			}
			secondParent = secondParent.nextSibling();
			if (secondParent == null) {
				return -1;
			}
		} while (!secondParent.equals(firstCur));
		return 1;
	}

	/**
	 * Compute document order between first and second, provided they are ordered.
	 * Return 1 when first comes after second, 0 when coincide and -1 when before.
	 */
	private static int compareWithinDocument(StoredDocument doc, StoredNode first, StoredNode second) {
		// Without valid child order, node ids are the only ordering available.
		if (doc.isChildOrderValid()) {
			return compareSiblings(first, second);
		}
		else {
			// no children ordering enabled
			return compareByNodeId(first, second);
		}
	}

	/** Compares two children of owner by their position in its child list */
	private static int compareChildOrder(StoredNode owner, StoredNode first, StoredNode second) {
		// This is a linear scan of the owner's child list, where the first of the two found is
		// earlier. If neither is in the list, node ids decide.
		org.w3c.dom.NodeList nodes = owner.getChildNodes();
		int len = nodes.getLength();
		for (int i = 0; i < len; i++) {
			StoredNode n = (StoredNode) nodes.item(i);
			if (n.equals(first))
				return -1;
			if (n.equals(second))
				return 1;
		}
		return compareByNodeId(first, second);
	}

	/**
	 * Compute document order between two items. Return -1 when first comes
	 * before second, 0 when they are equal, 1 when first comes after second.
	 */
	public static int compare(Item first, Item second) {
		// equal nodes compare as 0
		StoredNode firstNode = first.getNode();
		StoredNode secondNode = second.getNode();
		// Equal nodes are settled here because compareByNodeId never returns 0.
		if (firstNode.equals(secondNode)) {
			return 0;
		}
		StoredDocument firstDoc = firstNode.getDocument();
		StoredDocument secondDoc = secondNode.getDocument();
		// A node with no containing document is ordered through library ancestry, and a document
		// takes part as a library node.
		if (firstDoc == null) {
			if (secondDoc == null) {
				return compareByAncestors((LibraryNode) firstNode, (LibraryNode) secondNode);
			} else {
				// The first node is the document containing the second, so it comes first.
				if (secondDoc.equals(firstNode)) {
					return -1;
				} else {
					return compareByAncestors((LibraryNode) firstNode, secondDoc);
				}
			}
		} else {
			if (secondDoc == null) {
				if (firstDoc.equals(secondNode)) {
					return 1;
				} else {
					return compareByAncestors(firstDoc, (LibraryNode) secondNode);
				}
			} else {
				if (!firstDoc.equals(secondDoc)) {
					return compareByAncestors(firstDoc, secondDoc);
				} else if (firstNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					ElementNode firstOwner = ((StoredAttribute) firstNode).getOwnerElement();
					if (secondNode.getNodeType() == Node.ATTRIBUTE_NODE) {
						ElementNode secondOwner = ((StoredAttribute) secondNode).getOwnerElement();
						if (firstOwner == null) {
							if (secondOwner == null) {
								return compareByNodeId(firstNode, secondNode);
							} else {
								return 1;
							}
						} else if (secondOwner == null) {
							return -1;
						} else if (secondOwner.equals(firstOwner)) {
							return compareChildOrder(firstOwner, firstNode, secondNode);
						} else {
							return compareWithinDocument(firstDoc, firstOwner, secondOwner);
						}
					} else {
						// An attribute comes after its own owner element.
						if (firstOwner == null || firstOwner.equals(secondNode)) {
							return 1;
						} else {
							return compareWithinDocument(firstDoc, firstOwner, secondNode);
						}
					}
				} else if (secondNode.getNodeType() == Node.ATTRIBUTE_NODE) {
					ElementNode secondOwner = ((StoredAttribute) secondNode).getOwnerElement();
					if (secondOwner == null || secondOwner.equals(firstNode)) {
						return -1;
					} else {
						return compareWithinDocument(firstDoc, firstNode, secondOwner);
					}
				} else {
					return compareWithinDocument(firstDoc, firstNode, secondNode);
				}
			}
		}
	}

}
