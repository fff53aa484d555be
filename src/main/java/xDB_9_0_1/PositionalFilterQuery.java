/*
 * Combines one or more indexed sub-queries under positional constraints (a flag option, a minimum
 * window, a distance range) for full-text search. Similarity and the score flag set on this query
 * are pushed to every sub-query, both at construction and on each later set call. search and
 * lookupIndex both build a positional scorer from each sub-query's index lookup. rewrite and
 * duplicate rebuild the query around transformed sub-queries, keeping the same filter options and
 * copying settings.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Similarity;

public final class PositionalFilterQuery extends IndexedValueSource {

    private final List<IndexedValueSource> queries;
    private final ExprOptions.PositionalFiltersOption filterOptions;
    private final boolean ownPositionalFilter;

    public PositionalFilterQuery(final List<IndexedValueSource> queries, final ExprOptions.PositionalFiltersOption filterOptions, final boolean ownPositionalFilter) {
        this.queries = queries;
        this.filterOptions = filterOptions;
        this.ownPositionalFilter = ownPositionalFilter;
        for (IndexedValueSource pq : this.queries) {
            applySettings(pq);
        }
    }
    
    public PositionalFilterQuery(final IndexedValueSource pq, final ExprOptions.PositionalFiltersOption filters, final boolean isOwnPosFilter) {
        this(wrapInList(pq), filters, isOwnPosFilter);
    }
    
    /**
     * Copies whatever similarity and score flag this query holds at that moment into the
     * sub-query; the constructor calls it for each sub-query.
     */
    private void applySettings(final IndexedValueSource pq) {
        pq.setSimilarity(getSimilarity());
        pq.setCalculateScores(isCalculateScores());
    }
    
    private static List<IndexedValueSource> wrapInList(IndexedValueSource pq) {
        List<IndexedValueSource> lst = new ArrayList<IndexedValueSource>();
        lst.add(pq);
        return lst;
    }

    @Override
    public void setSimilarity(Similarity similarity) {
        super.setSimilarity(similarity);
        for (IndexedValueSource pq : queries) {
            pq.setSimilarity(similarity);
        }
    }

    @Override
    public void setCalculateScores(boolean calculate) {
        super.setCalculateScores(calculate);
        for (IndexedValueSource pq : queries) {
            pq.setCalculateScores(calculate);
        }
    }

    /**
     * The query is compound when there are several sub-queries, or when the single sub-query is
     * compound itself.
     */
    @Override
	public boolean isCompound() {
        return queries.size() > 1 || queries.get(0).isCompound(); 
    }

	@Override
	public MinetraFullTextQueryIf.Query toExternal() {    	
		return FullTextQueryBuilder.createPositionalFilter(queries, ownPositionalFilter, filterOptions);
	}

	@Override
	public IndexResult search(NamedResolver index) {
		return createScorer(index);
	}
	
	/**
	 * Returns null, meaning no scorer, when there are no sub-queries or when any sub-query's index
	 * lookup is null or lacks positions.
	 */
	private IndexValueSource createScorer(final NamedResolver index) {
		if (queries.size() == 0) return null;
		PositionalScorer scorer = null;
		
        IndexValueSource[] valueSources = new IndexValueSource[queries.size()];
        int[] offsets = new int[queries.size()];
        int[] queryPositions = new int[queries.size()];
        
        for (int i = 0; i < queries.size(); i++) {
            // Lookups run in list order and stop at the first unusable sub-query.
            valueSources[i] = queries.get(i).lookupIndex(index);
            if (valueSources[i] == null || !valueSources[i].hasPositions()) {
            	return null;
            }
            offsets[i] = 0;
            // Offsets are all zero and positions run from 1: three sub-queries get positions 1, 2
            // and 3.
            queryPositions[i] = i + 1;
        }
        ArrayList<PositionalFilter> filters = new ArrayList<PositionalFilter>();
        // Scorer choice: with the flag option, an ordered scorer gets a window filter and a
        // distance filter, each only if set. Otherwise a minimum window picks the window scorer
        // with an optional distance filter. Otherwise a distance range picks the distance scorer
        // with no filters. With none of these, the query is rejected.
        if (filterOptions.hasFlagOption()) {
            addWindowFilter(filterOptions, filters);
            addDistanceFilter(filterOptions, filters);
            scorer = new OrderedPhraseScorer(valueSources, offsets, queryPositions, toFilterArray(filters), ownPositionalFilter, isCalculateScores(), getSimilarity());
        } else {
            int window;
            // Integer.MAX_VALUE is the value that means no minimum window.
            if ((window = filterOptions.getMinWindow()) != Integer.MAX_VALUE) {
                addDistanceFilter(filterOptions, filters);
                scorer = new WindowPhraseScorer(valueSources, offsets, queryPositions, toFilterArray(filters), ownPositionalFilter, window, isCalculateScores(), getSimilarity());
            } else {
                Pair<Integer, Integer> distance;
                // NO_RANGE is compared by reference, so only that exact object means no distance
                // range.
                if ((distance = filterOptions.getDistanceRange()) != ExprOptions.NO_RANGE) {
                    scorer = new DistancePhraseScorer(valueSources, offsets, queryPositions, toFilterArray(filters), ownPositionalFilter, distance, isCalculateScores(), getSimilarity());
                } else {
                    throw new MinetraException(2, "PositionalFilterQuery must contain at least one positional query");
                }
            }
        }
        return scorer;
    }
    
    private void addWindowFilter(final ExprOptions.PositionalFiltersOption filters, ArrayList<PositionalFilter> result) {
        int window;
        if ((window = filters.getMinWindow()) != Integer.MAX_VALUE) {
            result.add(new WindowFilter(window));
        }
    }

    private void addDistanceFilter(final ExprOptions.PositionalFiltersOption filters, ArrayList<PositionalFilter> result) {
        Pair<Integer, Integer> distance;
        if ((distance = filters.getDistanceRange()) != ExprOptions.NO_RANGE) {
            // The first and second values of the range become the filter's min and max.
            result.add(new DistanceFilter(distance.first.intValue(), distance.second.intValue()));
        }
    }

    private PositionalFilter[] toFilterArray(final ArrayList<PositionalFilter> filters) {
        return filters.toArray(new PositionalFilter[filters.size()]);
    }

    /**
     * Rewrites every sub-query for an index of rotated terms; the filter options are shared.
     */
    @Override
    public Query rewrite() {
        List<IndexedValueSource> rewritten = new ArrayList<IndexedValueSource>();
        for (IndexedValueSource pq : queries) {
            rewritten.add((IndexedValueSource) pq.rewrite());
        }
        // The constructor has already pushed the new query's initial settings into the rewritten
        // sub-queries before copySettings is called.
        PositionalFilterQuery query = new PositionalFilterQuery(rewritten, this.filterOptions, this.ownPositionalFilter);
        query.copySettings(this);
        return query;
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.POSITIONAL_FILTER;
    }

    @Override
    public void collectTerms(final NamedResolver index, final Set<String> terms) {
        for (IndexedValueSource pq : queries) {
            pq.collectTerms(index, terms);
        }
    }

    @Override
    public void bindContext(final XQueryContext context) {
        for (IndexedValueSource pq : queries) {
            pq.bindContext(context);
        }
    }

    @Override
    public IndexedValueSource duplicate() {
        // Each sub-query is duplicated, while the filter options object is shared with the copy.
        List<IndexedValueSource> newQueries = new ArrayList<IndexedValueSource>();
        for (IndexedValueSource pq : queries) {
            newQueries.add(pq.duplicate());
        }
        PositionalFilterQuery query = new PositionalFilterQuery(newQueries, this.filterOptions, this.ownPositionalFilter);
        query.copySettings(this);
        return query;
    }

    @Override
    public int getKeyCount() {
    	int termsNum = 0;
        for (IndexedValueSource pq : queries) {
        	termsNum += pq.getKeyCount();
        }
        return termsNum;
    }

	@Override
	public IndexValueSource lookupIndex(NamedResolver index) {
		return createScorer(index);
	}
	
	/**
	 * Kinds of positional filter; each filter class reports its kind through getFilterType.
	 */
	enum FilterType {ORDERED_FILTER_TYPE, WINDOW_FILTER_TYPE, DISTANCE_FILTER_TYPE};

	/**
	 * These are inner, non-static classes, so each filter instance holds a reference to its
	 * enclosing query.
	 */
	abstract class PositionalFilter {
	    public abstract FilterType getFilterType();
	}
	
	final class OrderedFilter extends PositionalFilter {
	    @Override
	    public FilterType getFilterType() {
	        return FilterType.ORDERED_FILTER_TYPE;
	    }
	}
	
	final class WindowFilter extends PositionalFilter {
	    private final int window;
	    public WindowFilter(final int window) {
	        this.window = window;
	    }
	    
	    public int getWindow() {
	        return window;
	    }
	    
	    @Override
	    public FilterType getFilterType() {
	        return FilterType.WINDOW_FILTER_TYPE;
	    }
	}
	
	/**
	 * Holds the min and max taken from a distance range.
	 */
	final class DistanceFilter extends PositionalFilter {
	    private final int min;
	    private final int max;
	    
	    public DistanceFilter(final int min, final int max) {
	        this.min = min;
	        this.max = max;
	    }
	  
	    public int getMin() {
	        return min;
	    }
	    
	    public int getMax() {
	        return max;
	    }
	    
	    @Override
	    public FilterType getFilterType() {
	        return FilterType.DISTANCE_FILTER_TYPE;
	    }
	}
}
