/*
 * Pairs a term's text with its token position. Ordering, equality and hash all use both fields, so
 * equal terms always compare as zero.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraExternalIndexIf;

/**
 * A term of a text together with its token position. Terms compare by their text, then by their
 * position.
 */
public final class PositionedTerm implements MinetraExternalIndexIf.TextToken, Comparable<PositionedTerm> {

    private static final long serialVersionUID = 1L;

    private final String token;
    private final int position;

    public PositionedTerm(final String token, final int position) {
        this.token = token;
        this.position = position;
    }

    public String getToken() {
        return token;
    }

    public int getPosition() {
        return position;
    }

    public int compareTo(final PositionedTerm other) {
        // Text decides first: "a@5" sorts before "b@1", and "a@2" before "a@5".
        final int c = token.compareTo(other.token);
        if (c != 0) {
            return c;
        }
        // Compares without subtracting, so extreme positions cannot overflow and flip the sign.
        return position < other.position ? -1 : (position == other.position ? 0 : 1);
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof PositionedTerm)) {
            return false;
        }
        final PositionedTerm other = (PositionedTerm) obj;
        // Agrees with compareTo: both fields must match.
        return position == other.position && token.equals(other.token);
    }

    @Override
    public int hashCode() {
        // For example, a term with text t at position 2 hashes to t.hashCode() * 31 + 2.
        return token.hashCode() * 31 + position;
    }

    @Override
    public String toString() {
        // Renders as text@position, for example "word@3".
        return token + "@" + position;
    }
}
