package xDB_9_0_1;

/**
 * A token of a full-text query string, as the token manager reads it.
 */
public class QueryToken {

    /** The kind of the token, one of the kinds of {@link QueryTokenManager}; 0 is the end. */
    public int kind;

    /** The text of the token. */
    public String image;

    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    /** The token after this one, once the parser has read it. */
    public QueryToken next;

    public QueryToken() {
    }

    public QueryToken(final int kind, final String image) {
        this.kind = kind;
        this.image = image;
    }

    public static QueryToken newToken(final int kind, final String image) {
        return new QueryToken(kind, image);
    }

    @Override
    public String toString() {
        return image;
    }
}
