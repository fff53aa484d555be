/*
 * Builds a phrase query from word clauses, each stored with the token position it had in the query
 * text. Similarity and score calculation set on the phrase are passed on to every clause.
 * lookupIndex resolves each clause against the index in turn and, only if all of them are found
 * with positions, hands them to an ExactPhraseScorer along with their distances from the first
 * word. rewrite and duplicate rebuild the phrase clause by clause, keeping each position paired
 * with its clause.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Query for a phrase: words that must occur at given distances from each other, as the analyzer
 * placed them in the query text.
 */
public final class PhraseTextQuery extends IndexedValueSource {

    private static final long serialVersionUID = 1L;

    /**
     * Parallel to positions: the entry at index i of each list belongs to the same word, and
     * addClause is the only place that appends to them.
     */
    private final List<IndexedValueSource> clauses = new ArrayList<IndexedValueSource>();
    private final List<Integer> positions = new ArrayList<Integer>();

    public PhraseTextQuery() {
    }

    /**
     * Adds a word of the phrase at its token position in the query text.
     */
    public void addClause(final IndexedValueSource clause, final int position) {
        clauses.add(clause);
        positions.add(Integer.valueOf(position));
        // The clause takes the phrase's current settings, so a clause added after setSimilarity or
        // setCalculateScores still agrees with the phrase.
        clause.copySettings(this);
    }

    @Override
    public void setSimilarity(final org.apache.lucene.search.Similarity similarity) {
        super.setSimilarity(similarity);
        for (IndexedValueSource clause : clauses) {
            clause.setSimilarity(similarity);
        }
    }

    @Override
    public void setCalculateScores(final boolean calculate) {
        super.setCalculateScores(calculate);
        for (IndexedValueSource clause : clauses) {
            clause.setCalculateScores(calculate);
        }
    }

    /**
     * Returns null when a word is not in the index, or when the index keeps no positions.
     */
    @Override
    public IndexValueSource lookupIndex(final NamedResolver index) {
        // An empty phrase matches nothing, and positions.get(0) below would otherwise fail.
        if (clauses.isEmpty()) {
            return null;
        }
        final int n = clauses.size();
        final IndexValueSource[] sources = new IndexValueSource[n];
        final int[] offsets = new int[n];
        final int[] queryPositions = new int[n];
        // Offsets are measured from the first clause. For example, positions 3, 4 and 6 give
        // offsets 0, 1 and 3.
        final int first = positions.get(0).intValue();
        for (int i = 0; i < n; i++) {
            sources[i] = clauses.get(i).lookupIndex(index);
            // One missing word, or an index without positions, makes the whole phrase
            // unanswerable, so no partial scorer is built.
            if (sources[i] == null || !sources[i].hasPositions()) {
                return null;
            }
            offsets[i] = positions.get(i).intValue() - first;
            // Clauses are numbered from 1 in the order they were added: 1, 2, 3 for three words.
            queryPositions[i] = i + 1;
        }
        return new ExactPhraseScorer(sources, offsets, queryPositions, isCalculateScores(), getSimilarity());
    }

    @Override
    public MinetraFullTextQueryIf.Query toExternal() {
        return FullTextQueryBuilder.createPhrase(0, clauses);
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.PHRASE;
    }

    @Override
    public boolean isCompound() {
        // A single-word phrase is not compound.
        return clauses.size() > 1;
    }

    @Override
    public void bindContext(final XQueryContext context) {
        for (IndexedValueSource clause : clauses) {
            clause.bindContext(context);
        }
    }

    @Override
    public void collectTerms(final NamedResolver index, final Set<String> terms) {
        for (IndexedValueSource clause : clauses) {
            clause.collectTerms(index, terms);
        }
    }

    @Override
    public Query rewrite() {
        final PhraseTextQuery copy = new PhraseTextQuery();
        for (int i = 0; i < clauses.size(); i++) {
            // Each rewritten clause is cast back, so a clause whose rewrite returns anything but
            // an IndexedValueSource throws ClassCastException here.
            copy.addClause((IndexedValueSource) clauses.get(i).rewrite(), positions.get(i).intValue());
        }
        // Settings are copied after the clauses are added, so the copy ends with this query's
        // settings.
        copy.copySettings(this);
        return copy;
    }

    @Override
    public IndexedValueSource duplicate() {
        final PhraseTextQuery copy = new PhraseTextQuery();
        for (int i = 0; i < clauses.size(); i++) {
            copy.addClause(clauses.get(i).duplicate(), positions.get(i).intValue());
        }
        copy.copySettings(this);
        return copy;
    }

    @Override
    public int getKeyCount() {
        // The phrase's key count is the sum of its clauses' counts.
        int count = 0;
        for (IndexedValueSource clause : clauses) {
            count += clause.getKeyCount();
        }
        return count;
    }

    @Override
    public String toString() {
        return "(" + PhraseTextQuery.class.getSimpleName() + ":" + clauses + ")";
    }
}
