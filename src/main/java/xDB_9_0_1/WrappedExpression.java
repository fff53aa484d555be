/*
 * Compiles the wrapped predicate with its own options merged with the caller's, then wraps the
 * resulting query in a CompoundQuery; the expression reports itself as cacheable.
 */
package xDB_9_0_1;

import org.apache.lucene.analysis.Analyzer;

/**
 * wrapped expression
 */
public class WrappedExpression extends SelectionPredicate {

    private SelectionPredicate source;
    private ExprOptions options;

    /**
     * constructor
     */
    public WrappedExpression(SelectionPredicate source,
                             ExprOptions options) {
        super();
        this.source = source;
        this.options = options;
    }

    /**
     * compile
     */
    @Override
    public Query compile(XQueryContext context,
                         Analyzer analyzer,
                         ExprOptions options)
        {
        ExprOptions finalOptions = ExprOptions.merge(this.options, options, context);
        // Positional filters are dropped from the merged options before the source is compiled, so
        // the source never receives them.
        finalOptions.removePositionalFilters();

        Query query =
            source.compile(context,
                           analyzer,
                           finalOptions);

        CompoundQuery wrapper = new CompoundQuery();
        wrapper.addQuery(query, false, true);

        return wrapper;
    }

    @Override
    public boolean isCacheable() { return true; }
}
