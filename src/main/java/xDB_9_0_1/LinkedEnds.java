package xDB_9_0_1;

/**
 * This class keeps a reference to the first and last parts of a linked list
 * of steps. The first entry is fixed; the last entry can be changed.
 * 
 */
public final class LinkedEnds
{
  /**
   * The first entry of the list.
   */
  private final StepSequence first;

  /**
   * The last entry of the list.
   */
  private PlanLink last;

  /**
   * Creates a new <code>LinkedEnds</code> with <em>first</em> and
   * <em>last</em> set to <code>first</code>.
   * 
   * @param first
   *            the first entry for both the first and last fields.
   */
  public LinkedEnds(StepSequence first)
  {
    this.first = first;
    // A new list has a single entry, which is both first and last.
    this.last = this.first;
  }

  /**
   * Retrieves the "first" value (note that <em>last</em> is initially 
   * equal to <em>first</em> when this class' constructor has been called).
   */
  public StepSequence getFirst()
  {
    return first;
  }

  /**
   * Retrieves the "last" entry, which could be equal 
   * to the value initially set at construction time.
   */
  public PlanLink getLast()
  {
    return last;
  }

  /**
   * Sets the last entry to <em>value</em>.
   * 
   * @param value
   *            The new value for <em>last</em>.
   */
  public void setLast(PlanLink value)
  {
    // Only the last end moves. first stays the entry given at construction.
    this.last = value;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();
    buf.append("first: ").append(first).append("\n").append("last: ").append(last).append("\n");
    return buf.toString();
  }
}
