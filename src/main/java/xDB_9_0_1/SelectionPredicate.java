package xDB_9_0_1;

import org.apache.lucene.analysis.Analyzer;

/**
 * A full-text selection of an XQuery (the operand of ftcontains), compiled into a full-text query
 * with the analyzer and the match options in force.
 */
public abstract class SelectionPredicate {

    /**
     * Compiles the selection into a query with the options of its context. A subclass overrides
     * this method or {@link #toPositionalQuery}; each of them falls back on the other.
     */
    public Query compile(XQueryContext context, Analyzer analyzer, ExprOptions options) {
        return toPositionalQuery(context, analyzer, options);
    }

    /**
     * The query of this selection when no positional filter applies. By default it is the query
     * that compile gives.
     */
    public Query toQuery(XQueryContext context, Analyzer analyzer, ExprOptions options) {
        return toPositionalQuery(context, analyzer, options);
    }

    /**
     * The query of this selection where positional filters (window, distance, ordered) may apply.
     */
    public Query toPositionalQuery(XQueryContext context, Analyzer analyzer, ExprOptions options) {
        return compile(context, analyzer, options);
    }

    /**
     * Whether this selection or one inside it carries a positional filter of its own.
     */
    public boolean hasPositionalFilter() {
        return false;
    }

    /**
     * Whether the compiled query may be kept and reused for later evaluations.
     */
    public boolean isCacheable() {
        return false;
    }
}
