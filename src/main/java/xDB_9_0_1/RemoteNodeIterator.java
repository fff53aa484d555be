/*
 * Streams node ids, with optional scores, from a remote result in batches. hasNext serves the
 * current arrays and, once they are used up, asks the remote session for the next batch by result
 * id. Iteration ends for good when the session returns null.
 */
package xDB_9_0_1;

import java.util.NoSuchElementException;

public final class RemoteNodeIterator implements IndexResult {

  private final RemoteSession remoteSession;

  private final int id;

  private long[] values;

  private double[] scores;

  private int currentIndex = -1;

  private int index;

  private boolean hasScores;

  public RemoteNodeIterator(RemoteSession remoteSession, int id, long[] values, double[] scores) {
    super();
    this.remoteSession = remoteSession;
    this.id = id;
    this.values = values;
    this.scores = scores;
    this.hasScores = scores != null;
  }

  public boolean hasNext() {
    this.currentIndex = -1;
    if (values == null)
      return false;
    if (index < values.length)
      return true;

    Pair<long[], double[]> triple = remoteSession.fetchPostingScores(id, hasScores);
    if (triple != null) {
      this.values = triple.first;
      this.scores = triple.second;
      index = 0;
    }
    else {
      values = null;
      scores = null;
    }
    return values != null;
  }

  /**
   * Valid only between nextId and the next hasNext call, because hasNext resets currentIndex to
   * -1.
   */
  public double getScore() {
    if (scores != null)
      return scores[currentIndex];
    return 1.0;
  }

  public long nextId() {
    if (!hasNext())
      throw new NoSuchElementException();
    currentIndex = index;
    return values[index++];
  }
}
