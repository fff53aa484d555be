package xDB_9_0_1;

/**
 * Assigns a 'score' to a {@link StoredNode}. The score is returned by the {@link #getScore()} method.
 */
public class ScoredNode extends BaseNode
{
  private double score;

  public ScoredNode(StoredNode node, double score)
  {
    // The score is attached to each item this node evaluates to, so it travels with the result.
    super(node);
    this.score = score;
  }

  @Override
  public Item evaluate(AbstractSession session)
  {
    return getNode().createItem(session).withScore(score);
  }

  @Override
  public double getScore()
  {
    return score;
  }
}
