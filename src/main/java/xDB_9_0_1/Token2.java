package xDB_9_0_1;

/**
 * A token of a full-text query string, as the token manager reads it.
 */
public class Token2 {

    /** The kind of the token, one of the kinds of {@link QueryTokenManager}; 0 is the end. */
    public int kind;

    /** The text of the token. */
    public String image;

    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;

    /** The token after this one, once the parser has read it. */
    public Token2 next;

    public Token2() {
    }

    public Token2(final int kind, final String image) {
        this.kind = kind;
        this.image = image;
    }

    public static Token2 newToken(final int kind, final String image) {
        return new Token2(kind, image);
    }

    @Override
    public String toString() {
        return image;
    }
}
