/*
 * Combines a list of child selection predicates into one compound full-text query, joined either
 * conjunctively or disjunctively. toPositionalQuery merges the builder's own options with those
 * handed down by the enclosing expression, then takes one of two paths. Without positional
 * filters, each child becomes a plain query added to a single compound. With positional filters,
 * each child becomes a positional query; a conjunction is then expanded by crossProduct into every
 * combination of child clauses, and buildPositionalQuery merges the filters of each combination
 * into one PositionalFilterQuery.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;

/**
 * Creates a boolean combination of FTSelections. 
 */
public class BooleanQueryBuilder extends SelectionPredicate {

    /**
     * Child predicates in the order added; both query paths visit them in this order, and
     * hasPositionalFilter looks only at these.
     */
    private final List<SelectionPredicate> clauses = new ArrayList<>();
    /**
     * Selects buildConjunction or buildDisjunction on the positional path, and is the second flag
     * passed to addQuery on the plain path.
     */
    private final boolean conjunctive;
    private ExprOptions options;
    
    public BooleanQueryBuilder(boolean conjunctive, ExprOptions options) {
        this.conjunctive = conjunctive;
        this.options = options;
    }
    
    public void addClause(SelectionPredicate foo) {
        clauses.add(foo);
    }

    @Override
    public Query toPositionalQuery(XQueryContext ctx, Analyzer analyzer, 
                                     ExprOptions outerOptions) {
        CompoundQuery           result;
        boolean                 isOwnPosFilter;
        ExprOptions             finalOptions;
        
        result = new CompoundQuery();
        // Checked on the unmerged options, so filters inherited only from outerOptions leave this
        // false.
        isOwnPosFilter = options.getPositionalFilters() != null;
        // Every child below receives the merged options, so filters from this level and from outer
        // levels both reach the leaves.
        finalOptions = ExprOptions.merge(options, outerOptions, ctx);
        
        if (finalOptions.hasPositionalFilters()) {
            List<Query> queries = new ArrayList<>();
            for (SelectionPredicate sp : clauses) {
                queries.add(sp.toPositionalQuery(ctx, analyzer, 
                                                 finalOptions));
            }
            if (this.conjunctive) {
                result = buildConjunction(queries, 
                                          finalOptions.getPositionalFilters(),
                                          isOwnPosFilter);
            } else {
                // The positional filter is not passed here; it reaches the result only through the
                // children, which were built with finalOptions.
                result = buildDisjunction(queries);
            }
        } else {
            for (SelectionPredicate sp : clauses) {
                Query query = sp.toQuery(ctx, analyzer, finalOptions);
            
                // A child that yields a compound with a single clause is unwrapped and its query
                // is added directly, so no one-clause nesting appears; the flags used here are
                // fixed and do not follow conjunctive.
                if (query.getType() == FullTextQueryType.BOOLEAN &&
                                        ((CompoundQuery)query).hasSingleClause()) {
                    result.addQuery(((CompoundQuery)query).getSingleQuery(), false, true);
                } else {
                    result.addQuery(query, this.conjunctive, false);
                }
            }
        }
        // Both paths finish through build() on whichever compound holds the result.
        return result.build();
    }

    public void addAll(List<SelectionPredicate> foo) {
        for (SelectionPredicate sp : foo) {
            addClause(sp);
        }
    }

