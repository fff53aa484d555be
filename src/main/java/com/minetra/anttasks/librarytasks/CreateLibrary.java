package com.minetra.anttasks.librarytasks;

import com.minetra.dom.interfaces.MinetraLibraryIf;

/**
 * Create a new library (that is, a directory) in the database.
 * <h4>Syntax</h4>
 * <pre>
 * &lt;createlibrary name="<em>library-name</em>"
 *    &nbsp;&nbsp;documentslock="true|false"
 *    &nbsp;&nbsp;lockwithparent="true|false"
 *    &nbsp;&nbsp;path="<em>minetra-path</em>"
 *    &nbsp;&nbsp;&gt;
 *    &nbsp;    &lt;!-- library element(s) - optional --&gt;
 *    &lt;/createlibrary&gt;
 * </pre>
 * <h4>Required Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B> </TD><TD><B>Description</B></TD></TR>
 * <TR><TD>name </TD><TD>The name of the library to create.</TD></TR>
 * </TABLE>
 * <h4>Optional Attributes</h4>
 * <TABLE width = "90%">
 * <TR><TD><B>Name</B> </TD><TD><B>Description</B></TD></TR>
 * <TR><TD>path     </TD><TD>Location of the parent library. Defaults to the root library.</TD></TR>
 * <TR><TD>lockwithparent</TD>  <TD>Should this library lock with the root of the database.
 *                                  Default is false.</TD></TR>
 * <TR><TD>documentslock</TD>  <TD>Should this library lock documents it holds.
 *                                  Default is true.</TD></TR>
 * <TR><TD>concurrentlibrary</TD>  <TD>Should this library be concurrent:supports concurrent operations that modify the
 * structure of the library<br> (e.g., create, delete, move, or copy subdirectories, upload, cut, or delete documents).
 *                                  Default is false.</TD></TR>
 * <TR><TD>concurrentnamebase</TD> <TD> Should this library be concurrent:supports concurrent operations that modify the
 *                                  names of the children of the library <br> rename, housekeeping, import, paste.
 *                                  Default is false.</TD></TR>
 * </TABLE>
 * <h4>Number Of Allowed Sub-elements</h4>
 * <ul>
 * <li><b>library</b> (optional): a parent library in which the new library is created.
 * </li>
 * </ul>
 */
public class CreateLibrary extends NewLibraryTask {
	private String name;

	public String getName() {return name;}

	public void setName(String name) {this.name = name;}

	/**
	 * Creates the library only when the parent has no child of that name; an existing child of
	 * that name, of any kind, is left untouched and only logged.
	 */
	@Override
	public void libraryExecute(MinetraLibraryIf library) {
		require(getName(), "name");
		if (library.get(getName()) == null) {
			createSubLibrary(library, getName());
			if (getName() == null) {
				log(20250, library.getName());
			} else {
				log(20251, new String[]{getName(),
						library.getName()});
			}
		} else {
			log(20252, new String[]{getName(),
					library.getName()});
		}
	}


	/**
	 * Creates the library with the option bits from getOptions, appends it to the parent, and only
	 * then sets its name.
	 */
	private void createSubLibrary(MinetraLibraryIf parentLibrary, String libraryName) {
		MinetraLibraryIf newLibrary = parentLibrary.createLibrary(getOptions());
		parentLibrary.appendChild(newLibrary);
		newLibrary.setName(libraryName);
	}

}
