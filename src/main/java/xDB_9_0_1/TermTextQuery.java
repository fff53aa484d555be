/*
 * Full-text query for one exact term, used several ways. lookupIndex fetches the term's value
 * cursor from the resolver and gives it this query's similarity. createWeight wraps that cursor in
 * a term iterator of at most one term. rewrite maps the term into an index of rotated terms, and
 * toExternal turns it into the plugin form as a non-fuzzy term. Equality and hash code rest on the
 * term string alone, so settings such as similarity do not tell two queries apart.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.NoSuchElementException;

/**
 * Query for one exact term.
 */
public final class TermTextQuery extends AbstractQuery {

    private static final long serialVersionUID = 1L;

    private final String term;

    public TermTextQuery(final String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    @Override
    public IndexValueSource lookupIndex(final NamedResolver index) {
        final PlanNode definition = index.getNamedDefinition(term);
        if (definition != null) {
            // Similarity is set only when the index holds the term; otherwise null is returned as
            // is.
            definition.setSimilarity(getSimilarity());
        }
        return definition;
    }

    /**
     * The term itself, if the index holds it.
     */
    @Override
    public TermIterator createWeight(final NamedResolver index) {
        final PlanNode definition = index.getNamedDefinition(term);
        return new TermIterator() {
            // An absent term gives an empty iterator whose getDefinition is null; a present one
            // yields the term exactly once.
            private boolean unread = definition != null;

            public boolean hasNext() {
                return unread;
            }

            public Object next() {
                if (!unread) {
                    throw new NoSuchElementException();
                }
                unread = false;
                return term;
            }

            public PlanNode getDefinition() {
                return definition;
            }
        };
    }

    /**
     * In an index of rotated terms the term itself is the rotation that starts with the
     * terminator.
     */
    @Override
    public IndexedValueSource rewrite() {
        final TermTextQuery query = new TermTextQuery(FullTextIndex.rotations(term).get(0));
        query.copySettings(this);
        return query;
    }

    @Override
    public MinetraFullTextQueryIf.Query toExternal() {
        return FullTextQueryBuilder.createTerm(term, false);
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.TERM;
    }

    @Override
    public void bindContext(final XQueryContext context) {
        context.addToken(term);
    }

    @Override
    public int hashCode() {
        return term.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof TermTextQuery && term.equals(((TermTextQuery) obj).term);
    }

    @Override
    public String toString() {
        return "(" + TermTextQuery.class.getSimpleName() + ":" + term + ")";
    }
}
