package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;
import java.util.Set;

import org.apache.lucene.search.Similarity;

/**
 * A full-text query of the engine. A query is built from a query string or from the full-text
 * selections of an XQuery, bound to its context, and then searched against a full-text index or
 * against the token index of a single text. Queries are sent to a server as serialized objects.
 */
public abstract class Query implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The similarity that scores the matches; Lucene's default until one is set. */
    private Similarity similarity = Similarity.getDefault();

    /** Whether matches are scored; without scores every match counts 1. */
    private boolean calculateScores;

    /**
     * The kind of this query.
     */
    public abstract FullTextQueryType getType();

    /**
     * The query in the form that index plugins take.
     */
    public abstract MinetraFullTextQueryIf.Query toExternal();

    /**
     * A deep copy of this query with the same settings.
     */
    public abstract Query duplicate();

    /**
     * The cursor over the values that match this query in the given index. A null result means no
     * value matches.
     */
    public abstract ScoredCursor lookup(NamedResolver index);

    /**
     * Runs this query against the given index.
     */
    public IndexResult search(NamedResolver index) {
        ScoredCursor cursor = lookup(index);
        if (cursor != null) {
            cursor.setSimilarity(similarity);
            cursor.setTopLevel(true);
        }
        return cursor;
    }

    /**
     * Binds the query to the context it is evaluated in; the terms of the query are made known
     * to the context.
     */
    public void bindContext(XQueryContext context) {
    }

    /**
     * Adds the index terms this query looks for to the given set.
     */
    public void collectTerms(NamedResolver index, Set<String> terms) {
    }

    /**
     * A query is compound when it combines more than one term.
     */
    public boolean isCompound() {
        return false;
    }

    /**
     * Returns the query to run against an index that keeps the rotations of its terms (see
     * FullTextIndex.rotations): a term is then stored after a terminator character, and a
     * wildcard is looked up by the rotation with the longest fixed part. Queries that hold no term
     * return themselves.
     */
    public Query rewrite() {
        return this;
    }

    public Similarity getSimilarity() {
        return similarity;
    }

    public void setSimilarity(Similarity similarity) {
        this.similarity = similarity != null ? similarity : Similarity.getDefault();
    }

    public boolean isCalculateScores() {
        return calculateScores;
    }

    public void setCalculateScores(boolean calculate) {
        this.calculateScores = calculate;
    }

    /**
     * Gives the target the similarity and the scoring flag of the source.
     */
    public void copySettings(Query source) {
        setSimilarity(source.getSimilarity());
        setCalculateScores(source.isCalculateScores());
    }
}
