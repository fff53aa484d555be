/*
 * A node in a linked chain of scored cursors, each with a bit mask and a prohibited flag. next()
 * moves currentDoc to the cursor's next id and uses Long.MAX_VALUE once the cursor is exhausted.
 */
package xDB_9_0_1;

public final class ScorerClause {
	public final ScoredCursor scorer;
	public final ScorerClause next;
	public final int mask;
	/**
	 * Stays 0 until next() is first called.
	 */
	public long currentDoc;
	private boolean prohibited;
	
	public ScorerClause(ScoredCursor scorer, boolean prohibited, ScorerClause next, int mask) {
		this.scorer = scorer;
		this.next = next;
		this.mask = mask;
		this.prohibited = prohibited;
	}

  public void next() {
    if (scorer.hasNext()) {
      currentDoc = scorer.nextId();
    } else {
      // Long.MAX_VALUE stands for an exhausted cursor and sorts after every real id.
      currentDoc = Long.MAX_VALUE;
    }
  }
  
  public double getScore() {
    return scorer.getScore();
  }
    
  public double getSumOfSquaredWeights() {
    return scorer.sumOfSquaredWeights();
  }
  
  public boolean isProhibited() {
    return prohibited;
  }
}
