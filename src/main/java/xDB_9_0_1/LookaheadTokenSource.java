/*
 * Wraps a token source to allow one token of lookahead. peekToken skips tokens on channel 99 and
 * holds the next token, which nextToken then returns before reading from the source again.
 * nextToken called with nothing held passes tokens straight through, including those on channel
 * 99.
 */
package xDB_9_0_1;

import org.antlr.runtime.Token;
import org.antlr.runtime.TokenSource;

public class LookaheadTokenSource implements TokenSource
{
    private final TokenSource source;
    private Token lookahead;

    public LookaheadTokenSource(TokenSource source) {
        this.source = source;
    }

    public Token nextToken() {
        if (lookahead == null)
            return source.nextToken();
        Token next = lookahead;
        lookahead = null;
        return next;
    }

    public Token peekToken() {
        if (lookahead == null) {
            do
                lookahead = source.nextToken(); while (lookahead.getChannel() == 99);
        }
        return lookahead;
    }

    public String getSourceName() {
        return source.getSourceName();
    }
}
