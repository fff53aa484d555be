/*
 * Implements a DOM NodeIterator over stored nodes. currentNode is the reference node, and
 * currentReturned tells whether the iterator sits after it (true) or before it (false). Every live
 * iterator is registered per session in a static SessionLocal collection. notifyNodeRemoval uses
 * it to move any iterator whose reference node lies inside a removed subtree. detach makes the
 * iterator unusable and unregisters it.
 */
package xDB_9_0_1;

import java.util.Collection;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

public class NodeIteratorImpl extends NodeFilters implements NodeIterator {
    private static final SessionLocal<Collection<NodeIteratorImpl>> sessionIterators = new SessionLocal();
    private boolean currentReturned = false;
    private StoredNode currentNode;
    private boolean detached;

    public NodeIteratorImpl(StoredNode node, long whatToShow, NodeFilter nodeFilter, boolean expandEntityReferences) {
        super(node, whatToShow, nodeFilter, expandEntityReferences);
        this.currentNode = node;
        // A null root starts the iterator detached, so it is never registered and both move
        // methods throw.
        this.detached = node == null;
        this.registerIterator();
    }

    @Override
    public boolean acceptNode(StoredNode node) {
        return this.matchesFilter(node);
    }

    /**
     * When the iterator is before the reference node and that node is accepted, it is returned
     * first. Otherwise the next match becomes the reference. With no match, the reference stays
     * and null is returned.
     */
    public StoredNode nextNode() {
        if(this.detached) {
            // Code 11 is the DOM INVALID_STATE_ERR.
            throw new DOMException((short)11, "Node iterator is detached");
        } else if(!this.currentReturned) {
            this.currentReturned = true;
            if(this.isAccepted(this.currentNode)) {
                return this.currentNode;
            }
        }

        StoredNode node = this.nextMatch(this.currentNode);
        if(node != null) {
            this.currentNode = node;
        }

        return node;
    }

    /**
     * Mirrors nextNode: when after the reference node, the iterator steps back over it and returns
     * it if accepted.
     */
    public StoredNode previousNode() {
        if(this.detached) {
            throw new DOMException((short)11, "Node iterator is detached");
        } else if(this.currentReturned) {
            this.currentReturned = false;
            if(this.isAccepted(this.currentNode)) {
                return this.currentNode;
            }
        }

        StoredNode node = this.previousMatch(this.currentNode);
        if(node != null) {
            this.currentNode = node;
        }

        return node;
    }

    /**
     * When after the reference, the reference moves to the node before the removed one. When
     * before, it moves to the node after the removed one. If that node does not exist, the
     * iterator switches to after and retries, which then takes the previous node.
     */
    private void adjustForRemoval(StoredNode removedNode) {
        StoredNode node = removedNode;
        if(this.currentReturned) {
            this.currentNode = this.previousOf(node);
        } else {
            node = this.nextOf(node);
            if(node == null) {
                this.currentReturned = true;
                this.adjustForRemoval(removedNode);
            } else {
                this.currentNode = node;
            }
        }

    }

    public void detach() {
        if(!this.detached) {
            this.detached = true;
            unregisterSessionIterator(this.root.getSession(), this);
        }

    }

    private void registerIterator() {
        if(!this.detached) {
            registerSessionIterator(this.root.getSession(), this);
        }

    }

    public void nodeRemoved(StoredNode removedNode) {
        // Walks up from currentNode through its ancestors and stops without change once root is reached.
        for(Node node = this.currentNode; node != null; node = node.getParentNode()) {
            if(node.equals(this.root)) {
                return;
            }

            // Only iterators whose reference node is the removed node or one of its descendants
            // are moved.
            if(node.equals(removedNode)) {
                this.adjustForRemoval(removedNode);
                break;
            }
        }

    }

    private static void registerSessionIterator(AbstractSession session, NodeIteratorImpl iterator) {
        // A session's collection is created on its first registration.
        Collection list = (Collection)sessionIterators.getLocal(session);
        if(list == null) {
            list = new WeakCollection();
            sessionIterators.setLocal(session, list);
        }

        list.add(iterator);
    }

    private static void unregisterSessionIterator(AbstractSession session, NodeIteratorImpl iterator) {
        Collection list = (Collection)sessionIterators.getLocal(session);
        if(list != null) {
            list.remove(iterator);
        }

    }

    /**
     * Tells each iterator registered for the node's session about the removal, skipping null
     * entries.
     */
    public static void notifyNodeRemoval(StoredNode node) {
        Collection<NodeIteratorImpl> list = sessionIterators.getLocal(node.getSession());
        if(list != null && !list.isEmpty()) {
            for(NodeIteratorImpl iterator : list) {
                if(iterator != null) {
                    iterator.nodeRemoved(node);
                }
            }
        }

    }
}
