/*
 * Phrase scorer that hands out match positions one at a time, taking queued entries from
 * positionalInfos first and otherwise asking the subclass for its next match. hasNextPosition
 * fetches and buffers a match start, and nextPosition consumes it. getMatchLength, getOffset,
 * setStarts, setEnds and getTermCount then describe that same match, reading cached arrays or
 * calling the abstract fill methods as fromPositionInfo says. Callers must call hasNextPosition
 * before nextPosition, and read the per-match accessors before the next fetch replaces them.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import org.apache.lucene.search.Similarity;

public abstract class AbstractPositionalScorer extends PhraseScorer implements IndexValueSource {

    /**
     * -1 means no position is buffered; hasNextPosition fills it and nextPosition clears it again.
     */
    private int currentPosition = -1;
    private int matchLength;
    private int[] startPositions;
    private int[] endPositions;
    /**
     * True when the current match came from positionalInfos, so the accessors use the cached
     * arrays rather than the abstract methods.
     */
    public boolean fromPositionInfo;

    public final PositionalInfoStore positionalInfos = new PositionalInfoStore();

    public AbstractPositionalScorer(IndexValueSource[] sources, int[] offsets, int[] queryPositions, boolean needsScore, Similarity similarity) {
        super(sources, offsets, queryPositions, needsScore, similarity);
    }

    public long getIndexedValueCount() {
        // Always throws; this scorer reports no indexed value count.
        throw new MinetraException(2, "should not be called if class is instance of PositionalPhraseScorer");
    }

    public int getSize() {
        throw new MinetraException(2, "should not be called if class is instance of PositionalPhraseScorer");
    }

    abstract public boolean hasNextMatch();

    abstract public int nextMatchStart();

    abstract public int getFallbackMatchLength();

    abstract public int countPositions();

    abstract public void fillStartPositions(int[] positions);

    abstract public void fillEndPositions(int[] positions);

    public boolean hasNextPosition() {
        // A buffered position is kept until nextPosition takes it, so repeated calls return true
        // without advancing.
        if (currentPosition == -1) {
            if (positionalInfos.hasPositionInfo()) {
                // The match start is the first entry of the stored start array, so that array must
                // be non-empty.
                PositionalInfoStore.PositionalInfo positionInfo = positionalInfos.nextPositionInfo();
                currentPosition = positionInfo.getStartPositions()[0];
                matchLength = positionInfo.getMatchLength();
                startPositions = positionInfo.getStartPositions();
                endPositions = positionInfo.getEndPositions();
                fromPositionInfo = true;
                return true;
            } else if (hasNextMatch()) {
                // Only the start is taken here; with fromPositionInfo false, length and position
                // arrays later come from the abstract methods.
                currentPosition = nextMatchStart();
                fromPositionInfo = false;
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public int nextPosition() {
        int result = currentPosition;
        // Resetting to -1 makes the next hasNextPosition fetch a new match; calling this without a
        // prior successful hasNextPosition returns -1.
        currentPosition = -1;
        return result;
    }

    public int getMatchLength() {
        return fromPositionInfo ? matchLength : getFallbackMatchLength();
    }

    public int getOffset() {
        // Number of positions in the current match, which is also the minimum array size setStarts
        // and setEnds need.
        return fromPositionInfo ? startPositions.length : countPositions();
    }

    /**
     * positions must hold at least getOffset() entries.
     */
    public void setStarts(int[] positions) {
        if (fromPositionInfo) {
            // System.arraycopy throws IndexOutOfBoundsException if positions is shorter than the
            // stored array.
            System.arraycopy(startPositions, 0, positions, 0, startPositions.length);
        } else {
            fillStartPositions(positions);
        }
    }

    public void setEnds(int[] positions) {
        if (fromPositionInfo) {
            System.arraycopy(endPositions, 0, positions, 0, endPositions.length);
        } else {
            fillEndPositions(positions);
        }
    }

    /**
     * One match spans as many query terms as it reports positions.
     */
    public int getTermCount() {
        return fromPositionInfo ? startPositions.length : countPositions();
    }
}
