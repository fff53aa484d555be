/*
 * A serializable full-text query of type MILD_NOT. It holds a search query and a not-in query,
 * both set once in the constructor and returned as given.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;

/**
 * Full-text mild-not query made of a search query and a not-in query.
 */

public class MildNotQuery implements MinetraFullTextQueryIf.MildNot, Serializable {
    private final MinetraFullTextQueryIf.Query searchQuery;
    private final MinetraFullTextQueryIf.Query notInQuery;

    /**
     * No checks are made, so either query may be null and is handed back as null.
     */
    public MildNotQuery(MinetraFullTextQueryIf.Query searchQueryTree, MinetraFullTextQueryIf.Query notInTree) {
        this.searchQuery = searchQueryTree;
        this.notInQuery = notInTree;
    }

    public MinetraFullTextQueryIf.Query getNotInQuery() {
        return notInQuery;
    }

    public MinetraFullTextQueryIf.Query getSearchQuery() {
        return searchQuery;
    }

    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.MILD_NOT;
    }
}
