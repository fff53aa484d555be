/*
 * Cursor over an IndexValueSource on two levels: next moves to the following value and resets
 * position, and nextPosition steps through positions within that value, storing each relative to
 * offset and refilling the start and end arrays. Text length is fetched from the source at most
 * once per value.
 */
package xDB_9_0_1;

import org.apache.lucene.search.Similarity;

public final class TermPositionCursor {
    private final IndexValueSource source;
    public final int offset;
    public final int queryPosition;
    public long currentValue;
    public int position;
    public TermPositionCursor nextCursor;
    public int[] offsets;
    public int[] payloadOffsets;
    public int cachedTextLength = -1;

    public TermPositionCursor(IndexValueSource            source, int          offset, int          queryPosition) {
        this.source = source;
        this.offset = offset;
        this.queryPosition = queryPosition;
        // Both arrays are sized from source.getOffset() once and reused for every position.
        this.offsets = new int[source.getOffset()];
        payloadOffsets = new int[source.getOffset()];
    }

    // move to the next value
    public boolean next() {
        if (source.hasNext()) {
            // void the textlength cache for the new value
            cachedTextLength = -1;
            currentValue = source.nextId();
            position = 0;
            return true;
        }
        // Long.MAX_VALUE marks exhaustion, since it compares greater than or equal to any other
        // long value.
        currentValue = Long.MAX_VALUE;
        return false;
    }

    // put the cursor on the first position
    public void firstPosition() {
        // The result of nextPosition is dropped, so on a value with no positions position stays 0.
        nextPosition();
    }

    public int getTextLength() {
        if (cachedTextLength == -1) {
            cachedTextLength = source.getTextLength();
        }
        return cachedTextLength;
    }

    public void setSimilarity(Similarity similarity) {
        source.setSimilarity(similarity);
    }

    // move the cursor to the next position
    public boolean nextPosition() {
        if (source.hasNextPosition()) {
            // Stored relative to this cursor's offset: a source position of 7 with offset 2 gives
            // 5.
            position = source.nextPosition() - offset;
            source.setStarts(offsets);
            source.setEnds(payloadOffsets);
            return true;
        }
        return false;
    }

    public float sumOfSquaredWeights() {
        return source.sumOfSquaredWeights();
    }

    @Override
    public String toString() {
        return "Offset: " + offset + "\nQuery position: " + queryPosition + "\nNext? " + (nextCursor != null);
    }
}
