/*
 * Index key iterator that never yields a key: hasNext is always false, next always throws
 * NoSuchElementException, and getNodes always throws IllegalStateException.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.NoSuchElementException;

public final class EmptyIndexKeyIterator extends IterableIteratorBase<Object> implements MinetraIndexKeyIteratorIf {
    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new NoSuchElementException();
    }

    public MinetraNodeIteratorIf getNodes() {
        throw new IllegalStateException();
    }
}
