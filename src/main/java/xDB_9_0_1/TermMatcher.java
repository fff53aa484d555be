package xDB_9_0_1;

import java.util.NoSuchElementException;

/**
 * The terms of a collection that a subclass accepts through {@link #matches(String)}.
 */
public abstract class TermMatcher implements TermIterator {

    private TermIterator collection;

    /** The next accepted term, read ahead by hasNext. */
    private String pending;

    public void setCollection(TermIterator collection) {
        this.collection = collection;
        this.pending = null;
    }

    public abstract boolean matches(String term);

    public boolean hasNext() {
        if (pending != null) {
            return true;
        }
        if (collection == null) {
            return false;
        }
        while (collection.hasNext()) {
            String term = String.valueOf(collection.next());
            if (matches(term)) {
                pending = term;
                return true;
            }
        }
        return false;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String term = pending;
        pending = null;
        return term;
    }

    /**
     * The underlying collection still stands on the term last returned, because hasNext reads
     * ahead only after next has handed out the pending term.
     */
    public PlanNode getDefinition() {
        return collection.getDefinition();
    }
}
