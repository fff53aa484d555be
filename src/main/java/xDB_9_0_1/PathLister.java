package xDB_9_0_1;

import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

/**
 * Lists the items of a hierarchy (a file system, a library tree) along a path given as steps,
 * starting at a root item. A step may hold the wildcards '*' (any run of characters) and '?' (one
 * character); it then matches every child whose name fits. Empty steps and "." stay at the same
 * item, so a leading or doubled separator does no harm.
 * <p>
 * With returnDirectories set, the items the last step reaches are returned as they are,
 * directories included. Without it, only non-directory items are returned: a directory the path
 * reaches is walked recursively, depth-first, in the order its children are listed.
 * <p>
 * The walk is lazy: an item's children are listed when the walk reaches it. The lister is its own
 * iterator, so it can be iterated once.
 *
 * @param <T> the item type of the hierarchy
 */
public abstract class PathLister<T> implements IterableIterator<T>
{
	/** One pending position of the walk: an item and the index of the next step to apply. */
	private final class Position
	{
		final T item;
		final int step;

		Position(T item, int step)
		{
			this.item = item;
			this.step = step;
		}
	}

	private final String[] steps;
	private final Pattern[] patterns;
	private final boolean returnDirectories;
	private final Deque<Position> pending = new ArrayDeque<Position>();
	private T next;

	/**
	 * @param root the item the path starts from
	 * @param steps the path steps, as split at the separators
	 * @param returnDirectories whether directories are returned as items, or only walked
	 */
	public PathLister(T root, String[] steps, boolean returnDirectories)
	{
		this.steps = steps == null ? new String[0] : steps;
		this.returnDirectories = returnDirectories;
		patterns = new Pattern[this.steps.length];
		for (int i = 0; i < this.steps.length; i++)
		{
			if (isWildcard(this.steps[i]))
				patterns[i] = toPattern(this.steps[i]);
		}
		if (root != null)
			pending.push(new Position(root, 0));
	}

	/**
	 * The child of the given name, or null if there is none.
	 */
	public abstract T getChild(T parent, String name);

	/**
	 * The children of an item, in the order they are listed.
	 */
	public abstract Iterable<? extends T> listChildren(T parent);

	/**
	 * The name of an item, as steps match it.
	 */
	public abstract String getItemName(T item);

	/**
	 * Whether an item has children to walk.
	 */
	public abstract boolean isDirectory(T item);

	/**
	 * Whether a path step holds a wildcard character.
	 */
	public static boolean isWildcard(String step)
	{
		return step != null && (step.indexOf('*') != -1 || step.indexOf('?') != -1);
	}

	private static Pattern toPattern(String step)
	{
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < step.length(); i++)
		{
			char c = step.charAt(i);
			if (c == '*' || c == '?')
			{
				if (literal.length() > 0)
				{
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			}
			else
			{
				literal.append(c);
			}
		}
		if (literal.length() > 0)
			regex.append(Pattern.quote(literal.toString()));
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}

	/**
	 * Advances the walk to the next item to return, or null when the walk is done.
	 */
	private T findNext()
	{
		while (!pending.isEmpty())
		{
			Position position = pending.pop();
			T item = position.item;
			int step = position.step;
			if (step >= steps.length)
			{
				if (returnDirectories || !isDirectory(item))
					return item;
				pushChildren(item, steps.length, null);
				continue;
			}
			String name = steps[step];
			if (name == null || name.length() == 0 || ".".equals(name))
			{
				pending.push(new Position(item, step + 1));
			}
			else if (isDirectory(item))
			{
				if (patterns[step] != null)
				{
					pushChildren(item, step + 1, patterns[step]);
				}
				else
				{
					T child = getChild(item, name);
					if (child != null)
						pending.push(new Position(child, step + 1));
				}
			}
		}
		return null;
	}

	/**
	 * Pushes the children of an item (those whose names match, if a pattern is given) so that they
	 * come off the stack in their listed order.
	 */
	private void pushChildren(T parent, int step, Pattern pattern)
	{
		Iterable<? extends T> children = listChildren(parent);
		if (children == null)
			return;
		List<T> selected = new ArrayList<T>();
		for (T child : children)
		{
			if (pattern == null)
			{
				selected.add(child);
			}
			else
			{
				String childName = getItemName(child);
				if (childName != null && pattern.matcher(childName).matches())
					selected.add(child);
			}
		}
		for (int i = selected.size() - 1; i >= 0; i--)
			pending.push(new Position(selected.get(i), step));
	}

	@Override
	public boolean hasNext()
	{
		if (next == null)
			next = findNext();
		return next != null;
	}

	@Override
	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		T result = next;
		next = null;
		return result;
	}

	@Override
	public void remove()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public IterableIterator<T> iterator()
	{
		return this;
	}
}
