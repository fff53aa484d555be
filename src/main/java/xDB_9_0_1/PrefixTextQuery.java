package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

/**
 * Query for all terms that start with a prefix.
 */
public final class PrefixTextQuery extends AbstractQuery {

    private static final long serialVersionUID = 1L;

    private final String prefix;

    public PrefixTextQuery(final String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public TermIterator createWeight(final NamedResolver index) {
        return index.getNamedCollection(prefix);
    }

    /**
     * In an index of rotated terms the words with the prefix are the rotations that start with
     * the terminator and the prefix.
     */
    @Override
    public IndexedValueSource rewrite() {
        final PrefixTextQuery query = new PrefixTextQuery('\u0000' + prefix);
        query.copySettings(this);
        return query;
    }

    /**
     * Sent as the prefix followed by the any-characters wildcard.
     */
    @Override
    public MinetraFullTextQueryIf.Query toExternal() {
        return FullTextQueryBuilder.createTerm(prefix + '\uffff', false);
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.PREFIX;
    }

    @Override
    public void bindContext(final XQueryContext context) {
        context.addToken(prefix + '\uffff');
    }

    @Override
    public int hashCode() {
        return prefix.hashCode() ^ 0x5a5a;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof PrefixTextQuery && prefix.equals(((PrefixTextQuery) obj).prefix);
    }

    @Override
    public String toString() {
        return "(" + PrefixTextQuery.class.getSimpleName() + ":" + prefix + ")";
    }
}
