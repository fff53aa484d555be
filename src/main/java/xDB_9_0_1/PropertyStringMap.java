/*
 * Presents a String-to-String map whose reads go straight to the subclass's backingMap and whose
 * writes go through the subclass's putValue. remove relies on putValue treating a null value as a
 * deletion and returning the prior value. The entry set and its iterator are views built on the
 * same two methods.
 */
package xDB_9_0_1;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * String map whose storage is supplied by the subclass.
 * 
 */
public abstract class PropertyStringMap extends AbstractMap<String, String> {

    @Override
    public final boolean containsKey(Object key) {
        return backingMap().containsKey(key);
    }

    @Override
    public final String get(Object key) {
        return backingMap().get(key);
    }

    @Override
    public final String put(String key, String value) {
        return putValue(key, value);
    }

    @Override
    public final String remove(Object key) {
        // A key that is not a String fails the cast with ClassCastException.
        return putValue((String) key, null);
    }

    @Override
    public final Set<Entry<String, String>> entrySet() {
        return new EntrySet();
    }

    private final class EntrySet extends AbstractSet<Map.Entry<String, String>> {
        @Override
        public Iterator<Map.Entry<String, String>> iterator() {
            return new EntrySetIterator();
        }

        @Override
        public int size() {
            return backingMap().size();
        }

        @Override
        public boolean add(Entry<String, String> entry) {
            String newValue = entry.getValue();

            String oldValue = put(entry.getKey(), newValue);
            // Reports whether the value changed: an old null with a new "b" gives true, while an
            // old "a" with a new "a" gives false.
            return (oldValue == null ? newValue != null : !oldValue.equals(newValue));
        }
    }

    private final class EntrySetIterator implements Iterator<Entry<String, String>> {
        private final Iterator<Entry<String, String>> entryIterator;
        private String lastKey;

        public EntrySetIterator() {
            Map<String, String> map = backingMap();

            entryIterator = map.entrySet().iterator();
        }

        public boolean hasNext() {
            return entryIterator.hasNext();
        }

        public Entry<String, String> next() {
            Map.Entry<String, String> entry = entryIterator.next();
            lastKey = entry.getKey();
            return entry;
        }

        public void remove() {
            if (lastKey == null) {
                throw new IllegalStateException();
            }
            // Goes through the map's remove rather than the backing iterator, so the subclass's
            // putValue sees the deletion; a null result means the key was already gone and is
            // reported as a ConcurrentModificationException.
            String lastfile = PropertyStringMap.this.remove(lastKey);
            lastKey = null;
            if (lastfile == null) {
                throw new ConcurrentModificationException();
            }
        }
    }

    // abstract methods for direct map access

    public abstract Map<String, String> backingMap();

    public abstract String putValue(final String key, final String value);
}
