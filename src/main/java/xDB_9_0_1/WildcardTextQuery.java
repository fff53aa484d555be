package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.List;

public final class WildcardTextQuery extends AbstractQuery {

    private final String term;

    public WildcardTextQuery(final String term) {
        this.term = term;
    }

    @Override
    public IndexedValueSource rewrite() {
        final List<String> rotatedTermList = FullTextIndex.rotations(term);
        String bestTerm = rotatedTermList.get(0);
        int bestEval = scoreTerm(bestTerm);
        for (int i = 1; i < rotatedTermList.size(); ++i) {
            final String term = rotatedTermList.get(i);
            final int eval = scoreTerm(term);
            if (eval > bestEval) {
                bestTerm = term;
                bestEval = eval;
            }
        }
        final boolean noCharWildcard = bestTerm.indexOf('\ufffe') == -1;
        final boolean noRangeWildcard = bestTerm.indexOf('\u0002') == -1;
        final boolean noNoneEmptyStringWildcard = bestTerm.indexOf('\u0001') == -1;
        final boolean noOptionalCharWildcard = bestTerm.indexOf('\u0004') == -1;
        // without other wildcards a term or prefix query is enough
        if (noCharWildcard && noRangeWildcard && noNoneEmptyStringWildcard && noOptionalCharWildcard) {
            final int star = bestTerm.indexOf('\uffff');
            if (star == -1) {
                return new TermTextQuery(bestTerm);
            }
            final int last = bestTerm.length() - 1;
            if (star == last) {
                return new PrefixTextQuery(bestTerm.substring(0, last));
            }
        }
        return new WildcardTextQuery(bestTerm);
    }

    // scores the chars before the first wildcard
    private int scoreTerm(final String term) {
        int eval = 0;
        for (int i = 0; i < term.length(); ++i) {
            final int c = term.charAt(i);
            if (c == 0) {
                ++eval;
            } else {
                if (c == 0xFFFE || c == 0xFFFF) {
                    break;
                }
                eval += 2;
            }
        }
        return eval;
    }

    @Override
    public TermIterator createWeight(final NamedResolver index) {
        return new WildcardTerm(index, term);
    }

    @Override
    public int hashCode() {
        return term.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final WildcardTextQuery other = (WildcardTextQuery) obj;
        return term.equals(other.term);
    }

    @Override
    public MinetraFullTextQueryIf.Query toExternal() {
        return FullTextQueryBuilder.createTerm(term, false);
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.WILDCARD;
    }

    @Override
    public void bindContext(final XQueryContext context) {
        context.addToken(term);
    }

    @Override
    public String toString() {
        return "(" + WildcardTextQuery.class.getSimpleName() + ":" + term + ")";
    }

}
