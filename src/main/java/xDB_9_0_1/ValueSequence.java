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

	public Item getItem(int index)
	{
		if (index < contents.size())
			return contents.get(index);
		return null;
	}

	public Iterator<Item> iterator()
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

	public Value copyForSession(AbstractSession session)
	{
		List<Item> contentsCopy= new ArrayList<Item>();
		for (Item value : contents)
			contentsCopy.add(value.forSession(session));
		ValueSequence binding= new ValueSequence(contentsCopy);
		binding.position= position;
		return binding;
	}

}
