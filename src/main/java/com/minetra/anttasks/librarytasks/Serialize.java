package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Serializes an MINETRA Library to a file.
 * The library is given by the first library element; without library elements the root library is used.
 * Existing files are always overwritten without warnings.
 *
 * <h4>Syntax</h4> <pre> &lt;serialize file="<em>file-name</em>" /&gt; </pre>
 * <h4>Required attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B></TD><TD><B>Description</B></TD></TR>
 * <TR><TD>file</TD><TD>The name(+path) of the file for serialization</TD></TR>
 * </TABLE>
 * <h4>Optional Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B></TD><TD><B>Description</B></TD></TR>
 * <TR><TD>No optional attributes</TD><TD></TD></TR>
 * </TABLE>
 */
@SuppressWarnings("nls")
public class Serialize extends MinetraTask {

	private String file;

	public String getFile() {return file;}

	public void setFile(String file) {this.file = file;}

	@Override
	public void minetraExecute(Database database) {
		require(getFile(), "file");
		String path;
		Vector<Library> libraries = database.getLibraries();

		// Only the first library element is serialized; with none, the root "/" is used.
		if (libraries.isEmpty()) {
			path = "/";
		} else {
			path = libraries.get(0).getPath();
		}
		MinetraLibraryChildIf lc = getLibraryFromPath(path);

		try {
			log(20507, path);
			// FileOutputStream truncates an existing file, so it is overwritten without warning.
			lc.serialize(new BufferedOutputStream(new FileOutputStream(file)));
		} catch (IOException ioe) {
			// The file name is passed along so the error report can name it.
			handleException(ioe, getFile());
		}
	}
}
