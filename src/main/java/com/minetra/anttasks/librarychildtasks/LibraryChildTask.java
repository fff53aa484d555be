package com.minetra.anttasks.librarychildtasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.anttasks.types.Document;
import com.minetra.anttasks.types.Library;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.tools.ant.BuildException;

/**
 *
 * This class is the generic class for library child tasks
 */
public abstract class LibraryChildTask extends MinetraTask {
    /**
     * minetraExecute
     *
     * @param database Database
     */
    @Override
	public void minetraExecute(Database database) {
        Vector<Library> libraries = database.getLibraries();
        Vector<Document> documents = database.getDocuments();
        // When the database names neither libraries nor documents, the task runs once on the root
        // library "/", so an empty configuration still does something.
        if (libraries.isEmpty() && documents.isEmpty()) {
            Library lib = new Library();
            lib.setPath("/");
            libraries.add(lib);
        }
        // All libraries are processed before any documents, each in its configured order. The
        // first path that fails the lookup stops the task at that entry.
        Enumeration<Library> e1 = libraries.elements();
        while (e1.hasMoreElements()) {
        	Library library = e1.nextElement();
            libraryChildExecute(getValidLibraryChild(library.getPath()));
        }
        Enumeration<Document> e2 = documents.elements();
        while (e2.hasMoreElements()) {
        	Document document = e2.nextElement();
            libraryChildExecute(getValidLibraryChild(document.getPath()));
        }
    }

    /**
     * This method is overrided in all library child tasks and executes
     * the task on the child.
     *
     * @param libraryChildIf MinetraLibraryChildIf
     */
    public abstract void libraryChildExecute(MinetraLibraryChildIf libraryChildIf);

    /**
     * Looks up the library or document at the given path.
     *
     * @param path String
     * @throws BuildException if the path does not denote a library or document
     * @return MinetraLibraryChildIf
     */
    private MinetraLibraryChildIf getValidLibraryChild(String path) {
        MinetraLibraryChildIf child = getByPath(path);
        // 201 is the library node type, 9 the document node type
        if ((child != null) && (child.getNodeType() == 201 || child.getNodeType() == 9)) {
            return child;
        }
        // A null lookup result and any node type other than library or document both fail the
        // build, with the path in the message.
        throw new BuildException(getResource(20256, new String[]{path}));
    }
}
