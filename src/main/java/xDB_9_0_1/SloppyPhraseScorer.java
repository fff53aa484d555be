/*
 * Counts sloppy phrase matches: every term cursor starts at its first position, the end of the
 * current window is the largest position seen, and each step advances the cursor taken from the
 * queue and weights the window if it fits within slop.
 */
package xDB_9_0_1;

import org.apache.lucene.search.Similarity;

public final class SloppyPhraseScorer extends PhraseScorer{
	private final int slop;
	
	public SloppyPhraseScorer(final IndexValueSource[] tps, final int[] offsets, final int[] phraseQueryPositions, 
			final int slop, final boolean needsScores, final Similarity similarity) {
	    super(tps, offsets, phraseQueryPositions, needsScores, similarity);
		this.slop = slop;
	}

	@Override
	public float computeFreq() {
		subScorers.clear();
		int end = 0;
		for (TermPositionCursor pp=firstScorer; pp!=null; pp=pp.nextCursor) {
			pp.firstPosition();
			if (pp.position > end)
				end = pp.position;
			subScorers.add(pp);
		}
		
		float freq = 0.0f;
		boolean done = false;
		do {
			TermPositionCursor pp = subScorers.remove();
			int start = pp.position;
			int next = subScorers.peek().position;

			// Advances the taken cursor while it stays at or before the next cursor's position.
			// For example, cursors at 3 and 5 give end 5; the cursor moves from 3 to 8, start
			// stays 3, and the length is 2.
			for (int pos = start; pos <= next; pos = pp.position) {
				start = pos;
				if (!pp.nextPosition()) {
					done = true;				  // ran out of a term -- done
					break;
				}
			}
			
			int matchLength = end - start;
			if (matchLength <= slop)
				freq += similarity.sloppyFreq(matchLength);// score match
			
			if (pp.position > end)
				end = pp.position;
			subScorers.add(pp);
		} while (!done && needsScore);
		
		return freq;
	}

	@Override
	public void prepareScorers() {}
	
	 @Override
	 public float computeSumOfSquaredWeights() {
	    return ScorerUtil.sumOfSquaredWeights(firstScorer);
	 }
}
