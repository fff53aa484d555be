/*
 * Lets an ANTLR parser read tokens from a TokenSource, pulling each one only when first needed and
 * keeping every token in a list so it can look ahead, mark and rewind. index points at the next
 * token to consume, and LT, LA and get fill the buffer up to the index they are asked for. Once
 * the end token (type -1) has been read, the source is never asked again, and any later position
 * maps to that last token.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;
import org.antlr.runtime.TokenStream;

public final class BufferedTokenStream
    implements TokenStream
{
    private final TokenSource source;
    private final List<Token> tokens = new ArrayList<Token>();
    private int index;
    private boolean eof;
    /**
     * Only one mark is held: each mark() overwrites it, and rewind() with no argument returns to
     * it.
     */
    private int markedIndex;

    public BufferedTokenStream(TokenSource source) {
        this.source = source;
    }

    public void consume() {
        // Stops on the end token, so index never moves past it.
        if (LA(1) != -1)
            index++;
    }

    public int LA(int i) {
        Token token = LT(i);
        return token != null ? token.getType() : -1;
    }

    public int mark() {
        markedIndex = index;
        return markedIndex;
    }

    public int index() {
        return index;
    }

    public void rewind(int marker) {
        index = marker;
    }

    public void rewind() {
        index = markedIndex;
    }

    /**
     * Nothing is freed, because every token stays buffered for the life of the stream.
     */
    public void release(int marker) {
    }

    public void seek(int i) {
        index = i;
    }

    public int size() {
        throw new UnsupportedOperationException();
    }

    public Token LT(int k) {
        if (k > 0) {
            // LT(1) is the token at index: with index 5, LT(2) reads buffered token 6.
            int i = (index + k) - 1;
            return get(i);
        }
        if (0 > k) {
            // With index 5, LT(-1) gives token 4; any position before the start gives null.
            int i = index + k;
            return i < 0 ? null : get(i);
        }
        return null;
    }

    public Token get(int i) {
        fillBuffer(i);
        // A request past the end falls back to the end token, which is the last one buffered.
        i = clampIndex(i);
        return tokens.get(i);
    }

    public TokenSource getTokenSource() {
        return source;
    }

    public String toString(int start, int stop) {
        if (start < 0 || stop < 0)
            return null;
        fillBuffer(stop);
        stop = clampIndex(stop);
        StringBuilder buf = new StringBuilder();
        for (int i = start; i <= stop; i++) {
            Token t = tokens.get(i);
            buf.append(t.getText());
        }

        return buf.toString();
    }

    /**
     * Pulls tokens until position i is buffered or the end token has been added.
     */
    private void fillBuffer(int i) {
        if (eof)
            return;
        do {
            if (i < tokens.size())
                break;
            Token next = source.nextToken();
            tokens.add(next);
            if (next.getType() == -1) {
                eof = true;
                break;
            }
        } while (true);
    }

    private int clampIndex(int i) {
        if (i < tokens.size())
            return i;
        return tokens.size() - 1;
    }

    /**
     * Converts tokens to their buffer positions and joins the text of all tokens from start to
     * stop.
     */
    public String toString(Token start, Token stop) {
        if (start == null || stop == null)
            return null;
        return toString(start.getTokenIndex(), stop.getTokenIndex());
    }

    public String getSourceName() {
        return source.getSourceName();
    }
}
