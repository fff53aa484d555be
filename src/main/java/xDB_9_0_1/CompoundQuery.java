/*
 * Holds an ordered list of full-text clauses, each a query with required and prohibited flags, and
 * turns them into one cursor of matching value ids. Similarity and score settings given to the
 * compound are pushed down to every clause query, so clauses score alike. lookup asks each clause
 * query for its own cursor, threads these into three linked chains (required, optional,
 * prohibited) and hands them to BooleanScorer. BooleanScorer moves the cursors forward together in
 * increasing id order, dropping prohibited ids and scoring each hit. Callers use the usual hasNext
 * then nextId order, reading getScore after each nextId.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.search.Similarity;

/**
 * A boolean combination of full-text queries. A value matches when it matches every required
 * clause, no prohibited clause, and, if there is no required clause, at least one optional
 * clause. The score of a match adds up the scores of the clauses it matches, weighted by the
 * share of the clauses matched.
 */
public class CompoundQuery extends Query {

    private static final long serialVersionUID = 1L;

    private final List<SearchClause> clauses = new ArrayList<SearchClause>();

    public CompoundQuery() {
    }

    /**
     * copySettings runs once per add, so a clause added later still gets this query's settings,
     * while setSimilarity and setCalculateScores reach clauses that are already there.
     */
    public void addClause(final SearchClause clause) {
        clauses.add(clause);
        clause.getQuery().copySettings(this);
    }

    public void addQuery(final Query query, final boolean required, final boolean prohibited) {
        addClause(new SearchClause(query, required, prohibited));
    }

    /**
     * The query to run: a single clause that is not prohibited stands for itself, any other
     * combination for this query.
     */
    public Query build() {
        // With one required or optional clause, its query runs bare. A single prohibited clause
        // stays wrapped: lookup then finds no positive clause and returns null, so nothing
        // matches.
        if (clauses.size() == 1 && !clauses.get(0).isProhibited()) {
            return clauses.get(0).getQuery();
        }
        return this;
    }

    /** The live list of clauses. */
    public List<SearchClause> getClauses() {
        // Clauses added straight to this list skip addClause, so copySettings is not applied to
        // them.
        return clauses;
    }

    public boolean hasSingleClause() {
        return clauses.size() == 1;
    }

    /**
     * Needs at least one clause; on an empty list get(0) throws IndexOutOfBoundsException.
     */
    public Query getSingleQuery() {
        return clauses.get(0).getQuery();
    }

