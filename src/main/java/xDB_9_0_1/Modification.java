package xDB_9_0_1;

import java.util.Collection;

/**
 * One update primitive of a pending update list. Modifications are collected while a query
 * runs and applied together afterwards (see PendingUpdates.validate), sorted by their order:
 * 0 renames and value replacements, 1 insertions, 2 node replacements, 3 element content
 * replacements, 4 deletions, 5 operations on libraries and documents. The sort is stable, so
 * modifications of one order are applied in the order they were made.
 */
public abstract class Modification implements Comparable<Modification> {

    /**
     * Performs the change, recording in the state what the conflict checks need.
     */
    public abstract void apply(PendingUpdates.ModificationState modState);

    /**
     * Records this modification's target in the state and raises the error of a conflicting
     * one; called for every modification of a list before any of them is applied.
     */
    public void check(PendingUpdates.ModificationState modState) {
    }

    /**
     * The nodes this modification changes.
     */
    public abstract Collection<? extends StoredNode> getNodes();

    /**
     * The position of this kind of modification in the application order.
     */
    public abstract int getOrder();

    public int compareTo(Modification other) {
        return Integer.compare(getOrder(), other.getOrder());
    }
}
