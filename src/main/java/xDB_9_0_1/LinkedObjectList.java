/*
 * Provides list operations over a singly linked chain of TreeElement nodes, whose first element a
 * subclass stores and returns through head and setHead. Every operation walks the chain from
 * head(), so size, getAt and the iterator's index methods take time linear in the list length.
 * Removal unlinks the element and deallocates it, while the subclass's delete decides what happens
 * to the value; the iterator's remove goes through that delete.
 */
package xDB_9_0_1;

import com.minetra.util.interfaces.IterableIterator;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * Singly linked list of persistent nodes; the head element is stored by the subclass.
 * 
 */

public abstract class LinkedObjectList<T extends PersistentNode> implements Iterable<T> {
    public abstract TreeElement<T> head();

    public abstract void setHead(TreeElement<T> node);

    public abstract void delete(T o);

    /**
     * Adds the node as the first element in the list.
     */
    public void addFirst(TreeElement<T> node) {
        // The current head is read before setHead so that the new node can point at it; elements
        // therefore appear in reverse order of insertion.
        TreeElement<T> head = head();
        node.setNext(head);
        setHead(node);
    }

    /**
     * Removes the element.
     * 
     * @return true if the element was found.
     */
    public boolean removeElement(T obj) {
        // Only the first element whose value equals obj is unlinked; a removed head is replaced
        // through setHead, and any other element through its predecessor's setNext.
        TreeElement<T> prev = null;
        TreeElement<T> head = head();
        while (head != null) {
            TreeElement<T> next = head.getNext();
            PersistentNode o = head.getValue();
            if (o.equals(obj)) {
                if (prev == null) {
                    setHead(next);
                } else {
                    prev.setNext(next);
                }
                head.deallocate();
                return true;
            }
            prev = head;
            head = next;
        }
        return false;
    }

    /**
     * Get specific element.
     */
    public T getAt(int index) {
        TreeElement<T> head = head();
        for (int i = 0; head != null && i < index; head = head.getNext(), i++)
            ;
        if (head == null) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return head.getValue();
    }

    /**
     * @return the number of elements in this list.
     */
    public int size() {
        int n = 0;
        TreeElement<T> head = head();
        while (head != null) {
            head = head.getNext();
            n++;
        }
        return n;
    }

    /**
     * @return true if list is empty.
     */
    public boolean isEmpty() {
        return head() == null;
    }

    public IterableIterator<T> iterator() {
        return listIterator();
    }

    public LinkedObjectList<T>.ListItr listIterator() {
        return new ListItr();
    }

    private class ListItr extends IterableIteratorBase<T> implements ListIterator<T> {
        private TreeElement<T> nextNode;
        private TreeElement<T> lastReturned;

        public ListItr() {
            nextNode = firstNode();
        }

        private TreeElement<T> firstNode() {
            return head();
        }

        public void add(T o) {
            throw new UnsupportedOperationException();
        }

        public boolean hasNext() {
            return nextNode != null;
        }

        public boolean hasPrevious() {
            TreeElement<T> head = firstNode();
            return head != null && !head.equals(nextNode);
        }

        public T next() {
            if (nextNode == null) {
                throw new NoSuchElementException();
            }
            lastReturned = nextNode;
            nextNode = nextNode.getNext();
            return lastReturned.getValue();
        }

        public int nextIndex() {
            int n = 0;
            TreeElement<T> head = firstNode();
            // Counts the elements before nextNode; when the cursor is past the end, nextNode is
            // null, so the count equals size().
            while (head != null && !head.equals(nextNode)) {
                n++;
                head = head.getNext();
            }

            return n;
        }

        public T previous() {
            TreeElement<T> prev = null;
            TreeElement<T> head = firstNode();
            // Walks from the head to the element just before nextNode, then makes it both the
            // cursor and lastReturned. Example: with A, B, C and two next() calls, nextNode is C,
            // so previous returns B and a following next() returns B again.
            while (head != null && !head.equals(nextNode)) {
                prev = head;
                head = head.getNext();
            }
            if (prev == null) {
                throw new NoSuchElementException();
            }
            return (nextNode = lastReturned = prev).getValue();
        }

        public int previousIndex() {
            return nextIndex() - 1;
        }

        @Override
        public void remove() {
            if (lastReturned == null) {
                throw new IllegalStateException();
            }
            // After previous(), lastReturned is the cursor itself, so the cursor moves past it
            // before deletion and never points at a removed element.
            if (lastReturned.equals(nextNode)) {
                nextNode = lastReturned.getNext();
            }
            LinkedObjectList.this.delete(lastReturned.getValue());
            // Cleared so that a second remove without another next or previous throws
            // IllegalStateException.
            lastReturned = null;
        }

        public void set(T o) {
            throw new UnsupportedOperationException();
        }
    }
}
