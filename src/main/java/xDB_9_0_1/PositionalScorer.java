/*
 * Scores positional full-text matches: computeFreq walks the PositionalSequence a subclass
 * creates, records each match's unit starts and lengths in positionalInfos, and sums sloppyFreq
 * over the match lengths. PositionsIteratorWrapper turns a term cursor into such a sequence,
 * skipping positions that fail its own check or the window and distance filters.
 * PositionalFilterSubScorer joins two sequences, buffering their matches in ListWithCursor lists
 * and stepping through pairs whose units are merged by start before filtering. Every sequence is
 * read as isEmpty to find a match, then getPosition, then length, starts and ends; ordered filters
 * are refused.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.Similarity;

public abstract class PositionalScorer extends AbstractPositionalScorer
{
    /**
     * Current sequence of matches; null after prepareScorers until computeFreq creates a new one.
     */
    private PositionalSequence iterator;

    /** number of position slots reported per match */
    private final int slotCount;

    /** start positions of the current match, filled in score() */
    private int[] matchPositions;
    /** lengths of the current match units, filled in score() */
    private int[] matchLengths;

    /**
     * Window and distance filters tested on each candidate; the constructor refuses ordered ones.
     */
    private PositionalFilterQuery.PositionalFilter[] flatFilters;
    /** says whether all filters are for own position */
    private boolean ownPosFilter;

    public PositionalScorer(final IndexValueSource[] tps, final int[] offsets, final int[] queryPositions,
            final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter,
            final boolean needsScore, final Similarity similarity)
    {
        super(tps, offsets, queryPositions, needsScore, similarity);
        // Own-position filtering reports one slot per match; otherwise there is one slot per term
        // of every source, e.g. sources with 2 and 3 terms give 5.
        slotCount = isOwnPosFilter ? 1 : countSlots(tps);
        this.matchPositions = new int[slotCount];
        this.matchLengths = new int[slotCount];
        this.flatFilters = checkNoOrderedFilters(flatFilters);
        this.ownPosFilter = isOwnPosFilter;
    }

    private int countSlots(final IndexValueSource[] its)
    {
        int n = 0;
        for (int i = 0; i < its.length; i++)
        {
            n += its[i].getTermCount();
        }
        return n;
    }

    @Override
    public boolean hasNextMatch()
    {
        // isEmpty advances the sequence and returns true when it has found another match, so each
        // call consumes one match.
        return iterator.isEmpty();
    }

    @Override
    public int nextMatchStart()
    {
        // Called once per match after hasNextMatch; on a PositionalFilterSubScorer this also moves
        // its cursors on to the next pair.
        return iterator.getPosition();
    }

    @Override
    public void prepareScorers()
    {
        // computeFreq must run before positions are filled, because the filling methods read the
        // iterator it sets.
        iterator = null;
        positionalInfos.clear();
    }

    /**
     * Subclasses build the sequence that computeFreq walks; a new one is requested on every
     * computeFreq call.
     */
    public abstract PositionalSequence createPositionsIterator();

    @Override
    public float computeFreq()
    {
        // A fresh sequence per call, so matches are counted from the start each time.
        iterator = createPositionsIterator();
        float freq = 0.0f;
        while (hasNextMatch())
        {
            // The return value is unused, but skipping the call would leave a
            // PositionalFilterSubScorer on the pair it just returned.
            nextMatchStart();
            this.fillStartPositions(matchPositions);
            this.fillEndPositions(matchLengths);
            // Records the unit starts, unit lengths and overall length of this match.
            positionalInfos.addMatch(matchPositions, matchLengths, getFallbackMatchLength());
            // Each match adds sloppyFreq of the match length. Without scores, only
            // the first match is counted; the rest stay in the iterator for later positions.
            final int factor = iterator.getMatchLength();
            freq += similarity.sloppyFreq(factor);
            if (!needsScore)
            {
                break;
            }
        }
        return freq;
    }

    @Override
    public int countPositions()
    {
        return slotCount;
    }

    @Override
    public void fillStartPositions(final int[] matchPositions)
    {
        // Valid only after computeFreq has set the iterator and isEmpty has found a match.
        assert (iterator != null && matchPositions.length == countPositions());
        iterator.setStarts(matchPositions);
    }

    /** Returns the total length of the last reported match. */
    @Override
    public int getFallbackMatchLength()
    {
        return iterator.getMatchLength();
    }

    @Override
    public void fillEndPositions(final int[] lengths)
    {
        assert (iterator != null && lengths.length == countPositions());
        iterator.setEnds(lengths);
    }

    /**
     * Adapts a TermPositionCursor into a match sequence: each cursor position is one candidate,
     * whose unit starts are the cursor's offsets and whose unit lengths are its payloadOffsets.
     */
    static abstract class PositionsIteratorWrapper implements PositionalSequence
    {
        private TermPositionCursor positions;

        private int[] starts;
        private int[] lengths;

        private boolean ownPosFilter;

        private PositionalFilterQuery.PositionalFilter[] flatFilters;

        public PositionsIteratorWrapper(final TermPositionCursor pp,
                final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter)
        {
            this.positions = pp;
            this.ownPosFilter = isOwnPosFilter;
            this.flatFilters = flatFilters;
        }

        public boolean isOwnPosFilter()
        {
            return ownPosFilter;
        }

        @Override
        public boolean isEmpty()
        {
            boolean existsNext = false;
            do
            {
                // Steps the cursor first, so every call moves past the match returned by the
                // previous one.
                existsNext = positions.nextPosition();
                // The starts and lengths arrays are allocated once, sized by getOffset at the
                // first call.
                if (starts == null)
                {
                    starts = new int[getOffset()];
                }
                if (lengths == null)
                {
                    lengths = new int[getOffset()];
                }
                // A position counts only when the subclass check and every flat filter pass;
                // otherwise the loop tries the next position until the cursor runs out.
                if (existsNext && checkFilters()
                        && PositionalFilterSubScorer.checkAllFilters(this.getStarts(), this.getLengths(),
                                this.flatFilters, this.ownPosFilter))
                {
                    return true;
                }
            }
            while (existsNext);
            return false;
        }

        /**
         * Subclass test applied to each cursor position before the flat filters.
         */
        public abstract boolean checkFilters();

        @Override
        public int getPosition()
        {
            return positions.position;
        }

        @Override
        public int getMatchLength()
        {
            // Spans from the first unit's start to the end of the last unit: offsets {4, 7} with
            // payloadOffsets {1, 2} give 7 + 2 - 4 = 5.
            return positions.offsets[positions.offsets.length - 1]
                    + positions.payloadOffsets[positions.payloadOffsets.length - 1] - positions.offsets[0];
        }

        @Override
        public int getOffset()
        {
            // Own-position filtering collapses a match to one slot; otherwise there is one slot
            // per offset.
            if (ownPosFilter)
            {
                return 1;
            }
            return positions.offsets.length;
        }

        @Override
        public void setStarts(final int[] matchPoses)
        {
            assert (matchPoses.length == getOffset());
            if (ownPosFilter)
            {
                // The single slot holds just the first unit's start; setEnds pairs it with the
                // whole match length.
                matchPoses[0] = positions.offsets[0];
            }
            else
            {
                System.arraycopy(positions.offsets, 0, matchPoses, 0, positions.offsets.length);
            }
        }

        public int[] getStarts()
        {
            // Returns the cursor's own array rather than a copy; checkAllFilters reads it
            // directly.
            return positions.offsets;
        }

        @Override
        public void setEnds(final int[] lens)
        {
            assert (lens.length == getOffset());
            if (ownPosFilter)
            {
                lens[0] = getMatchLength();
            }
            else
            {
                System.arraycopy(positions.payloadOffsets, 0, lens, 0, positions.payloadOffsets.length);
            }
        }

        public int[] getLengths()
        {
            return positions.payloadOffsets;
        }
    }

    public PositionalFilterQuery.PositionalFilter[] getFlatFilters()
    {
        return flatFilters;
    }

    /**
     * Joins two match sequences into one. Each left/right pair of buffered matches that
     * matchCursors accepts and that passes the flat filters is one match, whose units are both
     * sides' units merged by start position.
     */
    abstract static class PositionalFilterSubScorer implements PositionalSequence
    {
        private ListWithCursor leftCursor;
        private ListWithCursor rightCursor;
        /**
         * True while both cursors still have a current match; set by the constructor and by
         * getPosition.
         */
        private boolean hasMatch;
        private int slotCount;
        /**
         * Start of the last match found by isEmpty; -1 before any.
         */
        private int result = -1;
        private int currentMatchLength = -1;

        /**
         * Merged units of the last accepted pair, copied out by setStarts and setEnds.
         */
        private int[] matchPositions;
        private int[] matchLengths;

        private PositionalFilterQuery.PositionalFilter[] flatFilters;
        /** says whether all filters are for own position */
        private boolean ownPosFilter;

        // Workspace for calls to checkAllFilters
        public int[] windowPositions;
        public int[] windowLengths;

        public PositionalFilterSubScorer(final PositionalSequence it1, final PositionalSequence it2,
                final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter)
        {
            this.leftCursor = new ListWithCursor(it1, true);
            this.rightCursor = new ListWithCursor(it2, false);
            // Each match carries the units of both sides, so the slots add up: with own-position
            // inputs this is 1 + 1 = 2.
            this.slotCount = it1.getOffset() + it2.getOffset();
            this.matchPositions = new int[slotCount];
            this.matchLengths = new int[slotCount];
            this.windowPositions = new int[slotCount];
            this.windowLengths = new int[slotCount];
            // Both sides need at least one match; the && skips advancing the right cursor when the
            // left one is empty.
            if (leftCursor.advance() && rightCursor.advance())
            {
                hasMatch = true;
            }
            else
            {
                hasMatch = false;
            }
            this.flatFilters = flatFilters;
            this.ownPosFilter = isOwnPosFilter;
        }

        public boolean isOwnPosFilter()
        {
            return ownPosFilter;
        }

        /**
         * Subclass test deciding whether the current smaller-start and larger-start matches form a
         * candidate pair.
         */
        public abstract boolean matchCursors(final ListWithCursor left, final ListWithCursor right);

        @Override
        public boolean isEmpty()
        {
            if (hasMatch)
            {
                // smallerCursor and largerCursor never return the same cursor, even when both
                // starts are equal.
                ListWithCursor left = smallerCursor();
                ListWithCursor right = largerCursor();
                boolean found = false;
                while (true)
                {
                    if (matchCursors(left, right))
                    {
                        // The pair's units go into the match arrays before checkPositions merges
                        // them again into the window workspace for the filters.
                        mergeMatches(left, right, matchPositions, matchLengths);
                        if (checkPositions(left, right))
                        {
                            found = true;
                        }
                        else
                        {
                            // A rejected pair moves on to the next pair; running out of pairs ends
                            // the sequence.
                            if (!advance())
                            {
                                return false;
                            }
                            else
                            {
                                left = smallerCursor();
                                right = largerCursor();
                            }
                        }
                        if (found)
                        {
                            // The match starts where the earlier of the two sides starts.
                            result = left.getStart();
                            currentMatchLength = computeMatchLength(left, right);
                            return true;
                        }
                    }
                    else
                    {
                        if (!advance())
                        {
                            return false;
                        }
                        else
                        {
                            left = smallerCursor();
                            right = largerCursor();
                        }
                    }
                }
            }
            else
            {
                return false;
            }
        }

        private boolean checkPositions(final ListWithCursor left, final ListWithCursor right)
        {
            mergeMatches(left, right, windowPositions, windowLengths);
            return checkAllFilters(windowPositions, windowLengths, flatFilters, isOwnPosFilter());
        }

        /**
         * Every filter must pass, so an empty filter array accepts any pair; an ordered or
         * unrecognised filter type throws.
         */
        private static boolean checkAllFilters(final int[] poses, final int[] lens,
                final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter)
        {
            for (int i = 0; i < flatFilters.length; i++)
            {
                switch (flatFilters[i].getFilterType())
                {
                case ORDERED_FILTER_TYPE:
                    throw new MinetraException(2, "should not be called for 'ordered' filter");
                case WINDOW_FILTER_TYPE:
                    // Only the boolean half of the returned pair decides the outcome.
                    final Pair<Boolean, Integer> pair0 = WindowPhraseScorer.WindowSubScorer.matchWindowPositions(poses, lens,
                            ((PositionalFilterQuery.WindowFilter) flatFilters[i]).getWindow());
                    if (!pair0.first)
                    {
                        return false;
                    }
                    break;
                case DISTANCE_FILTER_TYPE:
                    final Pair<Integer, Integer> dist = new Pair<Integer, Integer>(
                            ((PositionalFilterQuery.DistanceFilter) flatFilters[i]).getMin(),
                            ((PositionalFilterQuery.DistanceFilter) flatFilters[i]).getMax());
                    final Pair<Boolean, Integer> pair1 = DistancePhraseScorer.DistanceSubScorer.matchDistance(poses,
                            lens, isOwnPosFilter, dist);
                    if (!pair1.first)
                    {
                        return false;
                    }
                    break;
                default:
                    throw new MinetraException(2, "given unknown xqft positional filter");
                }
            }
            return true;
        }

        /**
         * Steps through pairs like a nested loop. The cursor with the larger start advances first.
         * When it runs out, the smaller one advances and drops the matches before its current one,
         * and the larger one rewinds to its first buffered match.
         */
        private boolean advance()
        {
            ListWithCursor left = smallerCursor();
            ListWithCursor right = largerCursor();
            if (!right.advance())
            {
                if (!left.advance())
                {
                    return false;
                }
                left.discardConsumed();
                right.rewind();
            }
            return true;
        }

        @Override
        public int getPosition()
        {
            // Besides returning the start found by isEmpty, this moves to the next pair, so it
            // must be called exactly once after each successful isEmpty and before the next.
            hasMatch = advance();
            return result;
        }

        @Override
        public int getMatchLength()
        {
            return currentMatchLength;
        }

        @Override
        public void setStarts(final int[] match)
        {
            assert (match.length == getOffset());
            if (ownPosFilter)
            {
                // Own-position mode exposes only the first merged start; setEnds pairs it with the
                // whole match length.
                match[0] = matchPositions[0];
            }
            else
            {
                System.arraycopy(matchPositions, 0, match, 0, slotCount);
            }
        }

        @Override
        public int getOffset()
        {
            if (ownPosFilter)
            {
                return 1;
            }
            return slotCount;
        }

        @Override
        public void setEnds(final int[] lengths)
        {
            assert (lengths.length == getOffset());
            if (ownPosFilter)
            {
                lengths[0] = getMatchLength();
            }
            else
            {
                System.arraycopy(matchLengths, 0, lengths, 0, slotCount);
            }
        }

        private ListWithCursor smallerCursor()
        {
            // Ties go to the left cursor here and to the right one in largerCursor, which keeps
            // the two distinct.
            if (leftCursor.getStart() <= rightCursor.getStart())
            {
                return leftCursor;
            }
            else
            {
                return rightCursor;
            }
        }

        private ListWithCursor largerCursor()
        {
            if (leftCursor.getStart() > rightCursor.getStart())
            {
                return leftCursor;
            }
            else
            {
                return rightCursor;
            }
        }

        /**
         * Merges the two sorted lists of positions, using a priority queue. The result is put in 'match'.
         */
        public static void mergeMatches(final ListWithCursor left, final ListWithCursor right, final int[] match,
                final int[] matchUnitsLens)
        {
            final Pair<int[], int[]> leftMatchInfo = left.getMatch();
            final Pair<int[], int[]> rightMatchInfo = right.getMatch();
            // A new queue per call; both outputs need room for the units of both sides, which
            // slotCount provides.
            final MatchInfoQueue queue = new MatchInfoQueue();
            addAllMatches(queue, leftMatchInfo);
            addAllMatches(queue, rightMatchInfo);
            drainQueue(queue, match, matchUnitsLens);
        }

        private static void addAllMatches(final MatchInfoQueue queue, final Pair<int[], int[]> info)
        {
            for (int i = 0; i < info.first.length; i++)
            {
                queue.add(new Pair<Integer, Integer>(info.first[i], info.second[i]));
            }
        }

        /**
         * Writes entries in poll order starting at index 0; slots past the number of entries keep
         * their old values.
         */
        private static void drainQueue(final MatchInfoQueue queue, final int[] poses, final int[] lens)
        {
            Pair<Integer, Integer> el;
            int i = 0;
            while ((el = queue.poll()) != null)
            {
                poses[i] = el.first;
                lens[i] = el.second;
                i++;
            }
        }

        /** returns the number of positions to the end of the right match. */
        public static int computeMatchLength(final ListWithCursor left, final ListWithCursor right)
        {
            // Example: left at 3 with length 4 and right at 5 with length 6 give max(4, 5 - 3 + 6)
            // = 8; a right match at 5 with length 2 inside a left one at 3 with length 10 leaves
            // 10.
            return Math.max(left.getLength(), right.getStart() - left.getStart() + right.getLength());
        }

        public static int spanLength(final int[] poses, final int[] lens)
        {
            // Example: poses {2, 5, 9} and lens {1, 1, 3} give 9 - 2 + 3 = 10; both arrays must be
            // non-empty and indexed alike.
            return poses[poses.length - 1] - poses[0] + lens[poses.length - 1];
        }

        /**
         * Buffers matches pulled from a sequence so they can be revisited after rewind. Each entry
         * holds the unit starts and ends arrays plus the overall match length, and pos is -1 until
         * the first advance.
         */
        static class ListWithCursor
        {
            private int pos;
            private PositionalSequence iterator;
            private List<Pair<Pair<int[], int[]>, Integer>> matches = new ArrayList<Pair<Pair<int[], int[]>, Integer>>();
            private boolean first;

            public ListWithCursor(final PositionalSequence it, final boolean first)
            {
                this.iterator = it;
                this.pos = -1;
                this.first = first;
            }

            public int getStart()
            {
                assert (pos >= 0 && pos < matches.size());
                // A match's start is its first unit's start.
                return matches.get(pos).first.first[0];
            }

            public int getLength()
            {
                assert (pos >= 0 && pos < matches.size());
                return matches.get(pos).second;
            }

            public int[] getPositions()
            {
                assert (pos >= 0 && pos < matches.size());
                return matches.get(pos).first.first;
            }

            public Pair<int[], int[]> getMatch()
            {
                assert (pos >= 0 && pos < matches.size());
                return matches.get(pos).first;
            }

            public boolean isFirst()
            {
                return first;
            }

            /** returns true if this list was successfully advanced. */
            public boolean advance()
            {
                // Steps through already buffered matches before pulling a new one from the
                // sequence.
                if (pos >= 0 && pos < matches.size() - 1)
                {
                    pos++;
                    return true;
                }
                else if (iterator.isEmpty())
                {
                    // Follows the sequence read order: getPosition after isEmpty, then length,
                    // starts and ends into fresh arrays sized by getOffset.
                    iterator.getPosition();
                    final int[] firstValfirst = new int[iterator.getOffset()];
                    final int[] firstValsecond = new int[iterator.getOffset()];
                    final int secondVal = iterator.getMatchLength();
                    iterator.setStarts(firstValfirst);
                    iterator.setEnds(firstValsecond);
                    matches.add(new Pair(new Pair<int[], int[]>(firstValfirst, firstValsecond), secondVal));
                    pos++;
                    assert (pos == matches.size() - 1);
                    return true;
                }
                else
                {
                    return false;
                }
            }

            public void discardConsumed()
            {
                // Removes the pos entries before the current one, so the current one becomes index
                // 0; e.g. pos 3 removes three entries.
                for (int i = 0; i < pos; i++)
                {
                    matches.remove(0);
                }
                pos = 0;
            }

            public void rewind()
            {
                // Keeps all buffered matches and restarts at the first, which lets advance pair
                // them again with the other side's next match.
                pos = 0;
            }
        }

        private static final class MatchInfoQueue extends BinaryHeapQueue<Pair<Integer, Integer>>
        {
            private MatchInfoQueue()
            {
            }

            @Override
            public boolean lessThan(final Pair<Integer, Integer> mi1, final Pair<Integer, Integer> mi2)
            {
                // Compares start positions only; lengths play no part in the ordering.
                return mi1.first < mi2.first;
            }
        }
    }

    /**
     * Ordered filters are refused up front with the same error checkAllFilters would raise later.
     */
    private static PositionalFilterQuery.PositionalFilter[] checkNoOrderedFilters(
            final PositionalFilterQuery.PositionalFilter[] filters)
    {
        for (int i = 0; i < filters.length; i++)
        {
            if (filters[i] instanceof PositionalFilterQuery.OrderedFilter)
            {
                throw new MinetraException(2, "should not be called for 'ordered' filter");
            }
        }
        return filters;
    }

    public boolean isOwnPosFilter()
    {
        return this.ownPosFilter;
    }

    @Override
    public float computeSumOfSquaredWeights()
    {
        // Averages the squared weights over the chain of cursors. firstScorer must not be null,
        // because the loop body runs before the null check; count is then at least 1.
        float sumOfSquaredWeights = 0.0f;
        int count = 0;
        TermPositionCursor ppos = this.firstScorer;
        do
        {
            sumOfSquaredWeights += ppos.sumOfSquaredWeights();
            ppos = ppos.nextCursor;
            count++;
        }
        while (ppos != null);
        if (count > 0)
        {
            // Example: three cursors with 1, 2 and 3 give 6 / 3 = 2.
            sumOfSquaredWeights = sumOfSquaredWeights / count;
        }
        return sumOfSquaredWeights;
    }
}
