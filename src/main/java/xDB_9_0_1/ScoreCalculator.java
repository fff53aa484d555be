package xDB_9_0_1;

import org.apache.lucene.search.Similarity;

/**
 * Scores a match the way Lucene does: term frequency times the squared query weight times the
 * length norm of the text, normalized by the query norm when the scorer is at the top level.
 */
public final class ScoreCalculator {

    private ScoreCalculator() {
    }

    /**
     * Score of a single term occurring freq times in a text of textLength tokens.
     */
    public static double compute(final int textLength, final int freq, final Similarity similarity, final boolean normalize, final float idf) {
        return computeScore(textLength, freq, similarity, normalize, idf * idf);
    }

    /**
     * Score of a match with the given (possibly sloppy) frequency; sumOfSquaredWeights is the
     * squared weight of the query part that matched.
     */
    public static double computeScore(final int textLength, final float freq, final Similarity similarity, final boolean normalize, final float sumOfSquaredWeights) {
        double score = similarity.tf(freq) * sumOfSquaredWeights * similarity.lengthNorm(null, Math.max(textLength, 1));
        if (normalize && sumOfSquaredWeights > 0.0f) {
            score *= similarity.queryNorm(sumOfSquaredWeights);
        }
        return score;
    }
}
