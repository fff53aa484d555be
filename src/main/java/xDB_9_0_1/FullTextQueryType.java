package xDB_9_0_1;

/**
 * Kinds of full-text queries supported.
 */
public enum FullTextQueryType {
    TERM, PREFIX, WILDCARD, PHRASE, FUZZY, BOOLEAN, MILD_NOT, POSITIONAL_FILTER
}
