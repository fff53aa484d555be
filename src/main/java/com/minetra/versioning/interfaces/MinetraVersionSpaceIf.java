package com.minetra.versioning.interfaces;

import java.util.Iterator;

/**
 * The versions of one versioned object, organised in branches.
 */
public interface MinetraVersionSpaceIf {

    /**
     * @return the branches of the version space
     */
    Iterator<? extends MinetraBranchIf> getBranches();

    /**
     * @param id a version id
     * @return the version with this id, or null if there is none
     */
    MinetraVersionIf getVersionById(String id);

    /**
     * @param label a version label
     * @return the version that carries this label, or null if there is none
     */
    MinetraVersionIf getVersionByLabel(String label);
}
