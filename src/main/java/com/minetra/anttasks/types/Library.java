package com.minetra.anttasks.types;

/**
 * A nested library element: names a library of the database by its path, such as "/" for the
 * root library or "/books/novels".
 */
public class Library extends BasicDataType {

    private String path;

    public Library() {
        super();
    }

    /**
     * Called from Ant-task; get the library path
     */
    public String getPath() {
        require(path, "path");
        return path;
    }

    /**
     * Called from ant-Task; set the library path
     */
    public void setPath(String path) {
        this.path = path;
    }
}
