package com.minetra.versioning.interfaces;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;

/**
 * One version of a versioned document or library child, within its version
 * space.
 */
public interface MinetraVersionIf {

    /**
     * @return the id of the version, unique in its version space
     */
    String getId();

    /**
     * @return the labels attached to this version
     */
    Iterator<String> getLabels();

    /**
     * @return the versioned document or library child as it is in this
     *         version
     */
    MinetraLibraryChildIf getAsLibraryChild();

    /**
     * @return the version space this version belongs to
     */
    MinetraVersionSpaceIf getVersionSpace();
}
