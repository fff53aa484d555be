package xDB_9_0_1;

import com.minetra.anttasks.util.LibraryChildUtils;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.util.List;

/**
 * Creates libraries. Each path is resolved from the current library, or from the root library
 * when it starts with '/', and ".." steps up; missing libraries on the way are created too. A
 * path whose last library already exists is an error.
 */
public class MkdirCommand extends SessionCommand
{
	public MkdirCommand()
	{
		super("create libraries", true, null);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addListArgument("path", "path(s) of the libraries to create");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
		List<String> paths = context.getRequiredList("path");
		for (String path : paths)
		{
			MinetraLibraryChildIf existing = currentLibrary.getByPath(path);
			if (existing != null)
			{
				throw new MinetraException(100, existing.getFullPath() + " already exists");
			}
			MinetraLibraryIf library = LibraryChildUtils.createLibrariesFrom(path, currentLibrary);
			context.verbose("created " + library.getFullPath());
		}
	}

	@Override
	public String getCommandName()
	{
		return "mkdir";
	}
}
