package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Deserializes a serialized library file into the MINETRA database.
 * Make sure your file to deserialize is valid.
 * No checks are made before Deserialization.
 * The newly created node is appended as a child of the library given by the first library element;
 * without library elements the root library of the database is deserialized.
 *
 * <h4>Syntax</h4> <pre> &lt;deserialize file="<em>file-name</em>" /&gt; </pre>
 * <h4>Required attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B></TD><TD><B>Description</B></TD></TR>
 * <TR><TD>file</TD><TD>The name(+path) of the file to deserialize</TD></TR>
 * </TABLE>
 * <h4>Optional Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B></TD><TD><B>Description</B></TD></TR>
 * <TR><TD>No optional attributes</TD><TD></TD></TR>
 * </TABLE>
 * <h4>Warnings</h4>
 * <ul>
 * <li>No attribute checking is done, users are encouraged to make the checks before deserialization</li>
 * </ul>
 */
@SuppressWarnings("nls")
public class Deserialize extends MinetraTask {
	private String file;

	public String getFile() {return file;}

	public void setFile(String file) {this.file = file;}

	/**
	 * Only the first library element is used; any further ones are ignored.
	 */
	@Override
	public void minetraExecute(Database database) {
		require(getFile(), "file");

		try (InputStream input = new BufferedInputStream(new FileInputStream(getFile()))) {
			Vector<Library> libraries = database.getLibraries();
			// Without library elements the stream is read as the root library of the database, not
			// as a child.
			if (libraries.isEmpty()){
					MinetraDatabaseIf db = getDatabase();
					log(20509, getDatabase().getName());
					db.deserializeRootLibrary(input);
			}else{
					String path = libraries.get(0).getPath();
					log(20508, path);
					MinetraLibraryChildIf lc = getLibraryFromPath(path);
					// The path must name a library; any other child type fails here with a
					// ClassCastException.
					MinetraLibraryIf lib = (MinetraLibraryIf)lc;
					// The deserialized node is added as a new child of that library, next to the
					// children it already has.
					MinetraLibraryChildIf child = lib.deserialize(input);
                    lib.appendChild(child);
			}
		} catch (IOException ioe) {
			handleException(ioe);
		}
	}
}
