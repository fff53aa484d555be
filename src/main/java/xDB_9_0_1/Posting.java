package xDB_9_0_1;

import java.util.Arrays;

/**
 * The positions at which one term occurs in a text, in the order they were added.
 */
public final class Posting {

    private int[] positions = new int[2];
    private int count;

    public Posting(final int position) {
        addPosition(position);
    }

    public void addPosition(final int position) {
        if (count == positions.length) {
            positions = Arrays.copyOf(positions, count * 2);
        }
        positions[count++] = position;
    }

    public int getCount() {
        return count;
    }

    /**
     * The array may be longer than the count; only the first getCount() entries are positions.
     */
    public int[] getPositions() {
        return positions;
    }
}
