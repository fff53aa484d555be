package xDB_9_0_1;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * The TreeWalker objects are used to navigate a document tree or subtree using 
 * the view of the document defined by their whatToShow flags and filter (if 
 * any). Any function which performs navigation using a TreeWalker will ignore 
 * nodes that are not in the selected view. 
 */
public class DomTreeWalker extends NodeFilters implements TreeWalker {
    //
    // Data
    //

    /*** Current node. */
    private StoredNode currentNode = root;


    //
    // Constructors
    //


    /**
     * Create a new <code>DomTreeWalker</code>.
     *
     * @param root            Root node
     * @param whatToShow      What nodes to show
     * @param filter          Filters on nodes
     * @param entityReferenceExpansion If true, entity reference nodes
     *                        will be expanded
     */
    public DomTreeWalker(StoredNode root, 
                  long whatToShow,
                  NodeFilter filter,
                  boolean entityReferenceExpansion) {

        // The root must be set by the superclass first, because the currentNode field initializer
        // reads it and field initializers run only after the super constructor returns.
        super(root, 
              whatToShow,
              filter,
              entityReferenceExpansion);

    }


    //
    // TreeWalker methods
    //


    /**
     * Return the whatToShow value as an <code>int</code>.
     *
     * @return the whatToShow value as an <code>int</code>
     */
    @Override
    public int getWhatToShow() {
        return super.getWhatToShow();
    }


    /**
     * Return the NodeFilter.
     *
     * @return the NodeFilter
     */
    @Override
    public NodeFilter getFilter() {
        return super.getFilter();
    }


    /**
     * Return the entityReferenceExpansion value as a <code>boolean</code>.
     *
     * @return the entityReferenceExpansion value as a <code>boolean</code>
     */
    @Override
    public boolean getExpandEntityReferences() {
        return super.getExpandEntityReferences();
    }


    /**
     * @return returns the root node
     */
    @Override
    public StoredNode getRoot() {
        return super.getRoot();
    }

    /**
     * Returns the current node
     * @return Node
     */
    public StoredNode getCurrentNode() {
        return currentNode;
    }

    /**
     * Sets the current node
     * @param currentNode New current node
     * @throws DOMException NOT_SUPPORTED_ERR: Raised if the current node is set to null.
     */
    public void setCurrentNode(Node currentNode) {
        // if null throw not supported exception
        if (currentNode == null) {
            // The cast below throws ClassCastException for any Node that is not a StoredNode, so only
            // nodes of this implementation can become current.
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Setting the currentNode to null is not allowed");
        }

        // set node
        this.currentNode = (StoredNode)currentNode;
    }

    /**
     * Returns the first acceptable parent node or null, if there is none.
     *
     * @param aNode  the node whose parent will be returned
     *
     * @return  the parent or null
     */
    private StoredNode findParent(final StoredNode aNode) {

        // The search never goes above the walker's root, so a walker over a subtree cannot reach
        // ancestors outside it.
        if (aNode != null && !aNode.equals(root)) {
            final StoredNode aPossibleNode = aNode.parent();
            if (aPossibleNode == null) {
                return null;
            }
            if (isVisible(aPossibleNode)) {
                return aPossibleNode;
            }
            // Ancestors that are not visible are skipped by recursing upward until a visible one,
            // the root or the document top is reached.
            return findParent(aPossibleNode);
        }
        return null;
    }

    /**
     * Moves to and returns the closest visible ancestor node of the current
     * node. If the search for parentNode attempts to step upward from the
     * TreeWalker's root node, or if it fails to find a visible ancestor node,
     * this method retains the current position and returns null.
     * @return  The new parent node, or null if the current node has no
     *    parent in the TreeWalker's logical view.
     */
    public StoredNode parentNode() {
        if (getCurrentNode() == null) {
            return null;
        }

        // On failure currentNode is left unchanged, as the TreeWalker contract requires.
        final StoredNode result = findParent(currentNode);
        if (result != null) {
            currentNode = result;
        }

        return result;
    }

    /**
     * Returns the first acceptable child node.
     *
     * @param node  the node whos first child is searched
     *
     * @return the first acceptable child or null
     */
    private StoredNode findFirstChild(final StoredNode node) {

        // Unexpanded entity references and nodes whose children are hidden count as childless.
        if (node == null
            || isUnexpanded(node)
            || hidesChildren(node)) {
            return null;
        }

        StoredNode aNode = node.firstChild();

        if (aNode == null) {
            return null;
        }

        int filterResult = filterNode(aNode);

        // A skipped or hidden child is not returned itself, but its own children may be, so the
        // search descends into it before moving on to its siblings.
        if ( filterResult == NodeFilter.FILTER_SKIP || !isShown(aNode)) {
            if (isUnexpanded(aNode)) {
                // An unexpanded entity reference cannot be descended into, so the search continues
                // with the following sibling.
                return findNextSibling(aNode);
            }
            StoredNode retval =  findFirstChild(aNode);
            if (retval == null) {
                return findNextSibling(aNode);
            }
            return retval;
        } else if (filterResult == NodeFilter.FILTER_REJECT) {
            // A rejected child hides its whole subtree, so the search goes straight to its next
            // sibling.
            return findNextSibling(aNode);
        } else {
            return aNode;
        }

    }

