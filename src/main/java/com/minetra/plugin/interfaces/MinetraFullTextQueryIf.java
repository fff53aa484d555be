package com.minetra.plugin.interfaces;

import java.util.List;

/**
 * A full text query is a tree of Query nodes; getType tells which sub-interface a node implements.
 */
public interface MinetraFullTextQueryIf {

    /**
     * Each constant pairs with a nested interface: TERM with Term, PHRASE with Phrase, AND with
     * And, OR with Or, NOT with Not, MILD_NOT with MildNot, POS_FILTER with PositionalFilter.
     */
    public static enum QueryType {
        TERM,
        /**
         * A Phrase's slop is the number of other tokens allowed between consecutive terms; with
         * slop 1, "quick fox" also matches "quick brown fox".
         */
        PHRASE,
        AND,
        OR,
        /**
         * NOT has exactly one child, while MILD_NOT has a search query that must match and a
         * not-in query that must not.
         */
        NOT,
        MILD_NOT,
        POS_FILTER
    }

    /**
     * A node of a full text query.
     */
    public interface Query {

        /**
         * Gets the type of this query. The type can be any of the following:
         * <ul>
         * <li>Term: a query on a single term/token</li>
         * <li>Phrase: a query on two or more consecutive terms</li>
         * <li>And: a query where all the children must be true</li>
         * <li>Or: a query where at least one of the children must be true</li>
         * <li>Not: a query with one child that must not be present</li>
         * <li>MildNot: a query with a search query that must be present and a query that must not be present</li>
         * <li>PosFilter: a set of children and the distance amongst them</li>
         * </ul>
         * @return the type of this query
         */
        QueryType getType();
    }

    /**
     * A query on a single term.
     */
    public interface Term extends Query {

        /**
         * Gets the term to search on.
         * @return the token to search on
         */
        String getToken();

        /**
         * Gets the case sensitivity of this query.
         * @return whether the term is matched case sensitively
         */
        boolean isCaseSensitive();

        /**
         * Whether the term query returns for an approximate match
         * @return whether the term may be matched approximately
         */
        boolean isFuzzy();
    }

    /**
     * A query on a sequence of terms.
     */
    public interface Phrase extends Query {

        /**
         * Gets the terms in this phrase.
         * @return the terms in the phrase
         */
        List<Term> getTerms();

        /**
         * Gets the slop of this query. This value will indicate the number of other tokens
         * allowed between two consecutive terms of this phrase.
         * @return the slop of this query
         */
        int getSlop();
    }

    /**
     * The children of an And query must all be true in order for this query to be true.
     */
    public interface And extends Query {

        /**
         * Gets the queries that are associated with this And.
         * @return the child queries of this And
         */
        List<Query> getChildren();
    }

    /**
     * At least one of the children of an Or query must be true in order for this query to be true.
     */
    public interface Or extends Query {

        /**
         * Gets the queries that are associated with this Or.
         * @return the child queries of this Or
         */
        List<Query> getChildren();
    }

    /**
     * The not query can have only one child. This child must not be true in order for this query
     * to be true.
     */
    public interface Not extends Query {

        /**
         * Returns the query that must be false for this query to be true
         * @return the not query
         */
        Query getChild();
    }

    /**
     * A mild not contains two children. The first, positive will have to be true; the second, negative,
     * must not be present in order for this query to be true.
     */
    public interface MildNot extends Query {

        /**
         * Gets the query that must be active for this query to be true.
         * @return the search query
         */
        Query getSearchQuery();

        /**
         * Gets the query that must not be active for this query to be true.
         * @return the not in query
         */
        Query getNotInQuery();
    }

    /**
     * A query whose children must match within positional constraints.
     */
    public interface PositionalFilter extends Query {
        /**
         * The order, window and distance settings below apply to these children.
         */
        public List<Query> getChildren();

        /**
         * Gets whether this list contains a ordered set of items or not.
         * @return true if this positional list must be in order
         */
        boolean getOrderedFilter();

        /**
         * Gets the window filter of this query.
         * @return the window filter
         */
        int getWindowFilter();

        /**
         * With getMaxDistanceFilter, this gives the lower and upper bound on the distance among
         * the children.
         */
        int getMinDistanceFilter();

        int getMaxDistanceFilter();

        /**
         * Gets whether this query has a positional filter of its own.
         * @return whether this Query has a positional filter belonging to it.
         */
        boolean isOwnPositionalFilter();
    }

}
