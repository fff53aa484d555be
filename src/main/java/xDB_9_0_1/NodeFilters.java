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
    protected final Node3 root;

    private final long whatToShow;

    private final NodeFilter filter;

    private final boolean expandEntityReferences;

    public NodeFilters(Node3 root, long whatToShow, NodeFilter filter, boolean expandEntityReferences) {
        this.root = root;
        this.whatToShow = whatToShow;
        this.filter = filter;
        this.expandEntityReferences = expandEntityReferences;
    }

    public Node3 getRoot() {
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

    public static boolean accepts(Node3 node, int whatToShow) {
        return shows(node.getNodeType(), whatToShow);
    }

    public boolean isShown(Node3 node) {
        return shows(node.getNodeType(), (int) whatToShow);
    }

    private short filterNode(Node3 node) {
        return (filter == null) ? NodeFilter.FILTER_ACCEPT : filter.acceptNode(node);
    }

    /** An entity reference that is not expanded: its children are not part of the view. */
    public boolean isUnexpanded(Node3 node) {
        return !expandEntityReferences && node.getNodeType() == Node.ENTITY_REFERENCE_NODE;
    }

    /** A node that the filter rejects hides its whole subtree. */
    public boolean hidesChildren(Node3 node) {
        return filterNode(node) == NodeFilter.FILTER_REJECT;
    }

    /** A node that the filter skips is left out, but its children stay in the view. */
    public boolean isPassThrough(Node3 node) {
        return filterNode(node) == NodeFilter.FILTER_SKIP;
    }

    /** Shown by whatToShow and accepted by the filter. */
    public boolean isVisible(Node3 node) {
        return isShown(node) && filterNode(node) == NodeFilter.FILTER_ACCEPT;
    }

    public boolean matchesFilter(Node3 node) {
        return isVisible(node);
    }

    public boolean acceptNode(Node3 node) {
        return isVisible(node);
    }

    public boolean isAccepted(Node3 node) {
        return node != null && acceptNode(node);
    }

    /** The next sibling of the node or of its nearest ancestor below the root, or null. */
    public Node3 findFollowing(Node3 node) {
        for (Node3 n = node; n != null && !n.equals(root); n = n.parent()) {
            Node3 next = n.nextSibling();
            if (next != null) {
                return next;
            }
        }
        return null;
    }

    /** The node after the given one in document order within the root. */
    public Node3 nextOf(Node3 node) {
        Node3 child = isUnexpanded(node) ? null : node.firstChild();
        return (child != null) ? child : findFollowing(node);
    }

    /** The node before the given one in document order within the root. */
    public Node3 previousOf(Node3 node) {
        if (node.equals(root)) {
            return null;
        }
        Node3 prev = node.previousSibling();
        if (prev == null) {
            return node.parent();
        }
        while (!isUnexpanded(prev) && prev.lastChild() != null) {
            prev = prev.lastChild();
        }
        return prev;
    }

    public Node3 findNext(Node3 node) {
        return nextMatch(node);
    }

    /** The next accepted node after the given one, or null. */
    public Node3 nextMatch(Node3 node) {
        for (Node3 n = nextOf(node); n != null; n = nextOf(n)) {
            if (isAccepted(n)) {
                return n;
            }
        }
        return null;
    }

    /** The previous accepted node before the given one, or null. */
    public Node3 previousMatch(Node3 node) {
        for (Node3 n = previousOf(node); n != null; n = previousOf(n)) {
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
    public Node3 findPrevious(Node3 node) {
        Node3 n = node;
        while (n != null && !n.equals(root)) {
            Node3 prev = n.previousSibling();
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