    /**
     * Moves the TreeWalker to the first visible child of the current node, and
     * returns the new node. If the current node has no visible children, returns
     * null, and retains the current node.
     * @return  The new node, or null if the current node has no visible
     *   children in the TreeWalker's logical view.
     */
    public StoredNode firstChild() {
        if (getCurrentNode() == null) {
            return null;
        }

        final StoredNode result = findFirstChild(currentNode);
        if (result != null) {
            currentNode = result;
        }

        return result;
    }

    /**
     * Returns the last acceptable child node.
     *
     * @param node  the node whose last child is searched
     *
     * @return  the last child that is accepted or null
     */
    private StoredNode findLastChild(final StoredNode node) {

        if (node == null
            || isUnexpanded(node)
            || hidesChildren(node)) {
            return null;
        }

        StoredNode aNode = node.lastChild();

        if (aNode == null) {
            return null;
        }

        int filterResult = filterNode(aNode);

        // A skipped or hidden last child is searched from its end; if nothing in it is acceptable,
        // earlier siblings are tried.
        if ( filterResult == NodeFilter.FILTER_SKIP || !isShown(aNode)) {
            if (isUnexpanded(aNode)) {
                return findPreviousSibling(aNode);
            }
            StoredNode retval =  findLastChild(aNode);
            if (retval == null) {
                return findPreviousSibling(aNode);
            }
            return retval;
        } else if (filterResult == NodeFilter.FILTER_REJECT) {
            //
            //  a rejected last child continues the search
            //  with its previous sibling.
            //
            StoredNode aPreviousSibling = aNode.previousSibling();
            if (aPreviousSibling != null) {
                return findPreviousSibling(aNode);
            }
            return null;
        } else {
            return aNode;
        }
    }

    /**
     * Moves the TreeWalker to the last visible child of the current node, and
     * returns the new node. If the current node has no visible children, returns
     * null, and retains the current node.
     * @return  The new node, or null if the current node has no children.
     *   in the TreeWalker's logical view.
     */
    public StoredNode lastChild() {
        final StoredNode result =  findLastChild(currentNode);
        if (result != null) {
            currentNode = result;
        }

        return result;
    }

    /**
     * Returns the previous sibling of the closest ancestor that has one.
     *
     * @param node   the start node
     *
     * @return the previous sibling of an ancestor, or null
     */
    private StoredNode findAncestorPreviousSibling(final StoredNode node) {

        final StoredNode aParent = node.parent();
        // The search stops at the root so that it never leaves the walker's subtree.
        if (aParent == null || root.equals(aParent)) {
            return null;
        }

        // A shown parent that does not pass through ends the search, so a previous-sibling lookup
        // never crosses out of the logical parent.
        if (!isPassThrough(aParent) && isShown(aParent)) {
            return null;
        }
        if (aParent.previousSibling() != null) {
            return aParent.previousSibling();
        }
        return findAncestorPreviousSibling(aParent);
    }

    /**
     * helper method: Returns the previous acceptable sibling, ancestor or null
     *
     * @param node  the node whose previous siblings are searched
     *
     * @return the previous acceptable node or null
     */
    private StoredNode findPreviousSibling(final StoredNode node) {
        StoredNode aPreviousSibling = node.previousSibling();

        if (aPreviousSibling == null) {
            aPreviousSibling = findAncestorPreviousSibling(node);
            if (aPreviousSibling == null) {
                return null;
            }
        }

        int filterResult = filterNode(aPreviousSibling);

        // A skipped or hidden previous sibling may still contribute its last acceptable
        // descendant, which is the nearest node in the logical view.
        if (filterResult == NodeFilter.FILTER_SKIP ||
             !isShown(aPreviousSibling)) {
            StoredNode aNode = findLastChild(aPreviousSibling);
            if (aNode != null) {
                return aNode;
            }
            return findPreviousSibling(aPreviousSibling);
        } else if (filterResult == NodeFilter.FILTER_REJECT) {
            return findPreviousSibling(aPreviousSibling);
        } else {
            return aPreviousSibling;
        }
    }

    /**
     * Moves the TreeWalker to the previous sibling of the current node, and
     * returns the new node. If the current node has no visible previous sibling,
     * returns null, and retains the current node.
     * @return  The new node, or null if the current node has no previous
     *   sibling.
     */
    public StoredNode previousSibling() {
        // The root has no siblings in the walker's view.
        if ((getCurrentNode() == null) || 
            (currentNode.equals(root))) {
            return null;
        }

        final StoredNode result = findPreviousSibling(currentNode);
        if (result != null) {
            currentNode = result;
        }

        return result;
    }

