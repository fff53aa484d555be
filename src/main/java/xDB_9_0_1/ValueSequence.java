/*
 * Wraps a list of items as a Value whose count is the list size.
 */
package xDB_9_0_1;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ValueSequence implements Value
{

	private final List<? extends Item> contents;
	private int position;

	public ValueSequence(List<? extends Item> contents)
	{
		this.contents= contents;
	}

	public Item get(int index)
	{
		// An index at or past the end yields null instead of throwing; a negative index reaches
		// the list's own get.
		if (index < contents.size())
			return contents.get(index);
		return null;
	}

	public Iterator<Item> getLibraryIterator()
	{
		return null;
	}

	public long getCount()
	{
		return contents.size();
	}

	public int getPosition()
	{
		return position;
	}

	public Value withSession(AbstractSession session)
	{
		// Each item is rebound to the session into a fresh list, and the new sequence keeps the
		// same position.
		List<Item> contentsCopy= new ArrayList<Item>();
		for (Item value : contents)
			contentsCopy.add(value.bindToSession(session));
		ValueSequence binding= new ValueSequence(contentsCopy);
		binding.position= position;
		return binding;
	}

}
