/*
 * Holds the child full-text queries together with the positional limits: the window, the minimum
 * and maximum distance, and whether terms must appear in order. It reports itself as a POS_FILTER
 * query. Every field is set in the constructor and the getters return it unchanged. The list is
 * stored by reference, so it stays shared with the caller.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;
import java.util.List;

/**
 * Immutable positional query filter
 */
public class PositionalQueryFilter implements MinetraFullTextQueryIf.PositionalFilter, Serializable {

    private final List<MinetraFullTextQueryIf.Query> queries;
    private final int window;
    private final int minDistance;
    private final int maxDistance;
    private final boolean ordered;
    private boolean ownPositionalFilter;

    /**
     * Parameter order differs from the field order: isOwnPosFilter comes second and ordered comes
     * before window.
     */
    public PositionalQueryFilter(List<MinetraFullTextQueryIf.Query> queries, boolean isOwnPosFilter,
                                 boolean ordered, int window,
                                 int minDistance, int maxDistance) {
        this.queries = queries;
        this.ownPositionalFilter = isOwnPosFilter;
        this.ordered = ordered;
        this.window = window;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
    }
    
    public List<MinetraFullTextQueryIf.Query> getChildren() {
        return queries;
    }

    public int getMaxDistanceFilter() {
        return maxDistance;
    }

    public int getMinDistanceFilter() {
        return minDistance;
    }

    public boolean getOrderedFilter() {
        return ordered;
    }

    public int getWindowFilter() {
        return window;
    }

    @Override
    public boolean isOwnPositionalFilter() {
        return ownPositionalFilter;
    }

    @Override
    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.POS_FILTER;
    }
    
}
