package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A query for a single word, which may stand for several index terms (a prefix or a wildcard).
 * The values of all its terms are merged into one cursor.
 */
public abstract class AbstractQuery extends IndexedValueSource implements Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * The index terms this query stands for.
     */
    public abstract TermIterator createWeight(NamedResolver index);

    @Override
    public IndexValueSource lookupIndex(NamedResolver index) {
        TermIterator terms = createWeight(index);
        List<SizedText> cursors = new ArrayList<SizedText>();
        long indexedValues = 0;
        while (terms.hasNext()) {
            terms.next();
            PlanNode definition = terms.getDefinition();
            if (definition != null) {
                cursors.add(definition);
                indexedValues = Math.max(indexedValues, definition.getIndexedValueCount());
            }
        }
        if (cursors.isEmpty()) {
            return null;
        }
        IndexValueSource result;
        if (cursors.size() == 1) {
            result = (PlanNode) cursors.get(0);
        } else {
            result = new TermFrequencyScorer(MergingIterator.of(cursors), indexedValues);
        }
        result.setSimilarity(getSimilarity());
        return result;
    }

    @Override
    public void collectTerms(NamedResolver index, Set<String> terms) {
        TermIterator matching = createWeight(index);
        while (matching.hasNext()) {
            terms.add(String.valueOf(matching.next()));
        }
    }

    @Override
    public int getKeyCount() {
        return 1;
    }

    /**
     * The word is immutable, so a shallow copy keeps it and takes its own settings.
     */
    @Override
    public IndexedValueSource duplicate() {
        try {
            return (IndexedValueSource) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
