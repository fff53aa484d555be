package xDB_9_0_1;

/**
 * Iterator over index search results.
 */
public interface ResultCursor {

	/**
	 * Returns true if there is another result.
	 */
	public boolean hasNext();

	/**
	 * Gets the next result.
	 */
	public Object next();
	
	/**
	 * Gets the cursor belonging to the results.
	 */
	public IdIterator getCursor();
}
