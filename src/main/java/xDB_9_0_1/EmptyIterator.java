/*
 * An IndexResult with no entries: hasNext is always false, and nextId and getScore throw, so
 * callers must check hasNext first.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.NoSuchElementException;

public final class EmptyIterator implements IndexResult
{
    public boolean hasNext() {
        return false;
    }
    
    public long nextId() {
        throw new NoSuchElementException();
    }
    
    public double getScore() {
        throw new MinetraException(2, "iterator is empty, getScore should never be called!");
    }
}
