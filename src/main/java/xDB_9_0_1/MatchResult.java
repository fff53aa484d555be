package xDB_9_0_1;

/**
 * The result of a match operation.
 *
 */
public interface MatchResult {
    
    /**
     * The match position and length; setStarts and setEnds take int arrays.
     */
    int getOffset();

    int getMatchLength();

    void setStarts(int[] result);

    void setEnds(int[] result);

}
