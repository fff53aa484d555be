/*
 * Iterator that yields no nodes: hasNext is always false, next always throws
 * NoSuchElementException, and size is 0.
 */
package xDB_9_0_1;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.NoSuchElementException;

public final class EmptySizedNodeIterator extends IterableIteratorBase<MinetraNodeIf> implements SizedIterator {
    public boolean hasNext() {
        return false;
    }

    public StoredNode next() {
        throw new NoSuchElementException();
    }

    public int size() {
        return 0;
    }
}