    /**
     * A query with a required clause is grouped: it must be taken as a whole. The clauses of an
     * ungrouped query are alternatives that may be taken apart.
     */
    public boolean isGrouped() {
        for (SearchClause clause : clauses) {
            if (clause.isRequired()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FullTextQueryType getType() {
        return FullTextQueryType.BOOLEAN;
    }

    @Override
    public boolean isCompound() {
        return true;
    }

    @Override
    public MinetraFullTextQueryIf.Query toExternal() {
        return FullTextQueryBuilder.combineClauses(clauses);
    }

    @Override
    public void setSimilarity(final Similarity similarity) {
        super.setSimilarity(similarity);
        for (SearchClause clause : clauses) {
            clause.getQuery().setSimilarity(similarity);
        }
    }

    @Override
    public void setCalculateScores(final boolean calculate) {
        super.setCalculateScores(calculate);
        for (SearchClause clause : clauses) {
            clause.getQuery().setCalculateScores(calculate);
        }
    }

    @Override
    public void bindContext(final XQueryContext context) {
        for (SearchClause clause : clauses) {
            clause.getQuery().bindContext(context);
        }
    }

    /**
     * Prohibited clauses contribute no terms.
     */
    @Override
    public void collectTerms(final NamedResolver index, final Set<String> terms) {
        for (SearchClause clause : clauses) {
            if (!clause.isProhibited()) {
                clause.getQuery().collectTerms(index, terms);
            }
        }
    }

    @Override
    public Query rewrite() {
        final CompoundQuery copy = new CompoundQuery();
        for (SearchClause clause : clauses) {
            copy.addQuery(clause.getQuery().rewrite(), clause.isRequired(), clause.isProhibited());
        }
        copy.copySettings(this);
        return copy;
    }

    @Override
    public Query duplicate() {
        final CompoundQuery copy = new CompoundQuery();
        for (SearchClause clause : clauses) {
            copy.addQuery(clause.getQuery().duplicate(), clause.isRequired(), clause.isProhibited());
        }
        copy.copySettings(this);
        return copy;
    }

    /**
     * Returns null when nothing can match: a required clause without matches, or no clause that
     * is required or optional.
     */
    @Override
    public ScoredCursor lookup(final NamedResolver index) {
        ScorerClause required = null;
        ScorerClause optional = null;
        ScorerClause prohibited = null;
        int positiveCount = 0;
        // Walking from the last clause to the first and prepending each ScorerClause leaves every
        // chain in clause order. positiveCount also counts optional clauses that have no cursor.
        // So a required A that matches beside an optional B that has no matches gives coord(1, 2)
        // and not coord(1, 1).
        for (int i = clauses.size() - 1; i >= 0; i--) {
            final SearchClause clause = clauses.get(i);
            final ScoredCursor cursor = clause.getQuery().lookup(index);
            if (clause.isProhibited()) {
                // A prohibited clause with no cursor rules out nothing and is left out of the
                // chain.
                if (cursor != null) {
                    prohibited = new ScorerClause(cursor, true, prohibited, 0);
                }
                continue;
            }
            positiveCount++;
            if (clause.isRequired()) {
                // No value can meet every required clause, so the result is null and the later
                // clauses are not looked up.
                if (cursor == null) {
                    return null;
                }
                required = new ScorerClause(cursor, false, required, 1);
            } else if (cursor != null) {
                optional = new ScorerClause(cursor, false, optional, 0);
            }
        }
        if (required == null && optional == null) {
            return null;
        }
        return new BooleanScorer(required, optional, prohibited, positiveCount, isCalculateScores(), getSimilarity());
    }

    @Override
    public String toString() {
        return "(" + CompoundQuery.class.getSimpleName() + ":" + clauses + ")";
    }

    /**
     * Walks the clause cursors in step, in increasing value order.
     */
    private static final class BooleanScorer implements ScoredCursor {
        private final ScorerClause required;
        private final ScorerClause optional;
        private final ScorerClause prohibited;
        private final int positiveCount;
        private final boolean needsScore;
        private Similarity similarity;
        private boolean topLevel = true;

        private boolean started;
        /** The value found by hasNext and not yet handed out, or -1. */
        private long pending = -1L;
        /** The value last handed out; the clauses standing on it move on the next hasNext. */
        private long last = -1L;
        private double pendingScore;
        private double score;

        BooleanScorer(final ScorerClause required, final ScorerClause optional, final ScorerClause prohibited,
                final int positiveCount, final boolean needsScore, final Similarity similarity) {
            this.required = required;
            this.optional = optional;
            this.prohibited = prohibited;
            this.positiveCount = positiveCount;
            this.needsScore = needsScore;
            setSimilarity(similarity);
        }

        /**
         * Each cursor is moved once onto its first value. Clause scorers are marked not top-level,
         * so queryNorm is applied only once, by the outer scorer in computeScore.
         */
        private void start() {
            started = true;
            for (ScorerClause c = required; c != null; c = c.next) {
                c.scorer.setTopLevel(false);
                c.next();
            }
            for (ScorerClause c = optional; c != null; c = c.next) {
                c.scorer.setTopLevel(false);
                c.next();
            }
            for (ScorerClause c = prohibited; c != null; c = c.next) {
                c.next();
            }
        }

        /**
         * Only required and optional clauses move here. Prohibited cursors are moved lazily by
         * isProhibited, up to each new target.
         */
        private void moveFrom(final long value) {
            for (ScorerClause c = required; c != null; c = c.next) {
                if (c.currentDoc == value) {
                    c.next();
                }
            }
            for (ScorerClause c = optional; c != null; c = c.next) {
                if (c.currentDoc == value) {
                    c.next();
                }
            }
        }

        /**
         * Calling this again returns the cached pending value without moving anything. The clauses
         * standing on the value handed out last move only now, so values are neither skipped nor
         * returned twice.
         */
        public boolean hasNext() {
            if (pending != -1L) {
                return true;
            }
            if (!started) {
                start();
            } else if (last != -1L) {
                moveFrom(last);
                last = -1L;
            }
            while (true) {
                long target;
                // Required clauses intersect. The target is the highest current id; each required
                // cursor moves up to it, and if any cursor passes it the loop tries again with the
                // new highest. Example: A at 3 and B at 5 give target 5; A moves to 6, so the next
                // pass uses target 6. A currentDoc of Long.MAX_VALUE is treated as an exhausted
                // cursor.
                if (required != null) {
                    target = Long.MIN_VALUE;
                    for (ScorerClause c = required; c != null; c = c.next) {
                        target = Math.max(target, c.currentDoc);
                    }
                    if (target == Long.MAX_VALUE) {
                        return false;
                    }
                    boolean aligned = true;
                    for (ScorerClause c = required; c != null; c = c.next) {
                        while (c.currentDoc < target) {
                            c.next();
                        }
                        if (c.currentDoc != target) {
                            aligned = false;
                        }
                    }
                    if (!aligned) {
                        continue;
                    }
                    // Optional cursors are only brought up to the target, so that computeScore can
                    // see which of them stand on it; they never choose the target here.
                    for (ScorerClause c = optional; c != null; c = c.next) {
                        while (c.currentDoc < target) {
                            c.next();
                        }
                    }
                } else {
                    // With no required clause the optional clauses form a union, and the target is
                    // the smallest current id among them.
                    target = Long.MAX_VALUE;
                    for (ScorerClause c = optional; c != null; c = c.next) {
                        target = Math.min(target, c.currentDoc);
                    }
                    if (target == Long.MAX_VALUE) {
                        return false;
                    }
                }
                // Every clause standing on a prohibited id moves past it, and the search starts
                // again from the new positions.
                if (isProhibited(target)) {
                    moveFrom(target);
                    continue;
                }
                pending = target;
                pendingScore = needsScore ? computeScore(target) : 1.0;
                return true;
            }
        }

        private boolean isProhibited(final long target) {
            for (ScorerClause c = prohibited; c != null; c = c.next) {
                while (c.currentDoc < target) {
                    c.next();
                }
                if (c.currentDoc == target) {
                    return true;
                }
            }
            return false;
        }

        /**
         * All required clauses stand on the target, so each one counts. Example: positiveCount 3,
         * required scores 0.5 and 0.2, and one optional clause on the target scoring 0.3 give a
         * sum of 1.0 times coord(3, 3).
         */
        private double computeScore(final long target) {
            double sum = 0.0;
            int matched = 0;
            for (ScorerClause c = required; c != null; c = c.next) {
                sum += c.getScore();
                matched++;
            }
            for (ScorerClause c = optional; c != null; c = c.next) {
                if (c.currentDoc == target) {
                    sum += c.getScore();
                    matched++;
                }
            }
            // Math.max keeps the coord denominator at 1 or more.
            double result = sum * similarity.coord(matched, Math.max(positiveCount, 1));
            // Query normalisation is applied only by a top-level scorer with a positive weight
            // sum, since a zero sum would give no usable norm.
            if (topLevel) {
                final float weights = sumOfSquaredWeights();
                if (weights > 0.0f) {
                    result *= similarity.queryNorm(weights);
                }
            }
            return result;
        }

        /**
         * Throws NoSuchElementException when no value is left. Clearing pending while keeping last
         * makes the next hasNext move the clauses standing on this value.
         */
        public long nextId() {
            if (!hasNext()) {
                throw new java.util.NoSuchElementException();
            }
            last = pending;
            pending = -1L;
            score = pendingScore;
            return last;
        }

        /**
         * The score of the value last returned by nextId; it is 0.0 before the first nextId.
         */
        public double getScore() {
            return score;
        }

        public void setTopLevel(final boolean isTopLevel) {
            this.topLevel = isTopLevel;
        }

        public float sumOfSquaredWeights() {
            float sum = 0.0f;
            for (ScorerClause c = required; c != null; c = c.next) {
                sum += (float) c.getSumOfSquaredWeights();
            }
            for (ScorerClause c = optional; c != null; c = c.next) {
                sum += (float) c.getSumOfSquaredWeights();
            }
            return sum;
        }

        public void setSimilarity(final Similarity sim) {
            // A null similarity falls back to Similarity.getDefault(). Only required and optional
            // scorers receive it, since prohibited clauses add nothing to a score.
            this.similarity = sim != null ? sim : Similarity.getDefault();
            for (ScorerClause c = required; c != null; c = c.next) {
                c.scorer.setSimilarity(this.similarity);
            }
            for (ScorerClause c = optional; c != null; c = c.next) {
                c.scorer.setSimilarity(this.similarity);
            }
        }
    }
}
