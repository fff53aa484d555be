package xDB_9_0_1;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * The view of a subtree that DOM traversal objects share: the root, the whatToShow flags, the
 * filter and whether entity references are expanded; with the moves in document order within
 * the root.
 */
public abstract class NodeFilters {

    /** The root of the traversed subtree. */
    protected final StoredNode root;

    private final long whatToShow;

    private final NodeFilter filter;

    private final boolean expandEntityReferences;

    public NodeFilters(StoredNode root, long whatToShow, NodeFilter filter, boolean expandEntityReferences) {
        this.root = root;
        this.whatToShow = whatToShow;
        this.filter = filter;
        this.expandEntityReferences = expandEntityReferences;
    }

    public StoredNode getRoot() {
        return root;
    }

    public int getWhatToShow() {
        return (int) whatToShow;
    }

    public NodeFilter getFilter() {
        return filter;
    }

    public boolean getExpandEntityReferences() {
        return expandEntityReferences;
    }

    /**
     * Whether the whatToShow flags show a node of the given type: bit type - 1 is set. Types
     * beyond the DOM ones (libraries, namespaces) show only with SHOW_ALL.
     */
    private static boolean shows(short type, int whatToShow) {
        if (type < 1 || type > 31) {
            return whatToShow == NodeFilter.SHOW_ALL;
        }
        return (whatToShow & (1 << (type - 1))) != 0;
    }

    public static boolean isShown(Node node, int whatToShow) {
        return shows(node.getNodeType(), whatToShow);
    }

    public static boolean isShown(org.w3c.dom.Attr attr, int whatToShow) {
        return shows(Node.ATTRIBUTE_NODE, whatToShow);
    }

    public static boolean accepts(StoredNode node, int whatToShow) {
        return shows(node.getNodeType(), whatToShow);
    }

    public boolean isShown(StoredNode node) {
        return shows(node.getNodeType(), (int) whatToShow);
    }

    private short filterNode(StoredNode node) {
        return (filter == null) ? NodeFilter.FILTER_ACCEPT : filter.acceptNode(node);
    }

    /** An entity reference that is not expanded: its children are not part of the view. */
    public boolean isUnexpanded(StoredNode node) {
        return !expandEntityReferences && node.getNodeType() == Node.ENTITY_REFERENCE_NODE;
    }

    /** A node that the filter rejects hides its whole subtree. */
    public boolean hidesChildren(StoredNode node) {
        return filterNode(node) == NodeFilter.FILTER_REJECT;
    }

    /** A node that the filter skips is left out, but its children stay in the view. */
    public boolean isPassThrough(StoredNode node) {
        return filterNode(node) == NodeFilter.FILTER_SKIP;
    }

    /** Shown by whatToShow and accepted by the filter. */
    public boolean isVisible(StoredNode node) {
        return isShown(node) && filterNode(node) == NodeFilter.FILTER_ACCEPT;
    }

    public boolean matchesFilter(StoredNode node) {
        return isVisible(node);
    }

    public boolean acceptNode(StoredNode node) {
        return isVisible(node);
    }

    public boolean isAccepted(StoredNode node) {
        return node != null && acceptNode(node);
    }

    /** The next sibling of the node or of its nearest ancestor below the root, or null. */
    public StoredNode findFollowing(StoredNode node) {
        for (StoredNode n = node; n != null && !n.equals(root); n = n.parent()) {
            StoredNode next = n.nextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** The node after the given one in document order within the root. */
    public StoredNode nextOf(StoredNode node) {
        StoredNode child = isUnexpanded(node) ? null : node.firstChild();
        return (child != null) ? child : findFollowing(node);
    }

    /** The node before the given one in document order within the root. */
    public StoredNode previousOf(StoredNode node) {
        if (node.equals(root)) {
            return null;
        }
        StoredNode prev = node.previousSibling();
        if (prev == null) {
            return node.parent();
        }
        while (!isUnexpanded(prev) && prev.lastChild() != null) {
            prev = prev.lastChild();
        }
        return prev;
    }

    public StoredNode findNext(StoredNode node) {
        return nextMatch(node);
    }

    /** The next accepted node after the given one, or null. */
    public StoredNode nextMatch(StoredNode node) {
        for (StoredNode n = nextOf(node); n != null; n = nextOf(n)) {
            if (isAccepted(n)) {
                return n;
            }
        }
        return null;
    }

    /** The previous accepted node before the given one, or null. */
    public StoredNode previousMatch(StoredNode node) {
        for (StoredNode n = previousOf(node); n != null; n = previousOf(n)) {
            if (isAccepted(n)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The previous visible node in document order within the root: the deepest last descendant
     * of the previous sibling that is in the view, else the parent; rejected subtrees are passed
     * over as a whole.
     */
    public StoredNode findPrevious(StoredNode node) {
        StoredNode n = node;
        while (n != null && !n.equals(root)) {
            StoredNode prev = n.previousSibling();
            if (prev == null) {
                n = n.parent();
                if (n != null && isVisible(n)) {
                    return n;
                }
                continue;
            }
            n = prev;
            while (!hidesChildren(n) && !isUnexpanded(n) && n.lastChild() != null) {
                n = n.lastChild();
            }
            if (isVisible(n)) {
                return n;
            }
        }
        return null;
    }
}