    /**
     * True as soon as any child reports a filter; an empty builder returns false.
     */
    @Override
    public boolean hasPositionalFilter() {
        for (SelectionPredicate sp : clauses) {
            if (sp.hasPositionalFilter()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Treats each child query as a block of alternatives: an ungrouped BOOLEAN compound
     * contributes its clauses, and any other query becomes one plain clause. Each combination that
     * takes one clause per block becomes one positional query in the result, so block sizes 2, 3
     * and 1 give 2 × 3 × 1 = 6 result clauses.
     */
    private CompoundQuery buildConjunction(List<Query> queries, 
                                           ExprOptions.PositionalFiltersOption posFilter,
                                           boolean isOwnPosFilter) {
        List<List<SearchClause>>    inputBlocks;
        CompoundQuery               result;
        List<List<SearchClause>>    andedPairs;
        List<SearchClause>          blocks;
        
        inputBlocks = new ArrayList<>();
        result = new CompoundQuery();
        for (Query q : queries) {
            blocks = new ArrayList<>();
            if (q.getType() == FullTextQueryType.BOOLEAN &&
                                ! ((CompoundQuery)q).isGrouped()) {
                for (SearchClause sc : ((CompoundQuery)q).getClauses()) {
                    blocks.add(sc);
                }
            } else {
                blocks.add(new SearchClause(q, false, false));
            }
            // Only an ungrouped compound with no clauses yields an empty block; skipping it keeps
            // crossProduct from returning no combinations at all.
            if (blocks.size() > 0) {
                inputBlocks.add(blocks);
            }
        }
        // inputBlocks is consumed here, because crossProduct removes its leading blocks.
        andedPairs = crossProduct(inputBlocks);
        for (List<SearchClause> foo : andedPairs) {
            result.addQuery(buildPositionalQuery(foo, posFilter, isOwnPosFilter), false, false);
        }
        return result;
    }
    
    /**
     * Recursively builds the Cartesian product of the blocks and keeps block order inside each
     * combination: [[a, b], [c]] gives [[a, c], [b, c]]. No blocks give an empty list, and a
     * single block gives one singleton list per clause.
     */
    private List<List<SearchClause>> crossProduct(List<List<SearchClause>> inputBlocks) {
        List<List<SearchClause>>    result;
        List<SearchClause>          first;
        List<List<SearchClause>>    restResult;
        List<SearchClause>          subResult;
        
        result = new ArrayList<>();
        if (inputBlocks.size() == 0) {
            return result;
        } else if (inputBlocks.size() == 1) {
            for (SearchClause sc : inputBlocks.get(0)) {
                subResult = new ArrayList<>();
                subResult.add(sc);
                result.add(subResult);
            }
        } else {
            // remove(0) shortens the caller's list, so each recursive call sees one block fewer
            // and recursion stops at a single block.
            first = inputBlocks.remove(0);
            restResult = crossProduct(inputBlocks);
            for (SearchClause sc : first) {
                for (List<SearchClause> foo : restResult) {
                    subResult = new ArrayList<>();
                    subResult.add(sc);
                    subResult.addAll(foo);
                    result.add(subResult);
                }
            }
        }
        return result;
    }

    /**
     * Generate positional query required for a single clause in the
     * final query.
     */
    private CompoundQuery buildPositionalQuery(List<SearchClause> clauseList, 
                                               ExprOptions.PositionalFiltersOption posFilter,
                                               boolean isOwnPosFilter) {
        Query                       query;
        CompoundQuery               result;
        List<IndexedValueSource>    posFilterQueries;
        PositionalFilterQuery       posQuery;
        
        // Prohibited clauses are copied unchanged into the result. Positional filter queries,
        // found directly or one level inside a BOOLEAN compound, are merged into one
        // PositionalFilterQuery that is added last. Clauses of any other query type contribute
        // nothing.
        result = new CompoundQuery();
        posFilterQueries = new ArrayList<>();
        for (SearchClause sc : clauseList) {
            // Prohibited clauses stay as separate clauses beside the merged filter query.
            if (sc.isProhibited()) {
                result.addClause(sc);
                continue;
            }
            query = sc.getQuery();
            if (query.getType() == FullTextQueryType.POSITIONAL_FILTER) {
                posFilterQueries.add((PositionalFilterQuery)query);
            } else if (query.getType() == FullTextQueryType.BOOLEAN) {
                for (SearchClause sub : ((CompoundQuery)query).getClauses()) {
                    Query subQuery = sub.getQuery();
                    // Nested compounds are expected to hold only prohibited clauses and positional
                    // filters; any other clause type would fail the cast below.
                    assert sub.isProhibited() || subQuery.getType() == FullTextQueryType.POSITIONAL_FILTER;
                    if (sub.isProhibited()) {
                        result.addClause(sub);
                    } else {
                        posFilterQueries.add((PositionalFilterQuery) subQuery);
                    }
                }
            } 
        }
        // All collected filters, possibly none if every clause was prohibited, share one query
        // built with the merged filter option.
        posQuery = new PositionalFilterQuery(posFilterQueries, posFilter, isOwnPosFilter);
        result.addQuery(posQuery, true, false);
        return result;
    }
    
    /**
     * Flattens ungrouped BOOLEAN compounds by copying their clauses, with their own flags,
     * straight into the result; grouped compounds and other queries are added whole with both
     * flags false.
     */
    private CompoundQuery buildDisjunction(List<Query> queries) {
        CompoundQuery result;
        
        result = new CompoundQuery();
        for (Query q : queries) {
            if (q.getType() == FullTextQueryType.BOOLEAN &&
                            ! ((CompoundQuery)q).isGrouped()) {
                List<SearchClause> clauses = ((CompoundQuery)q).getClauses();
                for (SearchClause sc : clauses) {
                    result.addClause(sc);
                }
            } else {
                result.addQuery(q, false, false);
            }
        }
        return result;
    }
}
