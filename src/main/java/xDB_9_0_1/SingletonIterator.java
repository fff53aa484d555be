/*
 * Yields one value, which may be null. hasNext stays true until next is called once, after which
 * next throws NoSuchElementException.
 */
package xDB_9_0_1;

import java.util.NoSuchElementException;

public class SingletonIterator<T> extends IterableIteratorBase<T>
{
	
	private final T value;
	private boolean pending=true;
	
	public SingletonIterator(T singleton)
	{
		super();
		this.value = singleton;
	}

	@Override
	public boolean hasNext()
	{
		return pending;
	}

	@Override
	public T next()
	{
		if (!pending)
			throw new NoSuchElementException();
		pending=false;
		return value;
	}

	
}
