package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves a document or a blob of the database to a file. Without a file argument the file is
 * named after the document and written in the working directory. An existing file is only
 * replaced with --overwrite.
 */
public class GetCommand extends SessionCommand
{
	public GetCommand()
	{
		super("save a document or blob to a file", false, null);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addLongOnlyFlag("overwrite", "overwrite the file if it exists");
		addArgument("path", "path of the document or blob");
		addOptionalArgument("file", "output file (default: the document's name)");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryChildIf child = CatCommand.findContent(context, session);
		String fileName = context.getOptionalValue("file");
		if (fileName == null)
		{
			fileName = child.getName() != null ? child.getName() : "id" + child.getId();
		}
		File file = new File(fileName);
		if (file.isDirectory())
		{
			file = new File(file, child.getName() != null ? child.getName() : "id" + child.getId());
		}
		if (file.exists() && !context.getBoolean("overwrite"))
		{
			throw new ConfigurationException("File " + file.getPath() + " exists, use --overwrite to replace it");
		}
		OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		try
		{
			CatCommand.writeContents(child, out);
		}
		finally
		{
			out.close();
		}
		context.verbose("saved " + child.getFullPath() + " to " + file.getPath());
	}

	@Override
	public String getCommandName()
	{
		return "get";
	}
}
