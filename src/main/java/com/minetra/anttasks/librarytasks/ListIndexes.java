/*
 * Logs, for each library the task runs on, a fixed-width table of that library's indexes with
 * their storage page counts and an optional description column, then the page total.
 * minetraExecute logs the database name once before the inherited loop calls libraryExecute for
 * each library. The name column width comes from maxNameLength, computed over the index list
 * before the header is printed.
 */
package com.minetra.anttasks.librarytasks;

import com.minetra.anttasks.types.Database;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

public class ListIndexes extends LibraryTask {

    private boolean info;

    public void setInfo(boolean info) {this.info = info;}

    public boolean getInfo() {return info;}

    @Override
    public void minetraExecute(Database database) {
        log("Database: " + database.getName()); //$NON-NLS-1$
        super.minetraExecute(database);
    }
    /**
     * get longest index name for formatting purposes
     */
    private int maxNameLength(MinetraIndexListIf indexList) {
    	// Width is clamped to 25..45: a longest name of 10 gives 25, and one of 60 gives 45, so
    	// names longer than 45 overflow and shift their row.
    	int len = 25; // minimum length
    	for(MinetraIndexIf idx: indexList.iterator()) {
    		len = Math.max(len, idx.getName().length());
    	}
    	return Math.min(len,45); // maximum length
    }

    @Override
    public void libraryExecute(MinetraLibraryIf library) {
        MinetraIndexListIf indexList = library.getIndexList();

        log("Librarychild path: \"" + library.getFullPath() + "\""); //$NON-NLS-1$
        log("=========================================================================");
        String name,idxDescription;
        long totalPages = 0;
        String infoHeader = "";
        if (info) {
        	// Padded to 25 characters so the header lines up with the description column.
        	infoHeader = String.format("%-25s","DESCRIPTION");
        }
        int len = maxNameLength(indexList);
        log(String.format("%-"+len+"s  N PAGES  %s", "INDEX NAME", infoHeader));

        log("=========================================================================");
        for (MinetraIndexIf idx : indexList.iterator()) {
            name = idx.getName();
            idxDescription = "";
            if (info) {
                idxDescription = String.format("%s",idx.toString().trim());
            }
            long npages = idx.getStoragePages();
            // The page count is right-aligned in a six-character field after the padded name.
            log(String.format("%-"+len+"s % 6d  %s", name, npages, idxDescription));
            // Summed over every index of this library only and logged through message 20600 after
            // the table.
            totalPages += npages;
        }
        log("=========================================================================");
        log(20600, String.valueOf(totalPages));
    }
}
