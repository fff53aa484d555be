package xDB_9_0_1;

import java.util.Iterator;

/**
 * Casts the elements of an iterator to a certain class.
 *
 * @param <T> the target type
 */
public final class CastIterator<T> extends IterableIteratorBase<T> {

    private final Iterator<?> source;
    private final Class<T> targetClass;

    /**
     * A null element passes through Class.cast. Any other element that is not a T throws
     * ClassCastException in next(), when it is read.
     */
    private CastIterator(Iterator<?> iterator, Class<T> clazz) {
        source = iterator;
        targetClass = clazz;
    }

    public static <T> CastIterator<T> of(Iterator<?> iterator, Class<T> clazz) {
        return new CastIterator<>(iterator, clazz);
    }

    public boolean hasNext() {
        return source.hasNext();
    }

    public T next() {
        return targetClass.cast(source.next());
    }

    @Override
    public void remove() {
        source.remove();
    }
}
