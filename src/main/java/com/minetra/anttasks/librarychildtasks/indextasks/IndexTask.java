package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.anttasks.librarychildtasks.LibraryChildTask;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 *
 * This class is the generic class for tasks on indexes: it runs the index work on the
 * index list of each library or document the task is given.
 */
public abstract class IndexTask extends LibraryChildTask {

    /**
     * Name of the index
     */
    private String name;

    /**
     * Get the name of the index
     *
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set the name of the index
     *
     * @param name String
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * libraryChildExecute
     *
     * @param libraryChildIf MinetraLibraryChildIf
     */
    @Override
    public void libraryChildExecute(MinetraLibraryChildIf libraryChildIf) {
        indexMinetraExecute(libraryChildIf.getIndexList());
    }

    /**
     * This method is overrided in all index tasks and executes
     * the task on the index list of a library or document.
     *
     * @param indexListIf MinetraIndexListIf
     */
    public abstract void indexMinetraExecute(MinetraIndexListIf indexListIf);
}
