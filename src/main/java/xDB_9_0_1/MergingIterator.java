package xDB_9_0_1;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Merges several value cursors into one: each value id that any cursor holds is reported once,
 * with the positions of all cursors at that value merged in increasing order. Used where one
 * word stands for several index keys, or a prefix or wildcard for several terms.
 */
public final class MergingIterator implements SizedText {

    private final SizedText[] sources;
    /** The value each source stands on, or -1 when it must be advanced first. */
    private final long[] current;
    private final boolean[] exhausted;

    private int textLength;
    private int[] positions = new int[8];
    private int positionCount;
    private int nextPositionIndex;
    private boolean positionsKnown;

    private MergingIterator(List<SizedText> sources) {
        this.sources = sources.toArray(new SizedText[sources.size()]);
        this.current = new long[this.sources.length];
        this.exhausted = new boolean[this.sources.length];
        Arrays.fill(current, -1L);
    }

    /**
     * A single cursor is returned as it is; no cursors give an empty one.
     */
    public static SizedText of(List<SizedText> sources) {
        if (sources.size() == 1) {
            return sources.get(0);
        }
        return new MergingIterator(sources);
    }

    private void fill(int i) {
        if (current[i] == -1L && !exhausted[i]) {
            if (sources[i].hasNext()) {
                current[i] = sources[i].nextId();
            } else {
                exhausted[i] = true;
            }
        }
    }

    /** Every source stands on its next value, or is exhausted, when this returns. */
    public boolean hasNext() {
        boolean more = false;
        for (int i = 0; i < sources.length; i++) {
            fill(i);
            more |= !exhausted[i];
        }
        return more;
    }

    public long nextId() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        long min = Long.MAX_VALUE;
        for (int i = 0; i < sources.length; i++) {
            if (!exhausted[i] && current[i] < min) {
                min = current[i];
            }
        }
        positionCount = 0;
        nextPositionIndex = 0;
        positionsKnown = true;
        textLength = -1;
        for (int i = 0; i < sources.length; i++) {
            if (!exhausted[i] && current[i] == min) {
                if (textLength == -1) {
                    textLength = sources[i].getTextLength();
                }
                readPositions(sources[i]);
                current[i] = -1L;
            }
        }
        if (positionsKnown) {
            Arrays.sort(positions, 0, positionCount);
        }
        return min;
    }

    private void readPositions(SizedText source) {
        if (!positionsKnown) {
            return;
        }
        try {
            while (source.hasNextPosition()) {
                if (positionCount == positions.length) {
                    positions = Arrays.copyOf(positions, positionCount * 2);
                }
                positions[positionCount++] = source.nextPosition();
            }
        } catch (UnsupportedOperationException e) {
            // the source keeps no positions
            positionsKnown = false;
        }
    }

    public boolean hasNextPosition() {
        if (!positionsKnown) {
            throw new UnsupportedOperationException("no positions");
        }
        return nextPositionIndex < positionCount;
    }

    public int nextPosition() {
        if (!hasNextPosition()) {
            throw new NoSuchElementException();
        }
        return positions[nextPositionIndex++];
    }

    public boolean hasPositions() {
        for (SizedText source : sources) {
            if (!source.hasPositions()) {
                return false;
            }
        }
        return true;
    }

    public int getTextLength() {
        return textLength;
    }

    /**
     * The number of values of all merged cursors together.
     */
    public int getSize() {
        int size = 0;
        for (SizedText source : sources) {
            size += source.getSize();
        }
        return size;
    }
}
