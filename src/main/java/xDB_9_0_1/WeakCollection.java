/*
 * A collection that holds its elements through weak references, so the garbage collector can still
 * reclaim them. Nodes form a circular doubly linked list around a sentinel head. Each node is a
 * WeakReference registered with queue, and expungeStale unlinks nodes that the collector has
 * enqueued; size, add, remove and iterator all call it first. isEmpty does not call it.
 */
package xDB_9_0_1;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class WeakCollection<T> extends AbstractCollection<T>
{
    /**
     * Sentinel with a null referent; its next and previous links point to itself when the list is
     * empty.
     */
    private ListElt<T> head = new ListElt<T>();
    /**
     * Receives nodes whose referents have been collected.
     */
    private ReferenceQueue<T> queue = new ReferenceQueue<T>();
    
    private void expungeStale() {
        Reference<? extends T> reference;
        while ((reference = this.queue.poll()) != null) {
            // Only ListElt nodes are registered with this queue, so the cast holds.
            final ListElt<T> elt = (ListElt<T>) reference;
            elt.next.previous = elt.previous;
            elt.previous.next = elt.next;
        }
    }
    
    @Override
    public boolean isEmpty() {
        // Stale nodes are not removed first, so this can return false while every referent is
        // already gone.
        return this.head.next == this.head;
    }
    
    @Override
    public int size() {
        this.expungeStale();
        int n = 0;
        for (ListElt<T> e = this.head.next; e != this.head; e = e.next) {
            ++n;
        }
        return n;
    }
    
    @Override
    public boolean add(final T o) {
        this.expungeStale();
        final ListElt<T> n = new ListElt<T>(o, this.queue);
        // Linking in before the head appends the node at the tail.
        n.next = this.head;
        n.previous = this.head.previous;
        this.head.previous.next = n;
        this.head.previous = n;
        return true;
    }
    
    @Override
    public boolean remove(final Object o) {
        this.expungeStale();
        assert o != null;
        for (ListElt<T> e = this.head.next; e != this.head; e = e.next) {
            // Matches by identity, not by equals.
            if (e.get() == o) {
                // A cleared reference is never enqueued by the collector, so this node, once
                // unlinked, will not be unlinked a second time.
                e.clear();
                e.next.previous = e.previous;
                e.previous.next = e.next;
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void clear() {
        // Clearing every node first means none of them can be enqueued later. The expunge then
        // drains nodes already queued, and only after that is the sentinel reset to an empty ring.
        for (ListElt<T> e = this.head.next; e != this.head; e = e.next) {
            e.clear();
        }
        this.expungeStale();
        final ListElt<T> listElt = this.head;
        listElt.previous = listElt;
        this.head.next = this.head;
    }
    
    @Override
    public Iterator<T> iterator() {
        this.expungeStale();
        return new ListItr();
    }
    
    private static class ListElt<U> extends WeakReference<U>
    {
        public ListElt<U> next;
        public ListElt<U> previous;
        
        public ListElt() {
            super(null);
            final ListElt<U> listElt = this;
            this.previous = listElt;
            this.next = listElt;
        }
        
        public ListElt(final U o, final ReferenceQueue<U> queue) {
            super(o, queue);
        }
    }
    
    private class ListItr extends IterableIteratorBase<T>
    {
        private ListElt<T> nextElt;
        
        public ListItr() {
            this.nextElt = WeakCollection.this.head.next;
        }
        
        public boolean hasNext() {
            return this.nextElt != WeakCollection.this.head;
        }
        
        public T next() {
            if (!this.hasNext()) {
                throw new NoSuchElementException();
            }
            // Returns null if the referent was collected after this iterator started.
            final T o = this.nextElt.get();
            this.nextElt = this.nextElt.next;
            return o;
        }
    }
}
