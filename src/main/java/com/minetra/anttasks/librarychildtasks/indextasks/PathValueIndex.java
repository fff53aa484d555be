package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * This class contains information for creating a Path Value index.
 */
public class PathValueIndex extends AddIndexTask {
    
    /**
     * The path indexed by this index.
     */
    private String path;

    
    /**
      * addIndexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
	@Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
		// The path is passed as set, or null if it was never configured. Only the base flags are
		// used, with no value-type bits.
		MinetraIndexIf index = indexListIf.addPathValueIndex(this.getName(), this.getPath(), this.getOptions());
		logIndexAddition("Path value index", index);
	}
    

	/**
     * addIndexToIndexAdder
     *
     * @param indexAdderIf MinetraIndexAdderIf
     */
	@Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
		// The name is checked before registration; the path is not checked here.
		require(this.getName(), "name");
		indexAdderIf.addPathValueIndex(this.getName(), this.getPath(), this.getOptions());
	}

	/**
	 * Get the path that is indexed.
	 *
	 * @return String
     */
    public String getPath() {
    	return this.path;
    }

    /**
	 * Set the path that is indexed.
	 *
	 * @param path String
     */
    public void setPath(String path) {
    	this.path = path;
    }
}
