package xDB_9_0_1;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Term position cursors ordered by their current value, then by position, then by offset. A
 * cursor must be taken out of the queue before it is moved.
 */
public final class TermCursorQueue {

    private static final Comparator<TermPositionCursor> ORDER = new Comparator<TermPositionCursor>() {
        public int compare(final TermPositionCursor a, final TermPositionCursor b) {
            if (a.currentValue != b.currentValue) {
                return a.currentValue < b.currentValue ? -1 : 1;
            }
            if (a.position != b.position) {
                return a.position < b.position ? -1 : 1;
            }
            return a.offset < b.offset ? -1 : (a.offset == b.offset ? 0 : 1);
        }
    };

    private final PriorityQueue<TermPositionCursor> queue = new PriorityQueue<TermPositionCursor>(11, ORDER);

    public void add(final TermPositionCursor cursor) {
        queue.add(cursor);
    }

    public void clear() {
        queue.clear();
    }

    /** The cursors in no particular order. */
    public Iterator<TermPositionCursor> iterator() {
        return queue.iterator();
    }

    /** The least cursor, left in the queue; null when empty. */
    public TermPositionCursor peek() {
        return queue.peek();
    }

    /** Takes out the least cursor; null when empty. */
    public TermPositionCursor poll() {
        return queue.poll();
    }

    /** Takes out the least cursor; the queue must not be empty. */
    public TermPositionCursor remove() {
        return queue.remove();
    }
}
