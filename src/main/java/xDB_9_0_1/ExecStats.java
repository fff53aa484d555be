package xDB_9_0_1;

/**
 * What the evaluation of a path learns about its result: how many order specifications of an
 * enclosing order by clause the chosen index delivers in order, whether the order of the current
 * batch is complete, and counts of the results and scores returned.
 */
public class ExecStats {

	/** The number of leading order specifications that the index order satisfies. */
	private int orderStepCount;

	/** The index of the last order specification the index supports. */
	private int lastOrder = -1;

	/** Whether the tuples read so far are complete in the index order. */
	private boolean satisfied;

	private int resultCount;

	private int scoreCount;

	private double lastScore = -1;

	public ExecStats() {
	}

	public int getOrderStepCount() {
		return orderStepCount;
	}

	public void setOrderStepCount(int orderStepCount) {
		this.orderStepCount = orderStepCount;
	}

	public void setLastOrder(int lastOrder) {
		this.lastOrder = lastOrder;
	}

	public boolean isSatisfied() {
		return satisfied;
	}

	public void setSatisfied(boolean satisfied) {
		this.satisfied = satisfied;
	}

	public void addResults(int count) {
		resultCount += count;
	}

	/**
	 * Records that count results with the given relevance score were returned.
	 */
	public void recordScore(double score, int count) {
		lastScore = score;
		scoreCount += count;
	}

	@Override
	public String toString() {
		return "order steps " + orderStepCount + " (last " + lastOrder + "), satisfied " + satisfied + ", results "
				+ resultCount + ", scores " + scoreCount + " (last " + lastScore + ")";
	}
}
