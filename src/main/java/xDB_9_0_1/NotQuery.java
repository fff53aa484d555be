/*
 * Full-text query node that negates one child query; it keeps the child given at construction and
 * reports its type as NOT.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;

public class NotQuery implements MinetraFullTextQueryIf.Not, Serializable {

    public NotQuery(final MinetraFullTextQueryIf.Query query) {
        child = query;
    }

    public MinetraFullTextQueryIf.Query getChild() {
        return child;
    }

    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.NOT;
    }

    /**
     * Stores whatever was passed, null included; the constructor does not check it.
     */
    private MinetraFullTextQueryIf.Query child;
}
