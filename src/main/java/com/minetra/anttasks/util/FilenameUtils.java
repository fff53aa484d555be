package com.minetra.anttasks.util;

/**
 * File name helpers for the tasks and commands that take files from disk into a database.
 * Each method has the meaning of the method of the same name in Apache Commons IO
 * (org.apache.commons.io.FilenameUtils), to which it hands on: names may use either
 * separator, and a null name gives null.
 */
public final class FilenameUtils {

    private FilenameUtils() {
    }

    /**
     * Joins a base path and a name and normalizes the result; an absolute name is returned
     * on its own. For example concat("/lib", "./a/b.xml") gives "/lib/a/b.xml".
     *
     * @param basePath the base path
     * @param fullFilenameToAdd the name to add
     * @return the joined path, or null if it cannot be normalized
     */
    public static String concat(String basePath, String fullFilenameToAdd) {
        return org.apache.commons.io.FilenameUtils.concat(basePath, fullFilenameToAdd);
    }

    /**
     * The extension after the last dot of the name, without the dot; "" when there is none.
     * For example "a/b.xml" gives "xml".
     */
    public static String getExtension(String filename) {
        return org.apache.commons.io.FilenameUtils.getExtension(filename);
    }

    /**
     * The prefix and path of the name, with the ending separator: "a/b/c.xml" gives "a/b/".
     */
    public static String getFullPath(String filename) {
        return org.apache.commons.io.FilenameUtils.getFullPath(filename);
    }

    /**
     * The name without its path: "a/b/c.xml" gives "c.xml".
     */
    public static String getName(String filename) {
        return org.apache.commons.io.FilenameUtils.getName(filename);
    }

    /**
     * The path of the name without its prefix and without the ending separator:
     * "/a/b/c.xml" gives "a/b".
     */
    public static String getPathNoEndSeparator(String filename) {
        return org.apache.commons.io.FilenameUtils.getPathNoEndSeparator(filename);
    }
}
