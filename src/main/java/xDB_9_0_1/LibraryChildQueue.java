/*
 * Presents a Library's children as an unbounded BlockingQueue by mapping each queue operation onto
 * a library call. offer, put and the timed offer append with addChild. add appends only children
 * not already in this library. poll, take and the timed poll call takeChild with -1, 0 or a
 * positive millisecond timeout. peek returns the first child. Membership is decided by the child's
 * parent library, not by scanning, and two views are equal when they wrap equal libraries.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Node;

/**
 * A blocking queue view on the library's children.
 */
public final class LibraryChildQueue extends AbstractQueue<MinetraLibraryChildIf> implements BlockingQueue<MinetraLibraryChildIf> {

    private final Library library;

    public LibraryChildQueue(Library library) {
        this.library = library;
    }

    @Override
    public int size() {
        return library.getNumChildren();
    }

    @Override
    public boolean isEmpty() {
        return !library.hasChildNodes();
    }

    @Override
    public boolean contains(Object o) {
        // Any LibraryNode whose parent library equals this one counts as contained. Other objects,
        // including null, never do.
        if (o instanceof LibraryNode) {
            LibraryNode lc = (LibraryNode) o;
            return library.equals(lc.parentLibrary());
        } else {
            return false;
        }
    }

    @Override
    public IterableIterator<MinetraLibraryChildIf> iterator() {
        IterableIterator<? extends LibraryNode> children = library.childIterator();
        return IterableIterators.upcast(children);
    }

    @Override
    public boolean add(MinetraLibraryChildIf lc) {
        // Unlike offer, add refuses a child that already belongs to this library and returns
        // false.
        if (contains(lc)) {
            return false;
        } else {
            library.addChild(lc);
            return true;
        }
    }

    @Override
    public boolean remove(Object obj) {
        if (contains(obj)) {
            // contains has already checked that obj is a LibraryNode, so the cast cannot fail.
            library.detachChild((Node) (LibraryNode) obj);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LibraryChildQueue other = (LibraryChildQueue) obj;
        return library.equals(other.library);
    }

    @Override
    public int hashCode() {
        return library.hashCode();
    }

    public boolean offer(MinetraLibraryChildIf lc) {
        library.addChild(lc);
        return true;
    }

    public MinetraLibraryChildIf poll() {
        return library.takeChild(-1L);
    }

    public MinetraLibraryChildIf peek() {
        return library.getFirstChild();
    }

    public boolean offer(MinetraLibraryChildIf lc, long timeout,
                         TimeUnit unit) throws InterruptedException {
        // The timeout is ignored because offer never waits and always returns true.
        return offer(lc);
    }

    public MinetraLibraryChildIf poll(long timeout,
                                    TimeUnit unit) throws InterruptedException {
        // A zero or negative timeout, or one that rounds down to 0 ms (for example 500
        // microseconds), falls back to the plain poll.
        if (timeout > 0) {
            long millis = unit.toMillis(timeout);
            if (millis > 0) {
                return library.takeChild(millis);
            } else {
                return poll();
            }
        } else {
            return poll();
        }
    }

    public MinetraLibraryChildIf take() throws InterruptedException {
        return library.takeChild(0L);
    }

    public void put(MinetraLibraryChildIf lc) throws InterruptedException {
        offer(lc);
    }

    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    public int drainTo(Collection<? super MinetraLibraryChildIf> collection) {
        return drainTo(collection, Integer.MAX_VALUE);
    }

    /**
     * Moves children by repeated poll until maxElements are taken or poll returns null. With 5
     * children and a limit of 2, it moves 2 and returns 2. A null target and the queue itself are
     * rejected, as the BlockingQueue contract requires.
     */
    public int drainTo(Collection<? super MinetraLibraryChildIf> collection, int maxElements) {
        if (collection == null) {
            throw new NullPointerException();
        } else if (collection == this) {
            throw new IllegalArgumentException();
        } else {
            int n = 0;
            MinetraLibraryChildIf lc;
            while (n < maxElements && (lc = poll()) != null) {
                collection.add(lc);
                n++;
            }
            return n;
        }
    }
}
