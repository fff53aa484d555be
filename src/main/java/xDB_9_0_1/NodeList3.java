package xDB_9_0_1;

/**
 * Doubly linked list of Page2 objects, threaded through the pages' own prev/next links. Every
 * method locks the list object.
 */
public final class NodeList3 {
    private Page2 head;

    private Page2 tail;

    /**
     * The page must not already be in a list. Its next link is not cleared here, so it has to be
     * null on entry.
     */
    public synchronized void append(Page2 page) {
        page.setLinked(true);
        if (this.tail == null) {
            this.head = page;
        } else {
            page.setPrevious(this.tail);
            this.tail.setNext(page);
        }
        this.tail = page;
    }

    public synchronized Page2 getHead() {
        return this.head;
    }

    /**
     * The page must belong to this list, otherwise head and tail are corrupted. The asserts check
     * this only when assertions are enabled.
     */
    public synchronized void remove(Page2 page) {
        Page2 prev = page.getPrevious();
        Page2 next = page.getNext();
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
