package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;

/**
 * A single term of a full-text query in the form index plugins take. Wildcards in the token are
 * written as a regular expression.
 */
public class Term implements MinetraFullTextQueryIf.Term, Serializable {

    private static final long serialVersionUID = 1L;

    private final String token;
    private final boolean fuzzy;

    public Term(final String token, final boolean fuzzy) {
        this.token = token;
        this.fuzzy = fuzzy;
    }

    public String getToken() {
        return token;
    }

    /**
     * Terms come out of the analyzer, so they are matched as they are.
     */
    public boolean isCaseSensitive() {
        return true;
    }

    public boolean isFuzzy() {
        return fuzzy;
    }

    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.TERM;
    }

    @Override
    public String toString() {
        return fuzzy ? token + "~" : token;
    }
}
