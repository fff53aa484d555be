package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
 * Writes a document or a blob of the database to standard output. An XML document is serialized
 * as stored; a blob is written byte for byte.
 */
public class CatCommand extends SessionCommand
{
	public CatCommand()
	{
		super("print a document or blob", false, null);
	}

	@Override
	public void addStandardOptions()
	{
		super.addStandardOptions();
		addArgument("path", "path of the document or blob");
	}

	@Override
	public void runInSession(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryChildIf child = findContent(context, session);
		writeContents(child, System.out);
		// a serialized document ends without a line break; blob bytes are left as they are
		if (!(child instanceof MinetraBlobNodeIf))
			System.out.println();
		System.out.flush();
	}

	/**
	 * The document or blob that the "path" argument names, resolved from the current library.
	 * Raises 902 when nothing is there and 100 when it is a library.
	 */
	static MinetraLibraryChildIf findContent(CommandContext context, MinetraSessionIf session) throws Exception
	{
		MinetraLibraryIf currentLibrary = context.getCurrentLibrary(session);
		String path = context.getRequiredValue("path");
		MinetraLibraryChildIf child = currentLibrary.getByPath(path);
		if (child == null)
		{
			throw new MinetraException(902, path);
		}
		if (child.getNodeType() == 201)
		{
			throw new MinetraException(100, child.getFullPath() + " is a library");
		}
		return child;
	}

	/**
	 * Writes a blob's bytes, or serializes a document through its owner library's DOM LS
	 * serializer. The stream is not closed.
	 */
	static void writeContents(MinetraLibraryChildIf child, OutputStream out) throws IOException
	{
		if (child instanceof MinetraBlobNodeIf)
		{
			((MinetraBlobNodeIf) child).writeTo(out);
		}
		else
		{
			MinetraLibraryIf library = child.getOwnerLibrary();
			LSSerializer writer = library.createLSSerializer();
			LSOutput output = library.createLSOutput();
			output.setByteStream(out);
			writer.write(child, output);
		}
		out.flush();
	}

	@Override
	public String getCommandName()
	{
		return "cat";
	}
}
