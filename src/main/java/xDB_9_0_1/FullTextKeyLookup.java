/*
 * Looks up full-text index entries for a composite key in which the part at ftiIndexPosition holds
 * a word. getNamedCollection lists the distinct words stored under the key parts before that
 * position. getNamedDefinition gathers the cursors of all entries for one word and merges them
 * into a TermFrequencyScorer. Key parts after the word position act as a filter through
 * matchesMasterKey, where a null part matches anything. searchKey and termKey are shared buffers
 * whose word slot each call overwrites.
 */
package xDB_9_0_1;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public final class FullTextKeyLookup implements NamedResolver {
    private final ValueSource index;
    private final List<?> masterKey;
    private final int ftiIndexPosition;
    private final List<Object> searchKey;
    private final List<Object> termKey;
    // 2: all key parts after the full-text part are given, 1: some are, 0: none are
    private final int matchMode;

    public FullTextKeyLookup(ValueSource db_index, List<?> key, int ftiIndexPosition) {
        this.index = db_index;
        this.masterKey = key;
        this.ftiIndexPosition = ftiIndexPosition;
        // searchKey holds the key parts before the word position plus one slot for the word. For
        // example, key [a, b, null, c] with position 2 gives [a, b, null].
        this.searchKey = new ArrayList(ftiIndexPosition + 1);

        int lastNullIndex;
        for(lastNullIndex = 0; lastNullIndex < ftiIndexPosition; ++lastNullIndex) {
            this.searchKey.add(key.get(lastNullIndex));
        }

        this.searchKey.add((Object)null);
        // termKey copies the whole key, including the trailing filter parts; only its word slot is
        // replaced per lookup.
        this.termKey = new ArrayList(key);
        List keysAfterFullTextIndex = key.subList(ftiIndexPosition + 1, key.size());
        // Iterables.all over an empty tail is true, so a key whose word is its last part always
        // gets matchMode 2.
        if(Iterables.all(keysAfterFullTextIndex, Predicates.notNull())) {
            this.matchMode = 2;
        } else if(Iterables.any(keysAfterFullTextIndex, Predicates.notNull())) {
            this.matchMode = 1;
        } else {
            this.matchMode = 0;
        }

    }

    public TermIterator getNamedCollection(String name) {
        this.searchKey.set(this.ftiIndexPosition, name);
        // The scan is given searchKey as both its start and its end key. The wrapper drops
        // repeated words and keys whose trailing parts do not match.
        ContextHolder iterator = this.index.createScan(this.searchKey, this.searchKey, true, true, false, false, false);
        return new FullTextKeyLookup.FilteredKeyIterator(iterator);
    }

    public PlanNode getNamedDefinition(String name) {
        this.termKey.set(this.ftiIndexPosition, name);
        List iterators = Lists.newArrayList();
        List keys = Lists.newArrayList();
        SizedText iterator;
        List key;
        // With every trailing part given, termKey is a complete key, so one direct getEntry
        // replaces a scan. A missing entry adds nothing to the merge.
        if(this.matchMode == 2) {
            iterator = this.index.getEntry(this.termKey, 0);
            if(iterator != null) {
                iterators.add(iterator);
                keys.add(this.termKey);
            }
        } else {
            // Otherwise the scan is bounded by termKey and each hit is filtered by
            // matchesMasterKey before its cursor is kept.
            ContextHolder i = this.index.createScan(this.termKey, this.termKey, true, true, false, false, false);

            while(i.hasNext()) {
                key = (List)i.next();
                if(this.matchesMasterKey(key)) {
                    iterator = i.getCursor();
                    if(iterator != null) {
                        iterators.add(iterator);
                        keys.add(key);
                    }
                }
            }
        }

        return this.mergeIterators(iterators);
    }

    /**
     * Compares only the parts after the word position, and a null part in masterKey matches any
     * value. For example, master [a, b, null, c, null] accepts [a, b, w, c, x] but rejects [a, b,
     * w, d, x]. In mode 0 nothing is compared.
     */
    private boolean matchesMasterKey(List<?> key) {
        if(this.matchMode == 0) {
            return true;
        } else {
            int keys = this.masterKey.size();

            for(int i = this.ftiIndexPosition + 1; i < keys; ++i) {
                Object parameter = this.masterKey.get(i);
                if(parameter != null && !parameter.equals(key.get(i))) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Merges the collected cursors into one and scores it with the index's total count.
     */
    private PlanNode mergeIterators(List<SizedText> iterators) {
        SizedText i = MergingIterator.of(iterators);
        return new TermFrequencyScorer(i, this.index.getCount());
    }

    /**
     * Yields each word of the scan once. pending and pendingKey hold a key that hasNext read
     * ahead, so it is not lost before next. Only consecutive repeats are dropped, because each
     * word is compared with the last one returned.
     */
    private final class FilteredKeyIterator implements TermIterator {
        private final ContextHolder keyIterator;
        private boolean pending;
        private List<?> pendingKey;
        private Object lastKey;

        private FilteredKeyIterator(ContextHolder iterator) {
            this.keyIterator = iterator;
        }

        public boolean hasNext() {
            if(this.pending) {
                return true;
            } else {
                while(this.keyIterator.hasNext()) {
                    List key = (List)this.keyIterator.next();
                    if(FullTextKeyLookup.this.matchesMasterKey(key)) {
                        Object word = key.get(FullTextKeyLookup.this.ftiIndexPosition);
                        // A key with the same word as the previous result belongs to that word and
                        // is skipped here.
                        if(!word.equals(this.lastKey)) {
                            this.pending = true;
                            this.pendingKey = key;
                            return true;
                        }
                    }
                }

                return false;
            }
        }

        public Object next() {
            if(!this.hasNext()) {
                throw new NoSuchElementException();
            } else {
                this.pending = false;
                this.lastKey = this.pendingKey.get(FullTextKeyLookup.this.ftiIndexPosition);
                return this.lastKey;
            }
        }

        /**
         * Must follow next() with no hasNext() call in between, or it throws. It takes the cursor
         * of the key just returned, then the cursors of the following matching keys with the same
         * word. It stops at the first new word and keeps that key pending for the next call to
         * next().
         */
        public PlanNode getDefinition() {
            if(this.pending) {
                throw new IllegalStateException();
            } else {
                List iterators = Lists.newArrayList();
                iterators.add(this.keyIterator.getCursor());

                while(this.keyIterator.hasNext()) {
                    List key = (List)this.keyIterator.next();
                    if(FullTextKeyLookup.this.matchesMasterKey(key)) {
                        Object word = key.get(FullTextKeyLookup.this.ftiIndexPosition);
                        if(!word.equals(this.lastKey)) {
                            this.pending = true;
                            this.pendingKey = key;
                            break;
                        }

                        iterators.add(this.keyIterator.getCursor());
                    }
                }

                return FullTextKeyLookup.this.mergeIterators(iterators);
            }
        }
    }
}
