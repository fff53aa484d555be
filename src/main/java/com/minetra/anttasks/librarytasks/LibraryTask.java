package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.util.Vector;

/**
 * Abstract class for tasks that work on libraries: runs {@link #libraryExecute(MinetraLibraryIf)}
 * for each library element of the database, or for the root library if there are none.
 */
public abstract class LibraryTask extends MinetraTask {

	@Override
	public void minetraExecute(Database database) {
		Vector<Library> libraries = database.getLibraries();
		// With no library elements the task runs once on the root "/". Otherwise it runs once per
		// element, in the given order.
		if (libraries.isEmpty()) {
			Library library = new Library();
			library.setPath("/");
			libraryExecute(getLibraryFromPath(library.getPath()));
		} else {
			for (Library library : libraries) {
				libraryExecute(getLibraryFromPath(library.getPath()));
			}
		}
	}

	/**
	 * Overidden by subclasses that actually do something
	 *
	 * @param library a MinetraLibraryIf
	 */
	public abstract void libraryExecute(MinetraLibraryIf library);


}