    /**
     * Helper method: find first ancestor that has a next sibling.
     * @param node the node whose ancestors are searched
     * @return Node next ancestor sibling or null
     */
    private StoredNode findAncestorNextSibling(final StoredNode node) {

        if (node == null) {
            return null;
        }

        final StoredNode aParent = node.parent();
        // Climbing stops below the root, so a sibling of the root itself is never returned.
        if (aParent == null || root.equals(aParent)) {
            return null;
        }

        // A shown parent that does not pass through is a real logical parent, so its siblings are
        // not siblings of this node in the view.
        if (!isPassThrough(aParent) && isShown(aParent)) {
            return null;
        }
        if (aParent.nextSibling() != null) {
            return aParent.nextSibling();
        }
        return findAncestorNextSibling(aParent);
    }

    /**
     * helper method: find next sibling or a sibling of an ancestor that has to be visible.
     * @param node the node whose next siblings are searched
     * @return StoredNode the next acceptable node or null
     */
    private StoredNode findNextSibling(final StoredNode node) {
        StoredNode aNextSibling = node.nextSibling();
        if (aNextSibling == null) {
            aNextSibling = findAncestorNextSibling(node);
            if (aNextSibling == null) {
                return null;
            }
        }
        int filterResult = filterNode(aNextSibling);

        // A skipped or hidden sibling is replaced by its first acceptable descendant; if it has
        // none, the search moves past it.
        if (filterResult == NodeFilter.FILTER_SKIP ||
                !isShown(aNextSibling)) {

            StoredNode aNode = findFirstChild(aNextSibling);
            if (aNode == null) {
                return findNextSibling(aNextSibling);
            }
            return aNode;
        } else if (filterResult == NodeFilter.FILTER_REJECT) {
            return findNextSibling(aNextSibling);
        } else {
            return aNextSibling;
        }
    }

    /**
     * Moves the TreeWalker to the next sibling of the current node, and returns
     * the new node. If the current node has no visible next sibling, returns
     * null, and retains the current node.
     * @return  The new node, or null if the current node has no next sibling.
     */
    public StoredNode nextSibling() {
        if (getCurrentNode() == null || root.equals(currentNode)) {
            return null;
        }

        StoredNode result;
        if ((result = findNextSibling(currentNode))!=null) {
            currentNode = result;
        }

        return result;
    }

    /**
     * Moves the TreeWalker to the previous visible node in document order
     * relative to the current node, and returns the new node. If there is
     * none, returns null, and retains the current node.
     * @return  The new node, or null if the current node has no previous
     *    node in the TreeWalker's logical view.
     */
    public StoredNode previousNode() {
        if (getCurrentNode() == null) {
            return null;
        }

        StoredNode result = findPrevious(currentNode);
        if (result != null){
            currentNode = result;
        }
        return result;
    }

    /**
     * Moves the TreeWalker to the next visible node in document order
     * relative to the current node, and returns the new node. If there is
     * none, returns null, and retains the current node.
     * @return  The new node, or null if the current node has no next node
     *   in the TreeWalker's logical view.
     */
    public StoredNode nextNode() {
        if (getCurrentNode() == null) {
            return null;
        }

        StoredNode result = findNext(currentNode);
        if (result != null) {
            currentNode = result;
        }

        return result;
    }

    /**
     * Returns the next accepted node in document order after the given node,
     * or null if there is none.
     */
    @Override
    public StoredNode findNext(StoredNode n) {
        // The start node itself is never returned; the search begins with the node after it in
        // document order.
        StoredNode v = n;
        short result = filterNode(v);

        // Find a logical next node.
        do {
            StoredNode child;
            // Rejected nodes and unexpanded entity references are not descended into, so their
            // subtrees are passed over as a whole.
            if (result != NodeFilter.FILTER_REJECT && (child = v.firstChild()) != null && !isUnexpanded(v)) {
                v = child;
            } else {
                // Reaching the root without a child to descend into means the subtree has been
                // fully walked.
                if (v.equals(root)) {
                    return null;
                } else if ((v = findFollowing(v)) == null) {
                    return null;
                }
            }

            result = filterNode(v);

        } while (result != NodeFilter.FILTER_ACCEPT || !isShown(v));

        return v;

    }

    /**
     * Applies the filter, if any, to a node.
     * @param node the node to be checked
     * @return short the filter's answer, or FILTER_ACCEPT without a filter
     */

    private short filterNode(StoredNode node) {

        // Without a filter every node is accepted, and whatToShow is checked separately by
        // isShown.
        return (getFilter() != null) ? getFilter().acceptNode(node) : NodeFilter.FILTER_ACCEPT;

    }
}
