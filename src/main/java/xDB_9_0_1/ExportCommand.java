package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Exports libraries, documents and blobs of the database into a directory of the file system;
 * the reverse of import. A library becomes a directory of its name holding its children, a
 * document a file with its serialized XML, and a blob a file with its bytes. The root library
 * exports its children straight into the directory. An existing file is only
 * replaced with --overwrite.
 */
public class ExportCommand extends SessionCommand
{
	public ExportCommand()
	{
		super("export documents from the database", false, null);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addLongOnlyFlag("overwrite", "overwrite existing files");
		addListArgument("path", "path(s) of the libraries or documents to export");
		addArgument("target", "target directory");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
		List<String> paths = context.getRequiredList("path");
		File targetDir = new File(context.getRequiredValue("target"));
		if (!targetDir.isDirectory())
		{
			throw new ConfigurationException("Export target " + targetDir.getPath() + " is not a directory.");
		}
		boolean overwrite = context.getBoolean("overwrite");
		int[] count = new int[1];
		for (String path : paths)
		{
			MinetraLibraryChildIf child = currentLibrary.getByPath(path);
			if (child == null)
			{
				throw new MinetraException(902, path);
			}
			if (child.getNodeType() == 201 && child.getOwnerLibrary() == null)
			{
				exportChildren(context, (MinetraLibraryIf) child, targetDir, overwrite, count);
			}
			else
			{
				exportChild(context, child, targetDir, overwrite, count);
			}
		}
		context.log("Exported " + count[0] + " file(s).");
	}

	private void exportChildren(CommandContext context, MinetraLibraryIf library, File dir, boolean overwrite, int[] count) throws IOException
	{
		for (MinetraLibraryChildIf child : library.getChildren())
		{
			exportChild(context, child, dir, overwrite, count);
		}
	}

	private void exportChild(CommandContext context, MinetraLibraryChildIf child, File dir, boolean overwrite, int[] count) throws IOException
	{
		String name = child.getName();
		if (name == null || name.length() == 0)
		{
			// unnamed children are written under their id
			name = "id" + child.getId();
		}
		File file = new File(dir, name);
		if (child.getNodeType() == 201)
		{
			if (!file.isDirectory() && !file.mkdir())
			{
				throw new IOException("Could not create directory " + file.getPath());
			}
			exportChildren(context, (MinetraLibraryIf) child, file, overwrite, count);
			return;
		}
		if (file.exists() && !overwrite)
		{
			throw new IOException("File " + file.getPath() + " exists, use --overwrite to replace it");
		}
		context.log("Writing " + child.getFullPath() + " to " + file.getPath() + " ...");
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			CatCommand.writeContents(child, out);
		}
		finally
		{
			out.close();
		}
		count[0]++;
	}

	@Override
	public String getCommandName()
	{
		return "export";
	}
}
