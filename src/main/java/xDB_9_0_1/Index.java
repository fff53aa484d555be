package xDB_9_0_1;

import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * A full-text index, over element and attribute values or over metadata values, as full-text
 * search sees it.
 */
public interface Index {

    /**
     * The analyzer that splits the indexed texts into terms; queries are analyzed with it too.
     */
    Analyzer getAnalyzer();

    /**
     * Whether the index keeps the rotations of its terms, so that terms may start with a
     * wildcard.
     */
    boolean getAllowLeadingWildcard();

    /**
     * Runs a full-text query. With fixed keys, ftiIndex is the position of the full-text part in
     * the key and the other parts restrict the search; without them it is -1.
     */
    IndexResult search(Query query, List<?> fixedKeys, int ftiIndex);

    /**
     * The node that a value found by a search stands for.
     */
    StoredNode loadNode(long value, int lockMode);

    /**
     * Gives the index the chance to post-process the items a search found.
     */
    Iterator<Item> wrapResults(Iterator<Item> results, Query query);
}
