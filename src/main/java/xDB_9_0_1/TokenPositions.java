package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public final class TokenPositions {

    private TokenPositions() {
    }

    // translate the wildcards of a query string
    public static String translateWildcards(String input) {
        // transform wildcards
        // + and [num, num] chars are not treated as wildcards
        // \* or \? is made into normal chars * or ?
        // * becomes wildcard STAR char 0xFFFF
        // ? becomes wildcard QUESTION char 0xFFFE
        final int length = input.length();
        if (length == 0) {
            return "";
        }
        final StringBuilder out = new StringBuilder(length);
        int i = 0;
        do {
            final char c = input.charAt(i);
            switch (c) {
                case '*':
                    out.append('\uffff');
                    break;
                case '?':
                    out.append('\ufffe');
                    break;
                case '\\':
                    if (++i < length) {
                        out.append(input.charAt(i));
                    }
                    break;
                default:
                    out.append(c);
            }
        } while (++i < length);

        return out.toString();
    }

    public static String translateRegex(String input) {
        // transform regex wildcards into known wildcards
        // . becomes 0xFFFE
        // .* becomes 0xFFFF, .+ becomes 0x0001, .? becomes 0x0004
        // \x becomes the normal char x
        // .{x,y} becomes 0x0002 x 0x0003 y 0x0003

        final int length = input.length();
        if (length == 0) {
            return "";
        }
        final StringBuilder out = new StringBuilder(length);
        int i = 0;
        do {
            final char c = input.charAt(i);
            if (c == '\\') {
                // escaped chars are taken as they are, so \* or \? become * or ?
                if (++i < length) {
                    out.append(input.charAt(i));
                }
            } else {
                if (c == '.') {
                    // wildcard
                    if (i + 1 < length) {
                        final char c2 = input.charAt(i + 1);
                        switch (c2) {
                            case '*':
                                out.append('\uffff');
                                ++i; // skip *
                                break;
                            case '+': // 1 or more chars
                                out.append('\u0001');
                                ++i;
                                break;
                            case '?':
                                out.append('\u0004');
                                ++i;
                                break;
                            case '{': // {x,y}
                            {
                                final int consumedNum = parseRepeat(out, input, i + 1);
                                if (consumedNum == -1) {
                                    out.append('\ufffe');
                                } else {
                                    i += consumedNum;
                                }
                            }
                            break;
                            default:
                                // normal ? wildcard
                                out.append('\ufffe');
                        }
                    } else {
                        out.append('\ufffe');
                    }
                } else {
                    out.append(c);
                }
            }
        } while (++i < length);

        return out.toString();
    }

    private static int parseRepeat(final StringBuilder out, final String input, final int pos) {
        int i = pos;

        if (matchChar(input, i, '{') == 0) {
            return -1;
        }
        ++i;

        i += skipWhitespace(input, i);
        StringBuilder lowBoundary = readDigits(input, i);
        if (lowBoundary == null) {
            return -1;
        }
        i += lowBoundary.length();
        i += skipWhitespace(input, i);
        if (matchChar(input, i, ',') == 0) {
            return -1;
        }
        ++i;
        i += skipWhitespace(input, i);
        StringBuilder highBoundary = readDigits(input, i);
        if (highBoundary == null) {
            return -1;
        }
        i += highBoundary.length();
        i += skipWhitespace(input, i);
        if (matchChar(input, i, '}') == 0) {
            return -1;
        }
        // output range wildcard
        ++i;
        out.append('\u0002');
        out.append(lowBoundary);
        out.append('\u0003');
        out.append(highBoundary);
        out.append('\u0003');

        return i - pos;
    }

    private static int skipWhitespace(final String input, final int pos) {
        int i = pos;
        final int length = input.length();
        for (; i < length; ++i) {
            final char c = input.charAt(i);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }
        return i - pos;
    }

    private static StringBuilder readDigits(final String input, final int pos) {
        final StringBuilder res = new StringBuilder();
        int i = pos;
        final int length = input.length();
        while (i < length) {
            final char c = input.charAt(i++);
            if (!Character.isDigit(c)) {
                break;
            }
            res.append(c);
        }
        if (res.length() > 0) {
            final Integer val;
            try {
                val = Integer.valueOf(res.toString());
            } catch (final NumberFormatException e) {
                return null;
            }
            if (val.intValue() < 0) {
                return null;
            }
            return res;
        } else {
            return null;
        }
    }

    private static int matchChar(final String input, final int pos, final char sym) {
        if (pos < input.length() && input.charAt(pos) == sym) {
            return 1;
        }
        return 0;
    }

    public static Query buildQuery(final Analyzer analyzer, final String queryText) {
        List<PositionedTerm> queryTerms = tokenize(analyzer, queryText);
        return buildQueryFromTerms(queryTerms);
    }

    private static IndexedValueSource buildQueryFromTerms(final List<PositionedTerm> queryTerms) {
        // no terms at all
        if (queryTerms.size() == 0) {
            return null;
        }
        if (queryTerms.size() == 1) {
            return termToQuery(queryTerms.get(0).getToken());
        }

        // full phrase searching
        final PhraseTextQuery phrase = new PhraseTextQuery();
        for (int i = 0; i < queryTerms.size(); ++i) {
            final PositionedTerm term = queryTerms.get(i);
            final IndexedValueSource termQuery = termToQuery(term.getToken());
            phrase.addClause(termQuery, term.getPosition());
        }
        return phrase;
    }

    // 0: one phrase over all queries, 1 and 2: one clause per term, other: one clause per query;
    // 2 and 4 make the clauses required
    public static Query buildQueryWithOptions(final Analyzer analyzer, final List<String> queries, final int anyAllOption, final ExprOptions.PositionalFiltersOption posFilters, final boolean isOwnPosFilter) {
        final boolean existsPositionalFilter = posFilters != null;
        if (anyAllOption == 1 || anyAllOption == 2) {
            final boolean required = anyAllOption == 2;
            CompoundQuery bq = null;
            List<IndexedValueSource> pqs = null;

            // 1. tokenize all queries
            final List<PositionedTerm> termlist = collectTerms(analyzer, queries);

            // 2. create one clause per term
            for (PositionedTerm term : termlist) {
                final List<PositionedTerm> queryTerm = new ArrayList<PositionedTerm>();
                queryTerm.add(term);
                final IndexedValueSource pq = buildQueryFromTerms(queryTerm);

                if (pq == null) {
                    continue;
                }

                if (required && existsPositionalFilter) {
                    if (pqs == null) {
                        pqs = new ArrayList<IndexedValueSource>();
                    }
                    pqs.add(pq);
                } else {
                    if (bq == null) {
                        bq = new CompoundQuery();
                    }
                    bq.addQuery(existsPositionalFilter ? new PositionalFilterQuery(pq, posFilters, isOwnPosFilter) : pq, required, false);
                }
            }
            return wrapBoolean(bq, pqs, posFilters, isOwnPosFilter);
        } else {
            if (anyAllOption != 0) {
                final boolean required = anyAllOption == 4;
                CompoundQuery bq = null;
                List<IndexedValueSource> pqs = null;

                for (final String query : queries) {
                    final List<PositionedTerm> queryTerms = tokenize(analyzer, query);
                    final IndexedValueSource pq = buildQueryFromTerms(queryTerms);
                    if (pq == null) {
                        continue;
                    }
                    if (required && existsPositionalFilter) {
                        if (pqs == null) {
                            pqs = new ArrayList<IndexedValueSource>();
                        }
                        pqs.add(pq);
                    } else {
                        if (bq == null) {
                            bq = new CompoundQuery();
                        }
                        bq.addQuery(existsPositionalFilter ? new PositionalFilterQuery(pq, posFilters, isOwnPosFilter) : pq, required, false);
                    }
                }
                return wrapBoolean(bq, pqs, posFilters, isOwnPosFilter);
            } else {
                // one phrase over all queries
                final IndexedValueSource pq = buildQueryFromTerms(collectTerms(analyzer, queries));
                if (existsPositionalFilter) {
                    return new PositionalFilterQuery(pq, posFilters, isOwnPosFilter);
                }
                return pq != null ? pq : new CompoundQuery();
            }
        }
    }

    private static Query wrapBoolean(final CompoundQuery bq, final List<IndexedValueSource> pqs, final ExprOptions.PositionalFiltersOption posFilters, final boolean isOwnPosFilter) {
        if (pqs != null) {
            // positional queries
            return new PositionalFilterQuery(pqs, posFilters, isOwnPosFilter);
        } else if (bq != null) {
            // boolean query without positions
            return bq.build();
        } else {
            return new CompoundQuery();
        }
    }

    private static List<PositionedTerm> collectTerms(final Analyzer analyzer, final List<String> queries) {
        final List<PositionedTerm> allTerms = new ArrayList<PositionedTerm>();

        // ensure that each query does not overlap
        // for instance: <text>aa bb cc</text><text>aa cc</text>
        int startOffset = 0;
        for (final String query : queries) {
            final List<PositionedTerm> terms = tokenize(analyzer, query);

            final Iterator<PositionedTerm> iterator = terms.iterator();
            if (iterator.hasNext()) { // may not have any token: ""
                int offset;
                do {
                    final PositionedTerm term = iterator.next();
                    offset = startOffset + term.getPosition();
                    allTerms.add(new PositionedTerm(term.getToken(), offset));
                } while (iterator.hasNext());
                startOffset = offset;
            } else {
                ++startOffset;
            }
        }
        return allTerms;
    }

    private static List<PositionedTerm> tokenize(final Analyzer analyzer, final String queryText) {
        final TokenStream source = analyzer.tokenStream(null, new StringReader(queryText));

        final List<PositionedTerm> terms = new ArrayList<PositionedTerm>();
        addTokens(terms, source, false, 0);

        return terms;
    }

    /**
     * Adds the tokens of a TokenStream to a collection of PositionedTerms. Without legacy positions the position
     * increment of each token is used, with legacy positions each token advances the position by one.
     * 
     * @param terms
     * @param ts
     * @param hasLegacyPositions
     * @param position
     * @return final position
     */
    public static int addTokens(final Collection<PositionedTerm> terms, final TokenStream ts, final boolean hasLegacyPositions, int position) {
        try {
            for (Token token = ts.next(); token != null; token = ts.next()) {
                final String termText = token.termText();
                if (!hasLegacyPositions) {
                    position += token.getPositionIncrement();
                }
                terms.add(new PositionedTerm(termText, position));
                if (hasLegacyPositions) {
                    ++position;
                }
            }
        } catch (final IOException ioe) {
            throw new MinetraException(2, ioe, new Object[0]);
        }
        return position;
    }

    private static IndexedValueSource termToQuery(final String term) {
        if (term.indexOf('\u0004') != -1) {
            return new WildcardTextQuery(term);
        }
        if (term.indexOf('\ufffe') != -1) {
            return new WildcardTextQuery(term);
        }
        final int s1 = term.indexOf('\uffff');
        final int s2 = term.indexOf('\u0001');
        final int s3 = term.indexOf('\u0002');
        if (s1 == -1 && s2 == -1 && s3 == -1) {
            return new TermTextQuery(term);
        }
        if (s1 == term.length() - 1 && s2 == -1 && s3 == -1) {
            // only one STAR (on last position)
            return new PrefixTextQuery(term.substring(0, s1));
        }
        return new WildcardTextQuery(term);
    }

}
