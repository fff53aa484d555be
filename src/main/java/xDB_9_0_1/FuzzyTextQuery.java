package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * Query for the terms that are similar to a term: those within a given number of edits of it, or,
 * without such a number, those whose edit distance to it, relative to the shorter of the two,
 * leaves a similarity of at least the minimum (0.5 by default).
 */
final class FuzzyTextQuery extends AbstractQuery {

    private static final long serialVersionUID = 1L;

    static final float DEFAULT_MIN_SIMILARITY = 0.5f;

    private final String term;
    /** The start of the index terms to compare; the rest of each term is compared. */
    private final String keyPrefix;
    private final float minSimilarity;
    /** The most edits a similar term may need, or -1 to decide by similarity. */
    private final int maxEdits;

    FuzzyTextQuery(final String term, final float minSimilarity, final int maxEdits) {
        this(term, "", minSimilarity, maxEdits);
    }

    private FuzzyTextQuery(final String term, final String keyPrefix, final float minSimilarity, final int maxEdits) {
        this.term = term;
        this.keyPrefix = keyPrefix;
        this.minSimilarity = minSimilarity;
        this.maxEdits = maxEdits;
    }

    @Override
    public TermIterator createWeight(final NamedResolver index) {
        final TermMatcher matcher = new TermMatcher() {
            @Override
            public boolean matches(final String key) {
                final String candidate = key.substring(Math.min(keyPrefix.length(), key.length()));
                if (maxEdits >= 0) {
                    return editDistance(term, candidate) <= maxEdits;
                }
                return similarity(term, candidate) >= minSimilarity;
            }
        };
        matcher.setCollection(index.getNamedCollection(keyPrefix));
        return matcher;
    }

    /**
     * In an index of rotated terms only the rotations that start with the terminator are whole
     * words.
     */
    @Override
    public IndexedValueSource rewrite() {
        final FuzzyTextQuery query = new FuzzyTextQuery(term, "\u0000", minSimilarity, maxEdits);
        query.copySettings(this);
        return query;
    }

    static float similarity(final String a, final String b) {
        final int shorter = Math.min(a.length(), b.length());
        if (shorter == 0) {
            return a.length() == b.length() ? 1.0f : 0.0f;
        }
        return 1.0f - (float) editDistance(a, b) / shorter;
    }

    private static int editDistance(final String a, final String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                final int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            final int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    @Override
    public MinetraFullTextQueryIf.Query toExternal() {
        return FullTextQueryBuilder.createTerm(term, true);
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.FUZZY;
    }

    @Override
    public void bindContext(final XQueryContext context) {
        context.addToken(term);
    }

    @Override
    public String toString() {
        return "(" + FuzzyTextQuery.class.getSimpleName() + ":" + term + "~" + (maxEdits >= 0 ? String.valueOf(maxEdits) : String.valueOf(minSimilarity)) + ")";
    }
}
