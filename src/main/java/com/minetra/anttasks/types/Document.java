package com.minetra.anttasks.types;

/**
 * A nested document element: names a document of the database by its full path, such as
 * "/books/novel.xml".
 */
public class Document extends BasicDataType {

    private String path;

    public Document() {
        super();
    }

    /**
     * Called from Ant-task; get the document path
     */
    public String getPath() {
        require(path, "path");
        return path;
    }

    /**
     * Called from ant-Task; set the document path
     */
    public void setPath(String path) {
        this.path = path;
    }
}
