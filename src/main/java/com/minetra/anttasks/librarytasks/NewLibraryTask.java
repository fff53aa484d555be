package com.minetra.anttasks.librarytasks;

/**
 * <p>
 * Super class that takes care of creating a new library (directory) in the database.
 * </p>
 * <p>
 * <h4>Optional Attributes</h4>
 * <table cellspacing="4" cellpadding="0" width = "90%">
 *   <tr><td><b>Attribute    </b></td><td><b>Description</b></td></tr>
 *   <tr><td>lockwithparent </td><td>Should this library lock with the root of the database.
 *                                   Default is false.</td></tr>
 *   <tr><td>documentslock  </td><td>Should this library lock documents it holds.
 *                                   Default is true.</td></tr>
 *   <tr><td>concurrentlibrary     </td><td>Should this library be concurrent:supports concurrent operations that modify the structure of the library<br>
 *                                           &nbspnbsp(e.g.,create,delete,move,copy subdirectories;upload,cut,delete documents).
 *                                   Default is false.</td></tr>
 *   <tr><td>concurrentnamebase</td><td> Should this library be concurrent:supports concurrent operations that modify the
 *                                           names of the children of the library (e.g.,rename, housekeeping),import, paste.
 *                                   Default is false.</td></tr>
 * </table>
 * </p>
 */
public abstract class NewLibraryTask extends LibraryTask {

    /**
     * documentsLock defaults to true; the other three flags default to false.
     */
    private boolean documentsLock = true;
    private boolean lockwithparent;
    private boolean concurrentnamebase;
    private boolean concurrentlibrary;

    public boolean isDocumentsLock() {
        return documentsLock;
    }

    public void setDocumentsLock(boolean documentsLock) {
        this.documentsLock = documentsLock;
    }

    public boolean isLockwithparent() {
        return lockwithparent;
    }

    public void setLockwithparent(boolean lockwithparent) {
        this.lockwithparent = lockwithparent;
    }

    /**
     * Converts booleans to library create options
     *
     * @return OR'ed options
     */
    public int getOptions() {
    	int options = 0;
    	if (!isDocumentsLock()) {
    		options |= 4;
    	}
    	if (isLockwithparent()) {
    		options |= 1;
    	}
    	if (isConcurrentlibrary()) {
    		options |= 0x80;
    	}
    	if (isConcurrentnamebase()) {
    		options |= 0x40;
    	}
    	return options;
    }

	public boolean isConcurrentlibrary() {
		return concurrentlibrary;
	}

	public void setConcurrentlibrary(boolean concurrentLibrary) {
		this.concurrentlibrary = concurrentLibrary;
	}

	public boolean isConcurrentnamebase() {
		return concurrentnamebase;
	}

	public void setConcurrentnamebase(boolean concurrentNameBase) {
		this.concurrentnamebase = concurrentNameBase;
	}

}
