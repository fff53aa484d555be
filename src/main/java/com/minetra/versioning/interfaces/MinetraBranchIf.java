package com.minetra.versioning.interfaces;

import java.util.Iterator;

/**
 * A branch of a version space: a line of versions, each following the one
 * before.
 */
public interface MinetraBranchIf {

    /**
     * @return the id of the branch
     */
    String getId();

    /**
     * @return the versions of the branch
     */
    Iterator<? extends MinetraVersionIf> getVersions();
}
