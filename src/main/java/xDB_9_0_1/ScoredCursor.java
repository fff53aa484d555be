package xDB_9_0_1;

import org.apache.lucene.search.Similarity;

// cursor that also supports full-text stuff
public interface ScoredCursor extends IndexResult {
    void setTopLevel(boolean isTopLevel);

    /**
     * Sum of squared query term weights, as Lucene uses for query normalization.
     */
    float sumOfSquaredWeights();

    void setSimilarity(Similarity sim);
}
