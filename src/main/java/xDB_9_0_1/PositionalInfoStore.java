package xDB_9_0_1;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * The matches a positional scorer found in the current value, kept so that an enclosing scorer
 * can read them back as positions, first in, first out.
 */
public final class PositionalInfoStore {

    private final Queue<PositionalInfo> infos = new ArrayDeque<PositionalInfo>();

    public PositionalInfoStore() {
    }

    /**
     * Stores a copy of the start positions and lengths of one match.
     */
    public void addMatch(final int[] startPositions, final int[] endPositions, final int matchLength) {
        infos.add(new PositionalInfo(startPositions.clone(), endPositions.clone(), matchLength));
    }

    public void clear() {
        infos.clear();
    }

    public boolean hasPositionInfo() {
        return !infos.isEmpty();
    }

    /** Takes out the oldest stored match; null when none is left. */
    public PositionalInfo nextPositionInfo() {
        return infos.poll();
    }

    /**
     * One stored match.
     */
    public static final class PositionalInfo {
        private final int[] startPositions;
        private final int[] endPositions;
        private final int matchLength;

        PositionalInfo(final int[] startPositions, final int[] endPositions, final int matchLength) {
            this.startPositions = startPositions;
            this.endPositions = endPositions;
            this.matchLength = matchLength;
        }

        public int[] getStartPositions() {
            return startPositions;
        }

        public int[] getEndPositions() {
            return endPositions;
        }

        public int getMatchLength() {
            return matchLength;
        }
    }
}
