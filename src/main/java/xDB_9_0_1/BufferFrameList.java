/*
 * Keeps buffer frames in an intrusive doubly linked list that uses each frame's own previous and
 * next links, with the linked flag marking membership. Appends go to the tail, and remove unlinks
 * a frame from any position.
 */
package xDB_9_0_1;

/**
 * Doubly linked list of BufferFrame objects, threaded through the pages' own prev/next links. Every
 * method locks the list object.
 */
public final class BufferFrameList {
    private BufferFrame head;

    private BufferFrame tail;

    /**
     * Only the previous link is set here, so the frame must not already be in a list and its next
     * link must be null, as remove leaves it.
     */
    public synchronized void append(BufferFrame page) {
        page.setLinked(true);
        if (this.tail == null) {
            this.head = page;
        } else {
            page.setPrevious(this.tail);
            this.tail.setNext(page);
        }
        this.tail = page;
    }

    public synchronized BufferFrame getHead() {
        return this.head;
    }

    /**
     * The frame must be in this list. Example: removing B from A,B,C links A and C to each other;
     * removing the only frame clears both head and tail.
     */
    public synchronized void remove(BufferFrame page) {
        BufferFrame prev = page.getPrevious();
        BufferFrame next = page.getNext();
        page.setPrevious(null);
        page.setNext(null);
        if (prev == null) {
            assert this.head == page;
            this.head = next;
        } else {
            prev.setNext(next);
        }
        if (next == null) {
            assert this.tail == page;
            this.tail = prev;
        } else {
            next.setPrevious(prev);
        }
        page.setLinked(false);
    }

    public synchronized boolean isEmpty() {
        return (this.head == null);
    }
}
