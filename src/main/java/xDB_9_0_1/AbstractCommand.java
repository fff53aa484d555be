package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.IterableIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for commands that work on library children named by paths, such as ls, rm and mv.
 * The paths are taken from the "path" list argument and resolved from the current library; a
 * path starting with '/' is resolved from the root library of the database. A path step may hold
 * the wildcards '*' and '?', and ".." steps up to the owner library. Every path must name at least
 * one library child (error 902 otherwise). The resolved children are handed to
 * {@link #execute(CommandContext, IterableIterator)} in the order of the paths.
 */
public abstract class AbstractCommand extends SessionCommand
{
	/** node type of a library */
	private static final int LIBRARY_NODE = 201;

	/** when set, the paths may be left out and the current library is the only target */
	private final boolean pathsOptional;

	/**
	 * @param description description of the command
	 * @param needWriteTransaction whether the command changes the database
	 * @param pathsOptional whether the paths may be left out, the current library being the target
	 */
	public AbstractCommand(String description, boolean needWriteTransaction, boolean pathsOptional)
	{
		super(description, needWriteTransaction, null);
		this.pathsOptional = pathsOptional;
	}

	/**
	 * Adds the "path" list argument; subclasses add their own options after calling this.
	 */
	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		if (pathsOptional)
			addOptionalListArgument("path", "path(s) of the libraries or documents (default: the current library)");
		else
			addListArgument("path", "path(s) of the libraries or documents");
	}

	/**
	 * Run the command on the resolved targets.
	 *
	 * @param context the context of this execution
	 * @param targets the library children the paths name
	 */
	public abstract void execute(CommandContext context, IterableIterator<MinetraLibraryChildIf> targets) throws Exception;

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
		List<String> paths = context.getList("path");
		List<MinetraLibraryChildIf> targets = new ArrayList<MinetraLibraryChildIf>();
		if (paths == null || paths.isEmpty())
		{
			if (!pathsOptional)
				context.getRequiredList("path");
			targets.add(currentLibrary);
		}
		else
		{
			for (String path : paths)
			{
				int found = 0;
				for (MinetraLibraryChildIf child : resolve(currentLibrary, path))
				{
					targets.add(child);
					found++;
				}
				if (found == 0)
					throw new MinetraException(902, path);
			}
		}
		execute(context, new ListIterableIterator<MinetraLibraryChildIf>(targets));
	}

	/**
	 * The library children a path names, resolved from the given library.
	 */
	public static IterableIterator<MinetraLibraryChildIf> resolve(MinetraLibraryIf currentLibrary, String path)
	{
		MinetraLibraryIf start = currentLibrary;
		if (path.startsWith("/"))
			start = currentLibrary.getDatabase().getRoot();
		return new LibraryLister(start, path.split("/"));
	}

	/**
	 * Walks library trees along path steps; libraries are returned like other children.
	 */
	static class LibraryLister extends PathLister<MinetraLibraryChildIf>
	{
		LibraryLister(MinetraLibraryChildIf root, String[] steps)
		{
			super(root, steps, true);
		}

		@Override
		public MinetraLibraryChildIf getChild(MinetraLibraryChildIf parent, String name)
		{
			if ("..".equals(name))
			{
				MinetraLibraryIf owner = parent.getOwnerLibrary();
				// the root library is its own parent
				return owner == null ? parent : owner;
			}
			return ((MinetraLibraryIf) parent).get(name);
		}

		@Override
		public Iterable<? extends MinetraLibraryChildIf> listChildren(MinetraLibraryChildIf parent)
		{
			return ((MinetraLibraryIf) parent).getChildren();
		}

		@Override
		public String getItemName(MinetraLibraryChildIf item)
		{
			return item.getName();
		}

		@Override
		public boolean isDirectory(MinetraLibraryChildIf item)
		{
			return item.getNodeType() == LIBRARY_NODE;
		}
	}

	/**
	 * A one-pass iterable iterator over a list.
	 */
	static final class ListIterableIterator<T> implements IterableIterator<T>
	{
		private final Iterator<T> iterator;

		ListIterableIterator(List<T> list)
		{
			iterator = Collections.unmodifiableList(list).iterator();
		}

		@Override
		public boolean hasNext()
		{
			return iterator.hasNext();
		}

		@Override
		public T next()
		{
			return iterator.next();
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
}
