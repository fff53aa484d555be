package xDB_9_0_1;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is used to iterate over a collection of keys.
 */
public final class KeyCursor extends IterableIteratorBase<List<?>>
{
  private final RemoteSession session;
  private final int id;
  private Iterator<List<?>> currentIterator;

  /**
   * Construct key cursor.
   * @param session the session to which this cursor is attached
   * @param id the id of the cursor in the session
   * @param keys the first set of keys
   */
  public KeyCursor(RemoteSession session, int id, List<List<?>> keys)
  {
    this.session = session;
    this.id = id;
    currentIterator = keys.iterator();
  }

  /**
   * When a batch is exhausted, the next one is fetched from the session by id. A null batch ends
   * iteration for good, since currentIterator stays null.
   */
  public boolean hasNext()
  {
    if (currentIterator == null)
      return false;
    if (currentIterator.hasNext())
      return true;
    currentIterator = session.fetchKeys(id);
    if (currentIterator == null)
      return false;
    return currentIterator.hasNext();
  }

  public List<?> next()
  {
    if (!hasNext())
      throw new NoSuchElementException();
    return currentIterator.next();
  }
}
