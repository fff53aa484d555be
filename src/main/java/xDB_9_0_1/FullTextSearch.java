package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.error.xquery.MinetraXQueryErrorException;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Similarity;

/**
 * General class for implementing fulltext search support.
 */
public final class FullTextSearch {

  private FullTextSearch() {
    // prevent instantiation
  }

  /**
   * Create a query object from the specified parameters.
   */
  public static Query search(Index index, String queryString, String conjunction, String options, String analyzerClassName, XQueryContext context) {

    // Options are parsed first because they may name the analyzer class.
    Options opts = new Options(options);
    Analyzer analyzer = createAnalyzer(opts.analyzerClass, analyzerClassName, index, context.getSession());
    Query query;
    try {
      query = QueryParser.parse(queryString, analyzer, conjunction, opts.analyzeWildcards);
    }
    catch (FtsParseException pe) {
      // Parse errors become error 4001, with the query string as the message argument.
      throw new MinetraException(4001, pe, new Object[] {queryString});
    }
    query.bindContext(context);
    return query;
  }

  /**
   * The score of the given string for the query, or -1 when the query does not match it.
   */
  public static double score(String text, String queryString, String analyzerClassName, String conjunction, String options, XQueryContext context) {
    Options opts = new Options(options);
    Analyzer analyzer = createAnalyzer(opts.analyzerClass, analyzerClassName, null, context.getSession());
    TokenIndex index = TokenIndex.fromText(text, analyzer);
    Query query;
    try {
      query = QueryParser.parse(queryString, analyzer, conjunction, opts.analyzeWildcards);
    }
    catch (FtsParseException pe) {
      throw new MinetraException(4001, pe, new Object[] {queryString});
    }
    query.bindContext(context);
    query.setCalculateScores(true);
    // A score of -1 means no match.
    return index.score(query);
  }

  /**
   * Score the given string for the given query.
   */
  public static double score(String text, Query q, Analyzer analyzer) {
    TokenIndex index = TokenIndex.fromText(text, analyzer);
    return index.score(q);
  }

  /**
   * Get an iterator over all the elements matching the query in the fulltext index.
   */
  public static Iterator<Item> iterateResults(final Index index, Query query, List<?> fixedKeys, int ftiIndex) {

    // The leading-wildcard rewrite happens only when the index allows it.
    if (index.getAllowLeadingWildcard()) {
      query = query.rewrite();
    }

    final IndexResult iterator = index.search(query, fixedKeys, ftiIndex);
    final boolean hasScore = query.isCalculateScores();

    // A null search result gives an empty iterator.
    if (iterator == null)
      return new EmptyItemIterator();

    Iterator<Item> results = new Iterator<Item>() {

      public boolean hasNext() {
        return iterator.hasNext();
      }

      public Item next() {
        if (!hasNext())
          throw new NoSuchElementException();

        long nodeId = iterator.nextId();
        // Results of a non-scoring query all get score 1.0.
        double score = 1.0;
        if (hasScore) {
          score = iterator.getScore();
        }
        StoredNode node = index.loadNode(nodeId, 0);
        return node.withScore(score);
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };

    return index.wrapResults(results, query);
  }

  /**
   * Runs a query over the keys of a B-tree index whose keys hold full-text words. Without fixed
   * keys the whole key is the word; with them, the word is the key part at ftiIndex and the other
   * non-null parts must match.
   */
  public static IndexResult searchKeys(ValueSource values, Query query, List<?> fixedKeys, int ftiIndex) {
    final FullTextKeyLookup lookup;
    if (fixedKeys == null || ftiIndex < 0) {
      lookup = new FullTextKeyLookup(values, java.util.Collections.singletonList(null), 0);
    } else {
      lookup = new FullTextKeyLookup(values, fixedKeys, ftiIndex);
    }
    return query.search(lookup);
  }

  private static final class Options {
    public boolean includeAttrs;

    public String analyzerClass;

    public boolean analyzeWildcards;

    /**
     * The options string is split on ";". Empty tokens are skipped, and null leaves all defaults.
     * A token containing "." is taken as the analyzer class, and the last one wins. Any other
     * unknown token is an error.
     */
    public Options(String options) {
      if (options == null)
        return;
      StringTokenizer st = new StringTokenizer(options, ";");
      while (st.hasMoreTokens()) {
        String tok = st.nextToken();
        if (tok.length() > 0) {
          if ("include-attrs".equals(tok)) {
            // option for include attributes
            this.includeAttrs = true;
          }
          else if ("analyze-wildcards".equals(tok)) {
            this.analyzeWildcards = true;
          }
          else if (tok.indexOf('.') != -1) {
            this.analyzerClass = tok;
          }
          else {
            throw new MinetraXQueryErrorException("Unknown fts option " + tok);
          }
        }
      }
    }
  }

  /**
   * The analyzer is chosen in this order: the class from the fts options, then the class from the
   * declaration option, then the index's analyzer, else the standard analyzer.
   */
  public static Analyzer createAnalyzer(String analyzerClassNameFromMinetraFtsFunc, String analyzerClassNameFromXQueryDeclOpt, Index index, AbstractSession session) {
    if (analyzerClassNameFromMinetraFtsFunc != null) {
      return FullTextIndex.newAnalyzer(session, analyzerClassNameFromMinetraFtsFunc);
    }
    if (analyzerClassNameFromXQueryDeclOpt != null) {
      return FullTextIndex.newAnalyzer(session, analyzerClassNameFromXQueryDeclOpt);
    }
    if (index != null) {
      return index.getAnalyzer();
    }
    return new MinetraStandardAnalyzer();
  }

  public static Similarity createSimilarity(AbstractSession session, String similarityClassName) {
    if (similarityClassName != null) {
      return FullTextIndex.newSimilarity(session, similarityClassName);
    }
    // Without a class name, Lucene's default Similarity is used.
    return Similarity.getDefault();
  }

  /**
   * Parse options and determine if the options include the "include-attrs" option
   */
  public static boolean hasIncludeAttrs(String options) {
    return new Options(options).includeAttrs;
  }
}
