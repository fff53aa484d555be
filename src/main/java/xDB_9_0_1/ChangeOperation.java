package xDB_9_0_1;

/**
 * A change to apply to a node.
 */
public abstract class ChangeOperation
{

	public final boolean adding;

	public ChangeOperation(boolean add)
	{
		adding= add;
	}

	public abstract void apply(LibraryNode node);

}
