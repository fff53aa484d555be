/*
 * Adds a library ID index, either directly to an index list and logging it, or by registering it
 * with a batch index adder after requiring a name.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

public class LibraryIdIndex extends AddIndexTask {

    /**
     * addIndexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    @Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
        // Options carry only the base flags: concurrent plus unique gives 0x10 | 4 = 0x14.
        MinetraIndexIf index = indexListIf.addLibraryIdIndex(this.getName(), this.getOptions());
        logIndexAddition("library ID index", index);
    }

    /**
     * addIndexToIndexAdder
     *
     * @param indexAdderIf MinetraIndexAdderIf
     */
    @Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
        // Reached from BatchIndexAdder without the existing-name check in indexMinetraExecute.
        require(this.getName(), "name");
        indexAdderIf.addLibraryIdIndex(this.getName(), this.getOptions());
    }
}
