package xDB_9_0_1;

import org.apache.lucene.search.Similarity;

/**
 * Phrase scorer that matches when the distance between consecutive match units, counted in words
 * between the end of one unit and the start of the next, lies within a range.
 */
public class DistancePhraseScorer extends PositionalScorer {
	private final Pair<Integer, Integer> distance;

	public DistancePhraseScorer(final IndexValueSource[] terms, final int[] offsets, final int[] queryPositions, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter, final Pair<Integer, Integer> distance, final boolean needsScore,
			final Similarity similarity) {
		super(terms, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);
		this.distance = distance;
	}

	private static final class DistancePositionsIteratorWrapper extends PositionsIteratorWrapper {
		private final Pair<Integer, Integer> distance;

		public DistancePositionsIteratorWrapper(final TermPositionCursor pp, final Pair<Integer, Integer> distance, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
			super(pp, flatFilters, isOwnPosFilter);
			this.distance = distance;
		}

		@Override
		public boolean checkFilters() {
			// The units of a single cursor must keep the distance among themselves too.
			return DistanceSubScorer.matchDistance(this.getStarts(), this.getLengths(), false, this.distance).first;
		}

		public int getLastPosition() {
			// Reports the match length, not a position.
			return this.getMatchLength();
		}
	}

	@Override
	public PositionalSequence createPositionsIterator() {
		PositionalSequence scorer = null;
		// Builds a left-deep chain, as the window scorer does.
		for (TermPositionCursor pp = this.firstScorer; pp != null; pp = pp.nextCursor) {
			final boolean isLast = pp.nextCursor == null;
			final boolean firstAndLast = pp == this.firstScorer && isLast;
			final PositionalSequence newIt = new DistancePositionsIteratorWrapper(pp, this.distance, this.getFlatFilters(), firstAndLast ? this.isOwnPosFilter() : false);
			if (scorer == null) {
				scorer = newIt;
			} else {
				scorer = new DistanceSubScorer(scorer, newIt, this.distance, this.getFlatFilters(), isLast ? this.isOwnPosFilter() : false);
			}
		}
		return scorer;
	}

	static final class DistanceSubScorer extends PositionalFilterSubScorer {
		private final Pair<Integer, Integer> distance;

		private int lastLength;

		public DistanceSubScorer(final PositionalSequence leftIt, final PositionalSequence rightIt, final Pair<Integer, Integer> distance, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
			super(leftIt, rightIt, flatFilters, isOwnPosFilter);
			this.distance = distance;
		}

		@Override
		public boolean matchCursors(final ListWithCursor left, final ListWithCursor right) {
			// The units of both sides are merged in start order into the work arrays.
			mergeMatches(left, right, this.windowPositions, this.windowLengths);
			final Pair<Boolean, Integer> pair = matchDistance(this.windowPositions, this.windowLengths, false, this.distance);
			this.lastLength = pair.second;
			return pair.first;
		}

		/**
		 * Checks every gap between consecutive units, taken in start order: the words between the
		 * end of one unit and the start of the next must lie within the range (inclusive). Units
		 * that overlap have a gap below 0 and fail any range. With a single unit, or when the
		 * filter applies to the match as a whole, there is no gap to check. The second value is the
		 * span of all units.
		 */
		public static Pair<Boolean, Integer> matchDistance(final int[] poses, final int[] lens, final boolean isOwnPosFilter, final Pair<Integer, Integer> range) {
			if (poses.length == 0) {
				return new Pair<Boolean, Integer>(Boolean.TRUE, Integer.valueOf(0));
			}
			final int span = spanLength(poses, lens);
			if (isOwnPosFilter || poses.length < 2 || range == null) {
				return new Pair<Boolean, Integer>(Boolean.TRUE, Integer.valueOf(span));
			}
			final int min = range.first.intValue();
			final int max = range.second.intValue();
			for (int i = 0; i + 1 < poses.length; i++) {
				final int gap = poses[i + 1] - (poses[i] + lens[i]);
				if (gap < min || gap > max) {
					return new Pair<Boolean, Integer>(Boolean.FALSE, Integer.valueOf(span));
				}
			}
			return new Pair<Boolean, Integer>(Boolean.TRUE, Integer.valueOf(span));
		}

		public int getLastPosition() {
			return this.lastLength;
		}
	}
}
