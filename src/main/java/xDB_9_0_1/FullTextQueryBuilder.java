package xDB_9_0_1;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class encapsulates the logic required to build the queries used in full-text searches.</p>
 *
 * The representations of a query that we use internally is different from the query representations
 * that the actual search engine requires to search its index. The functions included in this class
 * will take the internal representation and transform them into the representation required by the
 * actual query.
 */

public final class FullTextQueryBuilder {
  private FullTextQueryBuilder() {
    // unused
  }

  private static String escapeSpecialChars(final String token) {
    StringBuilder sb = new StringBuilder();
    for (char c : token.toCharArray()) {
      switch (c) {
        case '?':
        case '*':
        case '.':
          sb.append("\\" + c);
          break;
        default:
          sb.append(c);
          break;
      }
      //TODO we have to handle more regex special chars
    }
    return sb.toString();
  }

  private static String translateWildcards(final String term) {
    StringBuilder sb = new StringBuilder();
    final char[] termArray = term.toCharArray();
    
    for (int i = 0; i < termArray.length; i++) {
      char c = termArray[i];
      switch (c) {
      case '\ufffe':
        sb.append('.');
        break;
      case '\uffff':
        sb.append(".*");
        break;
      case '\u0001':
        sb.append(".+");
        break;
      case '\u0004':
        sb.append(".?");
        break;
      case '\u0002' :
         // pass the index forward, because we copy the individual characters
         i += copyQuantifier(termArray, i, sb) - 1;
         break;
      default:
        sb.append(c);
        break;
      }
    }
    return sb.toString();
  }
  
  private static final int copyQuantifier(final char[] termArray, final int pos, final StringBuilder sb) {
    int i = pos;
    boolean firstDelimeter = true;
    boolean end = false;
    while (!end) {
      final char c = termArray[i++];
      switch (c) {
      case '\u0002' :
        sb.append(".{");
        break;
      case '\u0003' :
        if (firstDelimeter) {
          firstDelimeter = false;
          sb.append(",");
        } else {
          sb.append("}");
          end = true;
        }
        break;
      default:
        sb.append(c);
        break;
      }
    }
    return i - pos;
  }

  public static MinetraFullTextQueryIf.Query combineClauses(final List<SearchClause> clauses) {
    if (clauses.size() == 0) {
      return null;
    }
    boolean and = false;
    boolean or = false;
    final List<MinetraFullTextQueryIf.Query> converted = new ArrayList<MinetraFullTextQueryIf.Query>();
    MinetraFullTextQueryIf.Query externalQuery;
    for (final SearchClause c : clauses) {
      if (c.isProhibited()) {
        externalQuery = new NotQuery(toExternalQuery(c));
      } else {
        externalQuery = toExternalQuery(c);
        if (c.isRequired()) {
          and = true;
        } else {
          or = true;
        }
      }
      converted.add(externalQuery);
    }
    if (and && or) {
      throw new MinetraException(2, "Cannot have a boolean clause that encodes both AND and OR!");
    }
    if (or) {
      final OrQuery orQuery = new OrQuery();
      for (final MinetraFullTextQueryIf.Query c : converted) {
        orQuery.addQuery(c);
      }
      return orQuery;
    }
    if (and || converted.size() > 1) {
      final FullTextAndQuery andQuery = new FullTextAndQuery();
      for (final MinetraFullTextQueryIf.Query c : converted) {
            andQuery.addChild(c);
      }
      return andQuery;
    }
    return converted.get(0);
  }

  private static MinetraFullTextQueryIf.Query toExternalQuery(final SearchClause clause) {
    Query query = clause.getQuery();
    return query.toExternal();
  }

  public static MinetraFullTextQueryIf.Term createTerm(final String term, final boolean fuzzy) {
    String token = escapeSpecialChars(term);
    token = translateWildcards(token);
    return new Term(token, fuzzy);
  }
  
  public static MinetraFullTextQueryIf.Phrase createPhrase(final int slop, final List<IndexedValueSource> queries) {
    final List<MinetraFullTextQueryIf.Term> terms = Lists.transform(queries,
        new Function<IndexedValueSource, MinetraFullTextQueryIf.Term>() {
          @Override
          public MinetraFullTextQueryIf.Term apply(IndexedValueSource pterm) {
            return (MinetraFullTextQueryIf.Term)pterm.toExternal();
          }
        }
    );
    final List<MinetraFullTextQueryIf.Term> result = new ArrayList<MinetraFullTextQueryIf.Term>(terms);
    return new PhraseQuery(slop, result);
  }

  public static MinetraFullTextQueryIf.MildNot createMildNot(final IndexedValueSource searchQ, final IndexedValueSource notInQ) {
    return new MildNotQuery(searchQ.toExternal(), notInQ.toExternal());
  }

  public static MinetraFullTextQueryIf.PositionalFilter createPositionalFilter(final List<IndexedValueSource> queries,
      final boolean isOwnPosFilter, final ExprOptions.PositionalFiltersOption posFilters) {
    final List<MinetraFullTextQueryIf.Query> resultQueries = new ArrayList<>();
    for (IndexedValueSource pq : queries) {
      resultQueries.add(pq.toExternal());
    }
    final Pair<Integer, Integer> dopt = posFilters.getDistanceRange();
    int minDist = dopt != null ? dopt.first : Integer.MIN_VALUE;
    int maxDist = dopt != null ? dopt.second : Integer.MAX_VALUE;
    return new PositionalQueryFilter(resultQueries, isOwnPosFilter, posFilters.hasFlagOption(), posFilters.getMinWindow(),
        minDist, maxDist);
  }
}
