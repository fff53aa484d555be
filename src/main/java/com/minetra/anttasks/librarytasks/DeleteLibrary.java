package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * Delete a library (and its contents) from the database.
 *
 * <h4>Syntax</h4> <pre> &lt;deletelibrary name="<em>library-name</em>" path="<em>minetra-path</em>"/&gt; </pre>
 * <h4>Required Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B></TD><TD><B>Description</B></TD></TR>
 * <TR><TD>name      </TD><TD>The name of the library to delete.</TD></TR>
 * </TABLE>
 * <h4>Optional Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B> </TD><TD><B>Description</B></TD></TR>
 * <TR><TD>failonerror</TD><TD>Indicates whether to fail with an error or just log a message if there is
 *                             a problem deleting a library. The default is <em>true</em>
 *                             (fail with an error).</TD></TR>
 * </TABLE>
 */
public class DeleteLibrary extends LibraryTask {
	private String name;
	private boolean failonerror = true;


	public String getName() {return name;}

	public void setName(String name) {this.name = name;}

	public boolean isFailonerror() {return failonerror;}

	public void setFailonerror(boolean failonerror) {this.failonerror = failonerror;}

	/**
	 * Passes the failonerror attribute to the inherited error handling, so a missing library goes
	 * through handleError below instead of always failing.
	 */
	@Override
	public boolean isFailonError() {return failonerror;}

	@Override
	public void libraryExecute(MinetraLibraryIf library) {
		require(getName(), "name");
		MinetraLibraryChildIf child = library.get(getName());
		String[] logArray = new String[]{getName(), library.getName()};
		// A missing name is handled by handleError with the name and parent name. Otherwise the
		// child is removed together with everything it contains.
		if (child == null) {
			handleError(20253, logArray);
		} else {
			library.removeChild(child);
			log(20254, logArray);
		}
	}

}
