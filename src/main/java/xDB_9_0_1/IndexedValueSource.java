package xDB_9_0_1;

/**
 * Source whose lookup is answered by {@link #lookupIndex(NamedResolver)}.
 */
public abstract class IndexedValueSource extends Query
{
	@Override
	public abstract IndexedValueSource duplicate();

	public abstract IndexValueSource lookupIndex(NamedResolver resolver);

	/**
	 * @see xDB_9_0_1.Query#lookup(xDB_9_0_1.NamedResolver)
	 */
	@Override
	public ScoredCursor lookup(NamedResolver index)
	{
		return lookupIndex(index);
	}

	public abstract int getKeyCount();
}
