/*
 * Builds an in-memory inverted index over one text, so a query can be scored against that text
 * alone. Each factory adds every term with its position to a sorted map from term to posting and
 * records a text length. getNamedDefinition looks up one exact term, and getNamedCollection
 * iterates all terms that start with a prefix; both wrap a posting in a one-document iterator
 * under a term-frequency scorer. score runs a query against this index and returns the first hit's
 * score, 1 when scores are off, or -1 when nothing matches.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public final class TokenIndex implements NamedResolver {

    public static TokenIndex fromTokens(List<Token> tokens) {
        TokenIndex index = new TokenIndex();
        int position = 0;
        for (Token token : tokens) {
            // Positions are running sums of the increments, so a token with increment 0 shares the
            // previous position. Increments 1, 1, 0, 1 give positions 1, 2, 2, 3 and a textLength
            // of 3.
            position += token.getPositionIncrement();
            index.addTerm(token.termText(), position);
        }
        index.textLength = position;
        return index;
    }

    public static TokenIndex fromText(String text, Analyzer analyzer) {
        try {
            TokenIndex index = new TokenIndex();
            int position = 0;
            TokenStream stream = analyzer.tokenStream(null, new StringReader(text));
            // Uses the older Lucene Token API, where next returns null at the end of the stream.
            for (Token t = stream.next(); t != null; t = stream.next()) {
                position += t.getPositionIncrement();
                index.addTerm(t.termText(), position);
            }
            index.textLength = position;
            return index;
        } catch (IOException ioe) {
            throw new MinetraException(2, ioe, new Object[] { "Where did that came from !?"});
        }
    }

    public static TokenIndex fromTermPositions(List<PositionedTerm> terms) {
        TokenIndex index = new TokenIndex();
        int count = 0;
        for (PositionedTerm termWithPosition : terms) {
            String term = termWithPosition.getToken();
            int position = termWithPosition.getPosition();
            index.addTerm(term, position);
            count++;
        }
        // Here textLength is the number of terms, not the last position as in the other two
        // factories. Terms at positions 1, 5 and 9 give 3.
        index.textLength = count;
        return index;
    }

    /**
     * Keys are sorted so that prefixView can take the contiguous range of terms that share a
     * prefix.
     */
    private final SortedMap<String,Posting> postingsByTerm = new TreeMap<String,Posting>();
    private int textLength;

    private TokenIndex() {
    }

    /**
     * A repeated term keeps its first posting, and each further position is added to that posting.
     */
    private void addTerm(String term, int position) {
        Posting posting = postingsByTerm.get(term);
        if (posting == null) {
            postingsByTerm.put(term, new Posting(position));
        } else {
            posting.addPosition(position);
        }
    }

    public TermIterator getNamedCollection(String key) {
        return new KeyIterator(prefixView(key).entrySet().iterator());
    }

    /**
     * Builds the smallest bound above every string with this prefix by incrementing the last
     * character. subMap from key to that bound then holds the terms with the prefix: 'ab' gives
     * bound 'ac', so 'ab' and 'abz' are included and 'ac' is not. An empty prefix skips the loop
     * and returns every term.
     */
    private SortedMap<String,Posting> prefixView(String key) {
        StringBuffer next = new StringBuffer(key);
        for (int index = next.length() - 1; index >= 0; index--) {
            char c = next.charAt(index);
            c++;
            next.setCharAt(index, c);
            // A character that wraps to 0 carries the increment one place to the left. If every
            // character wraps, there is no upper bound and the tail map from key is used.
            if (c != 0) {
                String nextKey = next.toString();
                return postingsByTerm.subMap(key, nextKey);
            }
        }

        return postingsByTerm.tailMap(key);
    }

    /**
     * Exact-term lookup; an absent term gives null rather than an empty plan.
     */
    public PlanNode getNamedDefinition(String term) {
        Posting posting = postingsByTerm.get(term);
        if (posting == null) {
            return null;
        } else {
            return new TermFrequencyScorer(new ValueIterator(posting, textLength), 1L);
        }
    }

    public double score(Query query) {
        IndexResult itr = query.search(this);
        // Both a null result and an empty result count as no match and give -1.
        if (itr == null || !itr.hasNext()) {
            return -1;
        } else {
            itr.nextId();
            // Only the first hit is read. When the query does not calculate scores, any match
            // counts as 1.
            return query.isCalculateScores() ? itr.getScore() : 1;
        }
    }

    /**
     * Iterates the prefix view. getDefinition uses the entry from the latest next call, so it is
     * valid only after next.
     */
    private final class KeyIterator implements TermIterator {
        private final Iterator<Map.Entry<String,Posting>> entries;
        private Map.Entry<String,Posting> current;

        private KeyIterator(Iterator<Map.Entry<String, Posting>> iterator) {
            this.entries = iterator;
        }

        public boolean hasNext() {
            return entries.hasNext();
        }

        public Object next() {
            current = entries.next();
            return current.getKey();
        }

        public PlanNode getDefinition() {
            return new TermFrequencyScorer(new ValueIterator(current.getValue(), textLength), 1L);
        }
    }

    /**
     * Presents one posting as a single document with id 1: hasNext is true until nextId is called
     * once. Positions are read in stored order from index 0 up to the posting's count, and the
     * text length comes from the owning index.
     */
    private static final class ValueIterator implements SizedText {
        private final Posting posting;
        private final int textLength;
        private boolean unread = true;
        private int nextIndex;

        private ValueIterator(Posting posting, int textLength) {
            this.posting = posting;
            this.textLength = textLength;
        }

        public boolean hasNext() {
            return unread;
        }

        public long nextId() {
            unread = false;
            return 1;
        }

        public int getTextLength() {
            return textLength;
        }

        public boolean hasNextPosition() {
            return nextIndex < posting.getCount();
        }

        public int nextPosition() {
            // Callers check hasNextPosition first; each call advances nextIndex by one.
            return posting.getPositions()[nextIndex++];
        }

        public int getSize() {
            return 1;
        }

    }
}
