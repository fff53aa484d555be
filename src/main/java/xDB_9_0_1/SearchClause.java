/*
 * Immutable, serializable value for one clause of a boolean full-text query: the clause's query
 * plus its required and prohibited flags, all fixed at construction.
 */
package xDB_9_0_1;

import java.io.Serializable;

/**
 * One clause of a boolean full-text query: a query that is required, prohibited, or neither
 * (optional).
 */
public final class SearchClause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Query query;
    private final boolean required;
    private final boolean prohibited;

    public SearchClause(final Query query, final boolean required, final boolean prohibited) {
        this.query = query;
        this.required = required;
        this.prohibited = prohibited;
    }

    public Query getQuery() {
        return query;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isProhibited() {
        return prohibited;
    }

    @Override
    public String toString() {
        // Required wins when both flags are set, so the clause prints as "+query"; with neither
        // flag set it prints the query alone.
        return (required ? "+" : prohibited ? "-" : "") + query;
    }
}
