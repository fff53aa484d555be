package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.search.Similarity;

/**
 * Phrase scorer that matches when the query terms occur in the order of the query: every unit of
 * an earlier term ends before a later term starts.
 */
public class OrderedPhraseScorer extends PositionalScorer {

	public OrderedPhraseScorer(final IndexValueSource[] terms, final int[] offsets, final int[] queryPositions, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter, final boolean needsScore,
			final Similarity similarity) {
		super(terms, offsets, queryPositions, flatFilters, isOwnPosFilter, needsScore, similarity);
	}

	private static final class OrderedPositionsIteratorWrapper extends PositionsIteratorWrapper {

		public OrderedPositionsIteratorWrapper(final TermPositionCursor pp, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
			super(pp, flatFilters, isOwnPosFilter);
		}

		@Override
		public boolean checkFilters() {
			// A single term is in order by itself.
			return true;
		}

		public int getLastPosition() {
			// Reports the match length, not a position.
			return this.getMatchLength();
		}
	}

	/**
	 * The phrase scorer links the cursors in the order it aligned them, which is not the query
	 * order; the chain is therefore built over the cursors sorted by query position, so that the
	 * left side always holds the earlier terms.
	 */
	@Override
	public PositionalSequence createPositionsIterator() {
		final List<TermPositionCursor> cursors = new ArrayList<TermPositionCursor>();
		for (TermPositionCursor pp = this.firstScorer; pp != null; pp = pp.nextCursor) {
			cursors.add(pp);
		}
		Collections.sort(cursors, new Comparator<TermPositionCursor>() {
			public int compare(final TermPositionCursor a, final TermPositionCursor b) {
				return a.queryPosition < b.queryPosition ? -1 : (a.queryPosition == b.queryPosition ? 0 : 1);
			}
		});
		PositionalSequence scorer = null;
		for (int i = 0; i < cursors.size(); i++) {
			final boolean isLast = i == cursors.size() - 1;
			final boolean firstAndLast = i == 0 && isLast;
			final PositionalSequence newIt = new OrderedPositionsIteratorWrapper(cursors.get(i), this.getFlatFilters(), firstAndLast ? this.isOwnPosFilter() : false);
			if (scorer == null) {
				scorer = newIt;
			} else {
				scorer = new OrderedSubScorer(scorer, newIt, this.getFlatFilters(), isLast ? this.isOwnPosFilter() : false);
			}
		}
		return scorer;
	}

	static final class OrderedSubScorer extends PositionalFilterSubScorer {
		private int lastLength;

		public OrderedSubScorer(final PositionalSequence leftIt, final PositionalSequence rightIt, final PositionalFilterQuery.PositionalFilter[] flatFilters, final boolean isOwnPosFilter) {
			super(leftIt, rightIt, flatFilters, isOwnPosFilter);
		}

		@Override
		public boolean matchCursors(final ListWithCursor left, final ListWithCursor right) {
			// The cursor over the earlier terms must end before the other one starts.
			final ListWithCursor earlier = left.isFirst() ? left : right;
			final ListWithCursor later = earlier == left ? right : left;
			final int[] starts = earlier.getPositions();
			final int[] lengths = earlier.getMatch().second;
			final int last = starts.length - 1;
			this.lastLength = computeMatchLength(left, right);
			return starts[last] + lengths[last] <= later.getStart();
		}

		public int getLastPosition() {
			return this.lastLength;
		}
	}
}
