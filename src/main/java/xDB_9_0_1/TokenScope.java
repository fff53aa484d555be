/*
 * Keeps a chain of token sets in insertion order. Adding a token to a scope also adds it to every
 * ancestor, so each scope gathers the tokens added through itself and any scope below it.
 * Duplicates are stored once.
 */
package xDB_9_0_1;

import com.google.common.collect.Sets;

import java.util.Collection;

public final class TokenScope {
    private final TokenScope parent;

    private final Collection<String> tokens = Sets.newLinkedHashSet();

    public TokenScope(final TokenScope parent) {
        this.parent = parent;
    }

    public Collection<String> getTokens() {
        return this.tokens;
    }

    public void addToken(final String token) {
        for (TokenScope tokenScope = this; tokenScope != null; tokenScope = tokenScope.parent)
            tokenScope.tokens.add(token);
    }

}
