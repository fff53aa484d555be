package xDB_9_0_1;

import org.w3c.dom.Node;

/** A TreeWalker for traversing ElementNodes with a particular name.
 *
 */
public final class NamedElementWalker extends AbstractTreeWalker {

    /** The node for which the current child iterator was created. */
    private StoredNode scopeNode;

    /** Did we descend into a subtree when finding the current match? */
    private boolean descended;

    /** The current element node. */
    private ElementNode currentElement;

    /** The iterator for children of the current element. */
    public AbstractTreeWalker childIterator;

    /** Create a NamedElementWalker.
     * @param rootNode the node starting point for the traversal.
     * @param name the local name of the elements to search.
     * @param namespaceURI the namespace of the elements to search.
     */
    public NamedElementWalker(StoredNode rootNode, String name, String namespaceURI) {
        super(rootNode, name, namespaceURI);
        // The walker starts unpositioned. The first advance searches from the root.
        init();
    }

    @Override
    public void init () {
        scopeNode = null;
        childIterator = null;
        currentElement = null;
    }

    @Override
    public ElementNode getCurrentElement() {
        return currentElement;
    }

    @Override
    public StoredNode advance() {
        // No current element means the traversal has not started. Name codes are resolved lazily
        // on the first advance.
        if (currentElement == null) {
            if (!isNameKnown()) {
                resolveNameCodes();
            }

            return findNextMatch(root, root);
        }

        if (childIterator != null) {

            /*
             * We have a child iterator. Get the next node by invoking
             * the child iterator.
             */
            StoredNode element = childIterator.nextNode();

            if (element != null) {
                currentElement = (ElementNode) element;
                return element;
            }

            // The child iterator is exhausted. Resume after the container it was created for.
            descended = false;

            // Without a scope node there is no container to continue after, so the traversal ends.
            if (scopeNode == null) {
                return null;
            }

            StoredNode nextElement = findNextMatch(scopeNode, root);

            // A match found by descending has installed a new child iterator, which must be kept.
            // Otherwise the exhausted one is dropped.
            if (!descended && nextElement != null) {
                /*
                 * The next match was not found inside a container node.
                 */
                childIterator = null;
            }

            return nextElement;

        } else {

            /*
             * No child iterator, continue from the current element.
             */
            return findNextMatch(currentElement, root);
        }
    }

    @Override
    public StoredNode previousNode() {
        if (currentElement == null) {
            return null;
        }

        if (childIterator != null) {
            /*
             * We have a child iterator. Get the previous node by invoking
             * the child iterator.
             */
            StoredNode element = childIterator.previousNode();

            if (element != null) {
                currentElement = (ElementNode) element;
                return element;
            }

            // First look before the finished container. Only when there is no scope node does the
            // search continue backwards from the current element.
            StoredNode previousElement = findPreviousMatch(scopeNode, root);
            if (previousElement != null) {
                childIterator = null;
            } else if (scopeNode == null) {
                previousElement = findPreviousMatch(currentElement, root);
            }

            return previousElement;

        } else {

            /*
             * No child iterator, continue backwards from the current element.
             */
            return findPreviousMatch(currentElement, root);
        }
    }

    private ElementNode findNextMatch(final StoredNode startPoint, final StoredNode rootNode) {

        StoredNode node = null;

        // Restarting from the container just searched skips its whole subtree, because the child
        // iterator already covered it. Clearing scopeNode closes that scope.
        if (scopeNode != null && startPoint instanceof AbstractNode && startPoint == scopeNode) {
                node = startPoint.followingNodeAfterSubtree(rootNode);
                scopeNode = null;
        }
        else {
            node = startPoint.followingNode((Node) rootNode);
        }

        while (node != null) {
            // A node that does not lock with its parent is searched with its own element walker
            // rather than by stepping into it with followingNode.
            if (node instanceof AbstractNode && !((AbstractNode) node).locksWithParent()) {

                descended = true;
                scopeNode = node;

                childIterator = scopeNode.createElementWalker (namespaceURI, name);

                Node nestedNode = null;
                if ((nestedNode = childIterator.nextNode()) != null) {
                    currentElement = (ElementNode) nestedNode;
                    return currentElement;
                }

                // An empty container is passed over by continuing after its subtree. Each
                // consecutive empty container adds one recursion level.
                childIterator = null;
                return findNextMatch(scopeNode, rootNode);
            }
            else if (node instanceof ElementNode && matchesElementCode ((ElementNode) node)) {
                currentElement = (ElementNode) node;
                return currentElement;
            }

            node = node.followingNode((Node) rootNode);
        }

        return null;
    }

    private ElementNode findPreviousMatch(final StoredNode startPoint, final StoredNode rootNode) {
        // A null start, such as a cleared scope node, yields no match.
        if (startPoint == null) {
            return null;
        }

        // The backward search creates no child walkers. It only matches elements reached through
        // precedingNode.
        StoredNode node = startPoint.precedingNode((Node) rootNode);

        while (node != null) {

            if (node instanceof ElementNode && matchesNodeName ((ElementNode) node)) {
                currentElement = (ElementNode) node;
                return currentElement;
            }

            node = node.precedingNode((Node) rootNode);
        }

        return null;
    }
}
