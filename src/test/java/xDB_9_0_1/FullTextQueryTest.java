package xDB_9_0_1;

import static org.junit.Assert.assertEquals;

import org.apache.lucene.analysis.Analyzer;
import org.junit.Test;

import com.minetra.xquery.fts.MinetraStandardAnalyzer;

/** Full-text queries, parsed and scored against a text as ftcontains does. */
public class FullTextQueryTest {

    private static final String TEXT = "The quick brown fox jumps over the lazy dog";
    private final Analyzer analyzer = new MinetraStandardAnalyzer();

    private boolean matches(String query, String conjunction) throws Exception {
        Query q = QueryParser.parse(query, analyzer, conjunction, false);
        return FullTextSearch.score(TEXT, q, analyzer) != -1;
    }

    @Test
    public void termsFollowTheConjunction() throws Exception {
        assertEquals(true, matches("fox dog", "AND"));
        assertEquals(false, matches("fox cat", "AND"));
        assertEquals(true, matches("fox cat", "OR"));
        assertEquals(true, matches("QUICK", "AND"));
    }

    @Test
    public void operatorsPhrasesAndWildcards() throws Exception {
        assertEquals(false, matches("fox -dog", "OR"));
        assertEquals(true, matches("+fox cat", "OR"));
        assertEquals(true, matches("\"brown fox\"", "AND"));
        assertEquals(false, matches("\"fox brown\"", "AND"));
        assertEquals(true, matches("jum*", "AND"));
        assertEquals(true, matches("l?zy", "AND"));
        assertEquals(false, matches("cat*", "AND"));
    }

    @Test
    public void moreMatchingTermsScoreHigher() throws Exception {
        Query one = QueryParser.parse("fox cat", analyzer, "OR", false);
        Query two = QueryParser.parse("fox dog", analyzer, "OR", false);
        one.setCalculateScores(true);
        two.setCalculateScores(true);
        double scoreOne = FullTextSearch.score(TEXT, one, analyzer);
        double scoreTwo = FullTextSearch.score(TEXT, two, analyzer);
        assertEquals(true, scoreTwo > scoreOne);
    }

    @Test(expected = FtsParseException.class)
    public void unbalancedQueryIsAParseError() throws Exception {
        QueryParser.parse("(fox AND", analyzer, "AND", false);
    }
}
