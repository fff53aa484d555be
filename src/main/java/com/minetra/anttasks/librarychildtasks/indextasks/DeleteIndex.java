/*
 * Deletes the named index from the index list it is given, after requiring a name; a missing index
 * goes to handleError, and an existing one is fetched, removed and logged.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 *
 * This class delets a given MinetraIndex
 */
public class DeleteIndex extends IndexTask {	
	/**
	 * Starts true and is exposed through the isFailonError override.
	 */
	private boolean failonerror = true;
	
	@Override
	public boolean isFailonError() {
		return this.failonerror;
	}
	
	/**
	 * Turn on/off the failonerror flag
	 */
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}
	
    /**
     * indexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    public void indexMinetraExecute(MinetraIndexListIf indexListIf) {        
        require(this.getName(), "name");
        // The same message values serve both the missing-index error and the removal log.
        String[] values = new String[] {getResource("INDEX"),this.getName(),getResource("DATABASE"),getDatabase().getName()};
        if (indexListIf.getIndex(this.getName()) == null) {
            handleError(20006, values);
        } else {
            MinetraIndexIf indexIf = indexListIf.getIndex(this.getName());
            indexListIf.removeIndex(indexIf);
            log(20004, values);
        }        
    }    
}
