package xDB_9_0_1;

/**
 * Base class for persistent slots that hold a key.
 */
public abstract class KeySlot extends PersistentNode
{

	public KeySlot(Page page, int position)
	{
		super(page, position);
	}

	/**
	 * Returns the type of the key in this slot.
	 */
	public abstract int getKeyType();
	
	public abstract KeySlot copy();

	public abstract void assign(KeySlot source);


}
