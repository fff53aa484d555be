/*
 * Declares two state checks: emptiness and orderedness.
 */
package xDB_9_0_1;

public interface StateQuery {
    boolean isEmptyState();

    boolean isOrderedState();
}
