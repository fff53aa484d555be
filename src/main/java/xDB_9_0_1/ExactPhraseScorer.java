package xDB_9_0_1;

import java.util.Arrays;

import org.apache.lucene.search.Similarity;

/**
 * Scorer of an exact phrase: a value matches where every term occurs at its position in the
 * phrase. Each match is reported as one unit that starts at the phrase start and spans the
 * phrase.
 */
final class ExactPhraseScorer extends AbstractPositionalScorer {

    /** Number of positions one match spans. */
    private final int span;

    private int[] matchStarts = new int[4];
    private int matchCount;
    private int matchIndex;
    private int lastStart;

    ExactPhraseScorer(final IndexValueSource[] sources, final int[] offsets, final int[] queryPositions, final boolean needsScore, final Similarity similarity) {
        super(sources, offsets, queryPositions, needsScore, similarity);
        int maxOffset = 0;
        for (int offset : offsets) {
            maxOffset = Math.max(maxOffset, offset);
        }
        this.span = maxOffset + 1;
    }

    @Override
    public void prepareScorers() {
    }

    /**
     * Collects the phrase starts of the current value. Positions of the cursors are relative to
     * their offsets, so the terms of a match all stand on the same position.
     */
    @Override
    public float computeFreq() {
        matchCount = 0;
        matchIndex = 0;
        for (TermPositionCursor pp = firstScorer; pp != null; pp = pp.nextCursor) {
            if (!pp.nextPosition()) {
                return 0.0f;
            }
        }
        while (true) {
            int max = Integer.MIN_VALUE;
            for (TermPositionCursor pp = firstScorer; pp != null; pp = pp.nextCursor) {
                max = Math.max(max, pp.position);
            }
            boolean aligned = true;
            for (TermPositionCursor pp = firstScorer; pp != null; pp = pp.nextCursor) {
                while (pp.position < max) {
                    if (!pp.nextPosition()) {
                        return matchCount;
                    }
                }
                if (pp.position > max) {
                    aligned = false;
                }
            }
            if (aligned) {
                addMatch(max);
                if (!firstScorer.nextPosition()) {
                    return matchCount;
                }
            }
        }
    }

    private void addMatch(final int start) {
        if (matchCount == matchStarts.length) {
            matchStarts = Arrays.copyOf(matchStarts, matchCount * 2);
        }
        matchStarts[matchCount++] = start;
    }

    @Override
    public float computeSumOfSquaredWeights() {
        return ScorerUtil.sumOfSquaredWeights(firstScorer);
    }

    @Override
    public boolean hasNextMatch() {
        return matchIndex < matchCount;
    }

    @Override
    public int nextMatchStart() {
        lastStart = matchStarts[matchIndex++];
        return lastStart;
    }

    @Override
    public int getFallbackMatchLength() {
        return span;
    }

    @Override
    public int countPositions() {
        return 1;
    }

    @Override
    public void fillStartPositions(final int[] positions) {
        positions[0] = lastStart;
    }

    @Override
    public void fillEndPositions(final int[] positions) {
        positions[0] = span;
    }
}
