package xDB_9_0_1;

/**
 * Helpers shared by the phrase scorers.
 */
public final class ScorerUtil {

    private ScorerUtil() {
    }

    /**
     * The squared weight of a phrase: the square of the summed weights (idf) of its terms, taken
     * over the linked list of cursors that starts with first.
     */
    public static float sumOfSquaredWeights(final TermPositionCursor first) {
        float weight = 0.0f;
        for (TermPositionCursor cursor = first; cursor != null; cursor = cursor.nextCursor) {
            weight += (float) Math.sqrt(cursor.sumOfSquaredWeights());
        }
        return weight * weight;
    }
}
