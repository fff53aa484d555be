package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * This class contains the information needed to add an id
 * attribute index
 *
 */
public class IdAttributeIndex extends AddIndexTask {       

    /**
     * addIndexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    @Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
        // Only the name and the base flags (concurrent, compressed, unique) are passed. An
        // existing index of the same name was already skipped in indexMinetraExecute.
        MinetraIndexIf index = indexListIf.addIdAttributeIndex(this.getName(), this.getOptions());
        logIndexAddition("ID attribute index", index);
    }

    /**
     * addIndexToIndexAdder
     *
     * @param indexAdderIf MinetraIndexAdderIf
     */
    @Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
        // BatchIndexAdder calls this directly, so the name is checked here before it reaches the
        // adder.
        require(this.getName(), "name");
        indexAdderIf.addIdAttributeIndex(this.getName(), this.getOptions());
    }
}
