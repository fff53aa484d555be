/*
 * Scores documents that contain every term of a phrase by moving term position cursors in step.
 * The constructor opens one cursor per term, advances each to its first document and links them
 * into a chain in the order the queue yields them. If any term has no documents, the queue is null
 * and nothing matches. hasNext calls advance, which moves cursors until all of them sit on the
 * same document, and the subclass's computeFreq then decides whether the phrase occurs there.
 * nextId hands out that document, and the score is computed lazily from the frequency and the text
 * length.
 */
package xDB_9_0_1;

import java.util.Iterator;

import org.apache.lucene.search.Similarity;

public abstract class PhraseScorer implements ScoredCursor
{
    public final TermCursorQueue subScorers;
    public TermPositionCursor firstScorer;
    public TermPositionCursor lastScorer;
    private boolean hasMore;
    private boolean firstPass;
    /**
     * A value of 0 means no document is held.
     */
    private long currentDoc;
    public Similarity similarity;
    private double score;
    private boolean scoreValid;
    public boolean needsScore;
    /**
     * A value of -1 means not yet computed for the current document; advance resets it.
     */
    private float sumWeights;
    private float freq;
    private boolean normalize;
    /**
     * A value of -1 means not yet fetched for the current document.
     */
    private int cachedTextLength;
    
    public PhraseScorer(final IndexValueSource[] tps, final int[] offsets, final int[] queryPositions, final boolean needsScore, final Similarity similarity) {
        this.hasMore = true;
        this.firstPass = true;
        this.normalize = true;
        this.cachedTextLength = -1;
        this.subScorers = createQueue(tps, offsets, queryPositions);
        this.setSimilarity(similarity);
        this.needsScore = needsScore;
        // A null queue means some term had no documents, so the chain is never built and advance
        // returns 0.
        if (this.subScorers != null) {
            this.pqToList();
        }
    }
    
    /**
     * The constructor calls this before pqToList polls the cursors out of subScorers, so each
     * cursor receives the similarity there.
     */
    public void setSimilarity(final Similarity similarity) {
        this.similarity = similarity;
        if (this.subScorers != null) {
            final Iterator<TermPositionCursor> iter = this.subScorers.iterator();
            while (iter.hasNext()) {
                final TermPositionCursor cursor = iter.next();
                if (cursor != null) {
                    cursor.setSimilarity(similarity);
                }
            }
        }
    }
    
    public void setTopLevel(final boolean topLevel) {
        // The flag is passed as the normalize argument to ScoreCalculator.
        this.normalize = topLevel;
    }
    
    /**
     * The arrays are read in parallel, so offsets and queryPositions must be at least as long as
     * tps. The method returns null as soon as one cursor has no first document.
     */
    private static TermCursorQueue createQueue(final IndexValueSource[] tps, final int[] offsets, final int[] queryPositions) {
        final TermCursorQueue queue = new TermCursorQueue();
        for (int i = 0; i < tps.length; ++i) {
            final TermPositionCursor cursor = new TermPositionCursor(tps[i], offsets[i], queryPositions[i]);
            if (!cursor.next()) {
                return null;
            }
            queue.add(cursor);
        }
        return queue;
    }
    
    public boolean hasNext() {
        // The method advances only when no document is held, so repeated hasNext calls without
        // nextId do not skip documents.
        if (this.currentDoc == 0L) {
            this.currentDoc = this.advance();
        }
        return this.currentDoc != 0L;
    }
    
    /**
     * Hands out the held document and clears it, so the next hasNext call advances.
     */
    public long nextId() {
        final long result = this.currentDoc;
        this.currentDoc = 0L;
        return result;
    }
    
    public double getScore() {
        // When scores are not needed, every match scores 1.0 and nothing is computed.
        if (!this.needsScore) {
            return 1.0;
        }
        // The score is computed at most once per document, because advance clears scoreValid.
        if (!this.scoreValid) {
            this.computeScore();
        }
        return this.score;
    }
    
    private void computeScore() {
        // A negative value means advance reset it and no sum has been computed for this document
        // yet.
        if (this.sumWeights < 0.0f) {
            this.sumWeights = this.computeSumOfSquaredWeights();
        }
        this.score = ScoreCalculator.computeScore(this.getTextLength(), this.freq, this.similarity, this.normalize, this.sumWeights);
        this.scoreValid = true;
    }
    
    public abstract float computeSumOfSquaredWeights();
    
    public float sumOfSquaredWeights() {
        // The sum is recomputed on each call until the current document's score is valid. After
        // that, the value cached by computeScore is returned.
        if (!this.scoreValid && this.needsScore) {
            this.sumWeights = this.computeSumOfSquaredWeights();
        }
        return this.sumWeights;
    }
    
    private long advance() {
        // The subclass prepares its scorers first, and then all per-document state is cleared
        // before a new candidate is looked for.
        this.prepareScorers();
        long result = 0L;
        this.freq = 0.0f;
        this.score = 0.0;
        this.scoreValid = false;
        this.cachedTextLength = -1;
        this.sumWeights = -1.0f;
        if (this.subScorers != null) {
            while (result == 0L && this.hasMore) {
                // The first pass uses the documents that createQueue already moved to. Later
                // passes first move the tail cursor past the document returned last time.
                if (this.firstPass) {
                    this.firstPass = false;
                }
                else {
                    this.hasMore = this.lastScorer.next();
                    if (!this.hasMore) {
                        return 0L;
                    }
                }
                // The head is moved forward until it reaches the tail's document and is then
                // rotated to the tail. The loop ends once the new head is no longer behind the
                // tail.
                while (this.firstScorer.currentValue < this.lastScorer.currentValue) {
                    do {
                        this.hasMore = this.firstScorer.next();
                        if (this.hasMore && this.needsScore) {
                            // The text length is cached from the head cursor as it moves.
                            this.cachedTextLength = this.firstScorer.getTextLength();
                        }
                    } while (this.firstScorer.currentValue < this.lastScorer.currentValue);
                    this.firstToLast();
                    if (!this.hasMore) {
                        return 0L;
                    }
                }
                if (this.needsScore) {
                    this.firstScorer.getTextLength();
                }
                this.freq = this.computeFreq();
                // A near-zero frequency means the terms share the document but the phrase does not
                // match, so the outer loop moves on to the next candidate.
                if (this.freq > 1.0E-7) {
                    result = this.firstScorer.currentValue;
                }
            }
        }
        return result;
    }
    
    public int getTextLength() {
        // The text length is fetched from the head cursor only once per document.
        if (this.cachedTextLength == -1) {
            this.cachedTextLength = this.firstScorer.getTextLength();
        }
        return this.cachedTextLength;
    }
    
    public abstract float computeFreq();
    
    public abstract void prepareScorers();
    
    /**
     * Links the cursors through nextCursor in poll order. The first cursor polled becomes the head
     * and the last becomes the tail.
     */
    public final void pqToList() {
        this.firstScorer = null;
        this.lastScorer = null;
        TermPositionCursor cursor;
        while ((cursor = this.subScorers.poll()) != null) {
            if (this.lastScorer != null) {
                this.lastScorer.nextCursor = cursor;
            }
            else {
                this.firstScorer = cursor;
            }
            this.lastScorer = cursor;
            cursor.nextCursor = null;
        }
    }
    
    /**
     * Rotates the head to the tail; for example, the chain A→B→C becomes B→C→A.
     */
    public final void firstToLast() {
        this.lastScorer.nextCursor = this.firstScorer;
        this.lastScorer = this.firstScorer;
        this.firstScorer = this.firstScorer.nextCursor;
        this.lastScorer.nextCursor = null;
    }
}
