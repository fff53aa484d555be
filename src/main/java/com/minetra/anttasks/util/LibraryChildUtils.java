package com.minetra.anttasks.util;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;

/**
 * Library helpers shared by the Ant tasks and the command line.
 */
public final class LibraryChildUtils {

    /** node type of a library */
    private static final int LIBRARY_NODE = 201;

    private LibraryChildUtils() {
    }

    /**
     * Makes sure a library exists at a path below a base library, creating each missing library
     * on the way, and returns the last one. The path may use '/' or '\' as separator; it is
     * always taken below the base, so a leading separator, a drive prefix such as "C:", empty
     * steps and the steps "." and ".." are passed over. An empty path gives the base itself.
     * For example "a/b/" below the root makes "/a" and "/a/b" where they are missing and returns
     * "/a/b".
     *
     * @param path the library path below the base
     * @param base the library the path starts from
     * @return the library at the end of the path
     * @throws MinetraException if a step names a child that is not a library
     */
    public static MinetraLibraryIf createLibraries(String path, MinetraLibraryIf base) {
        MinetraLibraryIf library = base;
        if (path == null) {
            return library;
        }
        String[] steps = path.split("[/\\\\]");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.length() == 0 || step.equals(".") || step.equals("..")) {
                continue;
            }
            if (i == 0 && step.length() == 2 && step.charAt(1) == ':' && Character.isLetter(step.charAt(0))) {
                continue;
            }
            MinetraLibraryChildIf child = library.get(step);
            if (child == null) {
                MinetraLibraryIf newLibrary = library.createLibrary();
                library.appendChild(newLibrary);
                newLibrary.setName(step);
                library = newLibrary;
            } else if (child.getNodeType() == LIBRARY_NODE) {
                library = (MinetraLibraryIf) child;
            } else {
                throw new MinetraException(9000, path, base.getDatabase().getName());
            }
        }
        return library;
    }

    /**
     * Makes sure a library exists at a path taken as the commands take it: from the root library
     * when it starts with '/', and ".." steps up to the owner library. The longest start of the
     * path that names an existing library child is followed, and the rest is created below it
     * as {@link #createLibraries} does.
     *
     * @param path the library path
     * @param current the library a relative path starts from
     * @return the library at the end of the path
     * @throws MinetraException if the path leads through a child that is not a library
     */
    public static MinetraLibraryIf createLibrariesFrom(String path, MinetraLibraryIf current) {
        int cut = path.length();
        MinetraLibraryChildIf start;
        while ((start = current.getByPath(path.substring(0, cut))) == null) {
            cut = path.lastIndexOf('/', cut - 2) + 1;
        }
        if (start.getNodeType() != LIBRARY_NODE) {
            throw new MinetraException(9000, path, current.getDatabase().getName());
        }
        return createLibraries(path.substring(cut), (MinetraLibraryIf) start);
    }
}
