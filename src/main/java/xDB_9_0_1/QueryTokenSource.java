package xDB_9_0_1;

/**
 * A source of query tokens. At the end of the input it returns a token of kind 0.
 */
public interface QueryTokenSource {

    QueryToken nextToken();
}
