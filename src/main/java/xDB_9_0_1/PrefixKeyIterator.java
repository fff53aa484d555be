/*
 * Narrows a key iterator to keys whose string part starts with a prefix. An index of -1 means the
 * key itself is the string. Otherwise the string is element index of a list key.
 */
package xDB_9_0_1;

import java.util.List;
import java.util.NoSuchElementException;

public final class PrefixKeyIterator extends IterableIteratorBase<Object> implements ResultIterator {
    private final String prefix;
    private final ResultIterator iterator;
    private final int index;
    private Object currentKey;
    private Object nextKey;

    public PrefixKeyIterator(String prefix, ResultIterator iterator, int index) {
        this.prefix = prefix;
        this.iterator = iterator;
        this.index = index;
    }

    /**
     * Examines just the next underlying key. A key without the prefix yields null, which ends
     * iteration even if later keys would match.
     */
    private Object fetchNextMatch() {
        if(this.iterator.hasNext()) {
            Object key = this.iterator.next();
            Object keyObject = this.index == -1?key:((List)key).get(this.index);
            String keyString = (String)keyObject;
            if(keyString.startsWith(this.prefix)) {
                return key;
            }
        }

        return null;
    }

    /**
     * nextKey caches a fetched match, so repeated hasNext calls consume no extra keys.
     */
    public boolean hasNext() {
        if(this.nextKey == null) {
            this.nextKey = this.fetchNextMatch();
        }

        return this.nextKey != null;
    }

    public Object next() {
        if(!this.hasNext()) {
            throw new NoSuchElementException();
        } else {
            this.currentKey = this.nextKey;
            this.nextKey = null;
            return this.currentKey;
        }
    }

    /**
     * The nodes of the current key, from the underlying iterator.
     */
    public IndexNodeIterator getNodes() {
        return this.iterator.getNodes();
    }

    /**
     * Valid only after next() has returned a key; before that it throws IllegalStateException.
     */
    public CursorPosition getCurrentPosition() {
        if(this.currentKey == null) {
            throw new IllegalStateException();
        } else {
            return this.iterator.getCurrentPosition();
        }
    }
}
