/*
 * Keeps a list of XmlNodes sorted by inserting through a ListIterator. scanForward and
 * scanBackward move the cursor until the comparator places the new node, then add it there. When
 * an equal node is found, they return that node instead of inserting. insertSorted does one
 * forward scan; mergeSorted feeds nodes from an AbstractNodeSet and picks the scan direction by
 * comparing each source node with the one last placed.
 */
package xDB_9_0_1;

import java.util.Comparator;
import java.util.ListIterator;

/**
 * helper class for inserting a node into a node list that is sorted
 */
public final class SortedListMerger
{
    private SortedListMerger() {}

	public static void insertSorted(XmlNode newNode,
				 ListIterator<XmlNode> target,
				 Comparator<XmlNode> comparator)
	{
	    // Scan for the node in document order
	    scanForward(newNode, target, comparator, true);
	}

	public static void mergeSorted(AbstractNodeSet source,
				ListIterator<XmlNode> target)
	{
        // Copy nodes from source into target.
        NodeComparator comparator = NodeComparator.getInstance();
        XmlNode sourcePointer = source.getNodeForBoolean();
        // Null until the first node is placed; afterwards it holds the node most recently placed,
        // which decides whether the next scan runs backward or forward.
        XmlNode targetPointer = null;
        while (sourcePointer != null)
        {
            int compareResult = comparator.compare(sourcePointer,targetPointer);
            switch(compareResult)
            {
                case -1: // sourcePointer is before targetPointer
                    targetPointer = scanBackward(sourcePointer,target,comparator,true);
                    break;
                case 1: // sourcePointer is after targetPointer
                    targetPointer = scanForward(sourcePointer,target,comparator,true);
                    break;
                case 0:
                    break;
            }
            sourcePointer=source.getLastNode();
        }
	}

    private static XmlNode scanBackward(XmlNode node,
                  ListIterator<XmlNode> target,
                  Comparator<XmlNode> comparator,
                  boolean add)
    {
        boolean ready = false;
        XmlNode targetNode = null;
        while (target.hasPrevious() && !ready) {
            targetNode = target.previous();
            int compareResult = comparator.compare(node,targetNode);
            switch(compareResult)
            {
                case -1:
                    break; // continue backward
                case 0:
                    return targetNode;
                case 1:
                    // Steps back over the smaller node so that add inserts right after it. For
                    // list [a, c], cursor at the end and node b: previous() returns c, then a, and
                    // next() leaves the cursor between a and c.
                    target.next();
                    ready=true;
                    break;
            }
        }
        // An equal node has already caused a return above, so this add never inserts a duplicate.
        if (add) target.add(node);
        return node;
    }

    private static XmlNode scanForward(XmlNode node, ListIterator<XmlNode> target, Comparator<XmlNode> comparator, boolean add) {
        boolean ready = false;
        XmlNode targetNode = null;
        while (target.hasNext() && !ready) {
            targetNode = target.next();
            int compareResult = comparator.compare(node,targetNode);
            switch(compareResult)
            {
                case -1:
                    // The mirror step: the cursor moves back in front of the first larger node, so
                    // add puts the new node just ahead of it. If no node is larger, the loop stops
                    // at the end of the list and the node is appended.
                    target.previous();
                    ready=true;
                    break;
                case 0:
                    return targetNode;
                case 1:
                    break; // continue forward
            }
        }
        if (add) target.add(node);
        return node;
    }

}
