/*
 * Builds a positional matcher for phrase queries that accepts a match only when its match length
 * is at most the window. createPositionsIterator wraps each term cursor, then folds the wrappers
 * left to right into WindowSubScorer pairs. Each pair compares the match length of its two sides
 * with the window and records that length for getLastPosition.
 */
package xDB_9_0_1;

import org.apache.lucene.search.Similarity;

/**
 * Phrase scorer that matches when the match length of the terms is within a given window.
 */
public class WindowPhraseScorer extends PositionalScorer {
	private int window;

	public WindowPhraseScorer(final IndexValueSource[] terms, final int[] offsets, final int[] queryPositions, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter, final int window, final boolean needsScore,
			final Similarity similarity) {
		super(terms, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);
		this.window = window;
	}

	private static final class WindowPositionsIteratorWrapper extends PositionsIteratorWrapper {
		/**
		 * A lone cursor is checked against the window through its own match length.
		 */
		private int window;

		public WindowPositionsIteratorWrapper(final TermPositionCursor pp, final int window, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
			super(pp, flatFilters, isOwnPosFilter);
			this.window = window;
		}

		@Override
		public boolean checkFilters() {
			return this.getMatchLength() <= this.window;
		}

		public int getLastPosition() {
			return this.getMatchLength();
		}
	}

	@Override
	public PositionalSequence createPositionsIterator() {
		PositionalSequence scorer = null;
		// Three cursors A, B, C give WindowSubScorer(WindowSubScorer(A, B), C). The own position
		// filter goes only to the last combining step, or to the single wrapper when there is just
		// one cursor. With no cursors the loop never runs and null is returned.
		for (TermPositionCursor pp = this.firstScorer; pp != null; pp = pp.nextCursor) {
			final boolean isLast = pp.nextCursor == null;
			final boolean firstAndLast = pp == this.firstScorer && isLast;
			final PositionalSequence newIt = new WindowPositionsIteratorWrapper(pp, this.window, this.getFlatFilters(), firstAndLast ? this.isOwnPosFilter() : false);
			if (scorer == null) {
				scorer = newIt;
			} else {
				scorer = new WindowSubScorer(scorer, newIt, this.window, this.getFlatFilters(), isLast ? this.isOwnPosFilter() : false);
			}
		}
		return scorer;
	}

	static final class WindowSubScorer extends PositionalFilterSubScorer {
		private int window;

		private int lastWindow;

		public WindowSubScorer(final PositionalSequence leftIt, final PositionalSequence rightIt, final int window, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
			super(leftIt, rightIt, flatFilters, isOwnPosFilter);
			this.window = window;
		}

		@Override
		public boolean matchCursors(final ListWithCursor left, final ListWithCursor right) {
			final Pair<Boolean, Integer> pair = matchWindow(left, right, this.window);
			// The length is stored even when the match fails, so getLastPosition reports the
			// latest comparison.
			this.lastWindow = pair.second;
			return pair.first;
		}

		public static Pair<Boolean, Integer> matchWindow(final ListWithCursor left, final ListWithCursor right, final int window) {
			final int matchWindow = computeMatchLength(left, right);
			// With window 5, a match length of 5 is accepted and 6 is rejected.
			return new Pair<Boolean, Integer>(matchWindow <= window, matchWindow);
		}

		public static Pair<Boolean, Integer> matchWindowPositions(final int[] poses, final int[] lens, final int window) {
			// Same test as matchWindow, but the length comes from spanLength over plain position
			// and length arrays.
			final int matchWindow = spanLength(poses, lens);
			return new Pair<Boolean, Integer>(matchWindow <= window, matchWindow);
		}

		public int getLastPosition() {
			return this.lastWindow;
		}
	}
}
